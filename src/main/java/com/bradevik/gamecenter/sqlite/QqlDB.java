package com.bradevik.gamecenter.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * SQLiteOpenHelper for the qqlgc.db database, which ApkDownSQLite and LeCoinDBUtil subclass.
 * onCreate builds both their tables in one step.
 */
public class QqlDB extends SQLiteOpenHelper implements BaseColumns{
	public QqlDB(Context context) {
		// Raising this version makes SQLiteOpenHelper call onUpgrade on the next open.
		super(context, "qqlgc.db", null, 3);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(ApkDownSQLite.CREATE_STRING);
		db.execSQL(LeCoinDBUtil.SQL);
	}
	
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS LeCoin");
			Log.i("LeCoin", "onUpgradeLeCoinLeCoinLeCoinLeCoinLeCoinLeCoinLeCoinLeCoin");
			onCreate(db);
	}
}
