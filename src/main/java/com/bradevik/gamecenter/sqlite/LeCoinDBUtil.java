/*
 * Stores LeCoin records, keyed by id, in the LeCoin table of the shared qqlgc.db.
 * saveCoinOneTimeEveryday inserts a record only when no row yet has the same packageName and date
 * string, so this method adds at most one per pair. findAll reads every row back, and deleteById
 * removes rows by that same pair. findAll and deleteById always close the database and helper
 * afterwards; saveCoinOneTimeEveryday does so only after an insert.
 */
package com.bradevik.gamecenter.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bradevik.gamecenter.vo.lecoin.LeCoin;

import java.util.ArrayList;
import java.util.List;

public class LeCoinDBUtil extends QqlDB{

	private static LeCoinDBUtil instance;
	private  static final String TABLE_NAME = "LeCoin";
	/**
	 * id is the primary key, so a coin whose id is already stored makes db.insert return -1
	 * without throwing, even on a new date.
	 */
	public static final String SQL = "CREATE TABLE "+ TABLE_NAME +" (id int NOT NULL PRIMARY KEY,packageName varchar(100),tbname varchar(100),cointype int,sig varchar(300),classId int,date varchar(100))";

	private LeCoinDBUtil(Context context) {
		super(context);
	}

	public static LeCoinDBUtil getInstance(Context context){
		if(instance == null){
			synchronized(ApkDownSQLite.class){
				if(instance == null){
					instance = new LeCoinDBUtil(context);
				}
			}
		}
		return instance;
	}
	
	
	public void saveCoinOneTimeEveryday(LeCoin coin){
		SQLiteDatabase db = getWritableDatabase();
		// Null columns select every column; only the row count is used.
		Cursor c = db.query(TABLE_NAME, null, "packageName=? and date=?", new String[]{coin.packageName,coin.date}, null, null, null);
		Log.i("LeCoin", coin.toString());
		int rows = c.getCount();
		c.close();
		// An existing row for this package and date means nothing is written, and the database is
		// left open.
		if(rows == 0){
			ContentValues cv = new ContentValues();
			cv.put("id", coin.id);
			cv.put("packageName", coin.packageName);
			cv.put("tbname", coin.tbname);
			cv.put("cointype", coin.cointype);
			cv.put("sig",coin.sign);
			cv.put("classId", coin.classid);
			cv.put("date", coin.date);
			db.insert(TABLE_NAME, null, cv);
			db.close();
			this.close();
		}
	}
	
	public List<LeCoin> findAll(){
		SQLiteDatabase db = getReadableDatabase();
		List<LeCoin> lecoins = new ArrayList<LeCoin>();   
		Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
		// With null columns the query returns the table's declared order: id, packageName, tbname,
		// cointype, sig, classId, date.
		for(c.moveToFirst();!c.isAfterLast();c.moveToNext()){
			LeCoin leCoin = new LeCoin();
			leCoin.setId(c.getInt(0));
			leCoin.setPackageName(c.getString(1));
			leCoin.tbname = c.getString(2);
			leCoin.cointype = c.getInt(3);
			leCoin.sign = c.getString(4);
			leCoin.classid = c.getInt(5);
			leCoin.date = c.getString(6);
			lecoins.add(leCoin);
		}
		c.close();
		db.close();
		this.close();
		return lecoins;
	}
	
	/**
	 * Deletes every row matching the coin's packageName and date; its id is not used.
	 */
	public void deleteById(LeCoin coin){
		SQLiteDatabase db = getReadableDatabase();
		db.delete(TABLE_NAME,"packageName=? and date=?",new String[]{coin.packageName,coin.date} );
		db.close();
		this.close();
	}
}
