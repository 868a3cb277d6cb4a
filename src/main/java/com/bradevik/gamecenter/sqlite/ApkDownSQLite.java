/*
 * Tracks download progress with one row per package in the downloadinfo table: bytes done, total
 * file length, display name, icon URL, id and file name. checkInfo is the usual entry point. It
 * inserts a fresh row with zero progress for an unseen package, or else copies the stored done and
 * fileLen values back onto the object. updateDone and updateFileLen then write progress and size
 * by package name as a download runs. queryUndone rebuilds every row whose length still exceeds
 * its done count. All work goes through the qqlgc.db database that QqlDB opens.
 */
package com.bradevik.gamecenter.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bradevik.gamecenter.helper.DebugHelper;
import com.bradevik.gamecenter.vo.QqlAppVO;

import java.util.ArrayList;
import java.util.List;

public class ApkDownSQLite extends QqlDB {
	public ApkDownSQLite(Context context) {
		super(context);
	}
	/**
	 * Columns have no declared type, so SQLite keeps each value with its own type. QqlDB.onCreate
	 * runs this when the database is first created.
	 */
	public static final String CREATE_STRING = "CREATE TABLE downloadinfo (pkname,done, fileLen,name ,iconPath,pid,fileName)";

	/**
	 * Double-checked lazy singleton: volatile lets the unlocked first check see a fully built
	 * instance, and the lock stops two threads from both constructing one.
	 */
	private static volatile ApkDownSQLite instance = null;

	public static ApkDownSQLite getInstance(Context context) {
		if (instance == null) {
			synchronized (ApkDownSQLite.class) {
				if (instance == null) {
					instance = new ApkDownSQLite(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Adds a row without looking for an existing one, and pkname has no unique constraint, which
	 * is why checkInfo calls this only after isDownloading returns false.
	 */
	public void insert(QqlAppVO info) {
		if (info == null)
			return;
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL(
				"INSERT INTO downloadinfo(pkname,done, fileLen,name ,iconPath,pid,fileName) VALUES( ?, ?, ?, ?, ?, ?,?)",
				new Object[] { info.getPackageName(),
						info.getDownloadSize(),
						info.getFileSize(),
						info.getName(),
						info.getIconUrl(),
						info.getId(),
						info.getFileName()});
	}

	public void updateDone(QqlAppVO info) {
		if (info == null)
			return;
		SQLiteDatabase db = getWritableDatabase();
		// Matches on pkname, so every row for that package gets the new count.
		db.execSQL("UPDATE downloadinfo SET done=? WHERE pkname=?",
				new Object[] { info.getDownloadSize(),
						info.getPackageName() });
	}
	
	
	public void updateFileLen(QqlAppVO info){
		if (info == null)
			return;
		SQLiteDatabase db = getWritableDatabase();
		DebugHelper.log("updateFileLen", info.getPackageName() + "大小更新为" + info.getFileSize());
		db.execSQL("UPDATE downloadinfo SET fileLen=?,fileName = ? WHERE pkname=?",
				new Object[] { info.getFileSize(),
						info.getFileName(),
						info.getPackageName() });
	}

	/**
	 * True as soon as any row exists for the package, whatever its progress. A null or empty name
	 * gives false without opening the database.
	 */
	public Boolean isDownloading(String pkname) {
		Boolean isDownloading = false;
		if (pkname == null || pkname.length() < 1) {
			return isDownloading;
		}
		
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(
				"SELECT name FROM downloadinfo WHERE pkname=?",
				new String[]{pkname}
				);

		if (cursor.moveToNext()) {
			isDownloading = true;
		}
		cursor.close();
		return isDownloading;
	}
	
	/**
	 * Mutates and returns the same object. For a stored row with done=500 and fileLen=2000, it
	 * leaves with downloadSize 500 and fileSize 2000. An unknown package leaves with downloadSize
	 * 0 and gets a new row built from its current fields.
	 */
	public QqlAppVO checkInfo(QqlAppVO appVO){
		if(appVO == null){
			return null;
		}else{
			if(!isDownloading(appVO.getPackageName())){
				DebugHelper.log("checkInfi", appVO.getPackageName() + "没有下载过，添加记录");
				appVO.setDownloadSize(0L);
				insert(appVO);
			}else{
				appVO.setDownloadSize(queryDone(appVO.getPackageName()));
				appVO.setFileSize(queryFileSize(appVO.getPackageName()));
			}
			return appVO;
		}
	}

	public void deleteUnconditionally(String pkname) {
		if (pkname == null)
			return;
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DELETE FROM downloadinfo WHERE pkname=? ",
				new Object[] { pkname });
	}

	public int queryDone(String pkname) {
		if (pkname == null)
			return 0;

		int done = 0;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(
				"SELECT done FROM downloadinfo WHERE pkname=?",
				new String[] { pkname });

		if (cursor.moveToNext()) {
			done = cursor.getInt(0);
		}
		cursor.close();

		return done;
	}

	public long queryFileSize(String pkname) {
		if (pkname == null)
			return 0;

		long fileLen = 0;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(
				"SELECT fileLen FROM downloadinfo WHERE pkname=?",
				new String[] { pkname });

		if (cursor.moveToNext()) {
			fileLen = cursor.getLong(0);
		}
		cursor.close();
		
		DebugHelper.log("queryFileSize", pkname + "：" + fileLen);
		return fileLen;
	}

	/**
	 * A row with fileLen and done both 0, such as one just inserted by checkInfo, is left out
	 * because 0 > 0 is false. A read error is printed, and the rows read so far are still
	 * returned.
	 */
	public List<QqlAppVO> queryUndone() {
		List<QqlAppVO> list = new ArrayList<QqlAppVO>();
		SQLiteDatabase db = getWritableDatabase();
		if (null != db) {
			Cursor cursor = null;
			try {
				cursor = db
						.rawQuery(
								"SELECT pkname,done, fileLen,name ,iconPath,pid,fileName FROM downloadinfo where fileLen > done",
								null);
				// On an empty result moveToFirst leaves the cursor after the last row, so the loop
				// body never runs.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					QqlAppVO app = new QqlAppVO();
					// Column indexes follow the order of the SELECT list above.
					app.setPackageName(cursor.getString(0));
					app.setDownloadSize(cursor.getLong(1));
					app.setFileSize(cursor.getLong(2));
					app.setName(cursor.getString(3));
					app.setIconUrl(cursor.getString(4));
					app.setId(cursor.getInt(5));
					app.setFileName(cursor.getString(6));
					list.add(app);
					cursor.moveToNext();
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}
		return list;

	}

}
