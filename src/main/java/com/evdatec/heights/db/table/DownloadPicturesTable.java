package com.evdatec.heights.db.table;

public class DownloadPicturesTable {

	public static final String TABLE_NAME = "download_pictures_table";

	public static final String ID = "_id";

	public static final String TYPE = "type";

	public static final String TIME = "time";

	public static final String URL = "url";

	public static final String PATH = "path";

	public static final String SIZE = "size";

	public static final int TYPE_AVATAR = 1;

	/**
	 * TYPE values are distinct bits, so several types can be combined into one mask and tested
	 * with a bitwise AND.
	 */
	public static final int TYPE_OTHER = (1 << 1);

}
