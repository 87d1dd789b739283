/*
 * Holds app-wide settings as static fields: the server address and timeouts, upload and paging
 * limits, broadcast action names, and the current latitude and longitude. The fields without final
 * can be overwritten by any class at runtime.
 */
package com.evdatec.heights.util;

public class Constants {
	/**
	 * Both start at 0 and stay there until assigned. Since 0,0 is a valid coordinate, it cannot be
	 * told apart from an unset location.
	 */
	public static double CUR_LAT = 0;
	public static double CUR_LON = 0;
	public static final String GCM_ID = "YOUR_GCM_SENDER_ID";
	public static final int IMG_SIZE = 1280;
	public static final String LATEST_FLOORS = "latest_floors";
	public static final int SHOW_LATEST_REPLY = 1;
	public static final int SHOW_NORMAL = 0;
	public static final String UPLOAD_NAME_PREFIX = "xX_";
	public static long TEST_THREAD = 251;
	public static String TEST_MAIL = "ph_test@demo.example";
	public static String ANONYMOUS_MAIL = "anonymous@demo.example";
	public static String GIFT_HEIGHTS_MAIL = "giftheights@demo.example";
	public static int QUANTITY_PHOTO_VISIBLE = 5;
	public static int MAX_PHOTOS_UPLOAD = 16;
	public static String SYS = "heights_droid";
	
	public static String SYS_URL = "http://www.demo-site.example/twnm";
	public static int TIMEOUT_CONNECTION = 30000;
	public static int TIMEOUT_SOCKET = 30000;
	/**
	 * Only the array reference is final; its elements can still be replaced.
	 */
	public static final String BROADCAST_ACTION[] = {"broadcast.update.heights.detail", "broadcast.load.actions", "broadcast.load.notifications.badge", "broadcast.load.profile"};
	public static int FETCH_LIMIT = 25;
	
}
