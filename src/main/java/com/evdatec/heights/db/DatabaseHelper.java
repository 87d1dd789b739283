/*
 * Opens the app's SQLite database through one shared SQLiteOpenHelper built on the application
 * context. On first creation it builds download_pictures_table, and a version change runs an empty
 * upgrade, so existing tables are left as they are.
 */
package com.evdatec.heights.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdatec.heights.MainApplication;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "heights.db";
	/**
	 * SQLiteOpenHelper compares this number with the stored database version to decide whether
	 * onUpgrade runs.
	 */
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * url is the primary key, so each url has at most one row; _id is an ordinary integer column,
	 * not the key.
	 */
	public static final String CREATE_DOWNLOAD_PICTURES_TABLE_SQL 
		= "create table download_pictures_table("
				+ "_id integer,"
				+ "url text primary key,"
				+ "path text,"
				+ "size integer,"
				+ "time integer,"
				+ "type integer"
				+ ");";
	
	private static DatabaseHelper singleton = null;
	
	DatabaseHelper (Context context) {
		super(context,DATABASE_NAME,null,DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createOtherTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Synchronized so concurrent first calls still create only one helper.
	 */
	public static synchronized DatabaseHelper getInstance() {
	   if (singleton == null) {
		   singleton = new DatabaseHelper(MainApplication.getInstance());
	    }
	    return singleton;
	}
	
	private void createOtherTable(SQLiteDatabase db) {
		db.execSQL(CREATE_DOWNLOAD_PICTURES_TABLE_SQL);
	}
	
	private void deleteAllTable(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS download_pictures_table");
	}
}
