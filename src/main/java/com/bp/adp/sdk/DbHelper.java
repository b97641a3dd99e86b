/*
 * Opens the SQLite database sdkdb at version 1, holding one table named data whose columns are
 * defined by RecommData.
 */
package com.bp.adp.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bp.adp.sdk.recommend.RecommData;

public class DbHelper extends SQLiteOpenHelper {
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "sdkdb";

	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// 创建表格
	private void createTable(SQLiteDatabase db) {
		// The string is appended after the table name, so it must be a complete parenthesised
		// column list.
		String columns = RecommData.initSqlString();
		db.execSQL("create table if not exists " + "data " + columns);		
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Raising DATABASE_VERSION leads here; the table is dropped and recreated, so every stored
		// row is lost.
		db.execSQL("drop table if exists " + "data");
		onCreate(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
}
