/*
 * File-system helpers for downloads and a small text cache. checkSDFreeState compares a needed
 * size with free space on the volume holding AppUtil.getMyFilePath, creating that folder first.
 * The delete and list helpers work on single files or on the direct files of one folder. put and
 * get write and read whole UTF-8 text files by name inside AppUtil.FILE_URL_CACHE, so a value
 * stored with put comes back from get under the same name, minus its line breaks.
 */
package com.bradevik.gamecenter.util;

import android.content.Context;
import android.os.StatFs;

import com.bradevik.gamecenter.helper.DebugHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileUtil {
	/**
	 * 查看文件大小是否装的下
	 * 
	 * @param fileSize
	 * @return
	 */
	public static boolean checkSDFreeState(Context c, long fileSize) {
		// Starts true, so any exception reports that the file fits, for example a null path when
		// the package lookup failed.
		boolean iscan = true;
		try {
			checkFolderExists(AppUtil.getMyFilePath(c));
			StatFs sf = new StatFs(AppUtil.getMyFilePath(c));
			int block = sf.getBlockSize(); // 每个块的大小
			int blockCount = sf.getAvailableBlocks(); // 可用的个数
			// The cast makes the product a long: 4096-byte blocks × 1,000,000 blocks =
			// 4,096,000,000, which would overflow an int.
			long sdSize = (long) block * blockCount; // 卡的可用大小
			// A size exactly equal to the free space counts as fitting.
			if (sdSize < fileSize) {// 查看文件大小是否装的下
				iscan = false;
			}
		} catch (Exception e) {
		}
		return iscan;
	}

	/**
	 * true存在 或建立成功 false 建立失败
	 * 
	 * @param strFolder
	 * @return
	 */
	public static boolean checkFolderExists(String strFolder) {
		File file = new File(strFolder);
		// exists() is also true for a plain file, so a file at that path returns true as well.
		if (file.exists()) {
			return true;
		} else {
			// mkdirs also creates missing parent folders.
			if (file.mkdirs()) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * 检测文件是否存在
	 * 
	 * @param path
	 * @return
	 */
	public static boolean checkFileExists(String path) {
		try {
			File file = new File(path);
			if (file.exists()) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 列出该路径下的所有文件
	 * 
	 * @param strFolder
	 * @return
	 */
	public static List<String> listFileName(String strFolder) {
		List<String> file_name = new ArrayList<String>();
		File file = new File(strFolder);
		if (file.exists() && file.isDirectory()) {
			// Gives bare names, not full paths, in no guaranteed order.
			String[] str = file.list();
			Collections.addAll(file_name, str);
		}
		return file_name;
	}

	/**
	 * 删除目录中的文件
	 * 
	 * @param data_dir
	 */
	public static void deleteFileInDir(String data_dir) {
		File dataDir = new File(data_dir);
		if (dataDir.exists() && dataDir.isDirectory()) {
			File[] files = dataDir.listFiles();
			// Only direct plain files are removed; subfolders and their contents stay.
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					files[i].delete();
				}
			}
		}
	}

	/**
	 * 删除文件
	 * 
	 * @param path
	 */
	public static void deleteFile(String path) {
		if (path != null) {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		}
	}
	
	/**
	 * 删除文件  apk文件/lpk文件
	 * 
	 * @param path
	 */
	public static void deleteApkLpkFile(String path) {
		if (path != null) {
			// Everything from the last dot on is replaced and both variants are deleted:
			// /x/game.apk removes /x/game.apk and /x/game.lpk if present.
			int dotIndex = path.lastIndexOf(".");
			String basePath = path.substring(0,dotIndex);
			String apkPath = basePath + ".apk";
			String lpkPath = basePath + ".lpk";
			File file = new File(apkPath);
			if (file.exists()) {
				file.delete();
			}
			file = new File(lpkPath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * 将内容写入缓存目录下的文件
	 * 
	 * @param fileName 文件名
	 * @param value 内容
	 * @return false 关闭文件失败
	 */
	public static boolean put(String fileName, String value) {
		// A null value writes nothing and returns true. An error while opening or writing is
		// printed, and the method still returns true.
		boolean result = true;
		BufferedWriter bos = null;
		if (value != null) {
			try {
				// Creates the cache folder and its parents on first use.
				AppUtil.FILE_URL_CACHE.mkdirs();
				File f = new File(AppUtil.FILE_URL_CACHE, fileName);
				if (!f.exists()) {
					f.createNewFile();
				} 
				
				// FileOutputStream without append truncates, so each put replaces the whole file.
				OutputStreamWriter outputWriter = new OutputStreamWriter(
						new FileOutputStream(f),"UTF-8");
				bos = new BufferedWriter(outputWriter);
				bos.write(value);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (bos != null) {
						bos.close();
					}
				} catch (Exception e) {
					DebugHelper.log("FileUtil put error"+e.toString() );
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * 读取缓存目录下文件的内容
	 * 
	 * @param fileName 文件名
	 * @return 文件内容，失败时为空字符串
	 */
	public static String get(String fileName) {
		BufferedReader buf = null;
		// Returned as is when the file does not exist.
		String s = "";
		File file = new File(AppUtil.FILE_URL_CACHE, fileName);
		if (file.exists()) {
			try {
				InputStreamReader read = new InputStreamReader(
						new FileInputStream(file),"UTF-8");
				buf = new BufferedReader(read);
				String temString;
				// readLine drops line terminators, so a stored "a\nb" comes back as "ab".
				while ((temString = buf.readLine()) != null) {
					s += temString;
				}
			} catch (Exception e) {
				// Any read error throws away partial content.
				s = "";
			} finally {
				try {
					if (buf != null) {
						buf.close();
					}
				} catch (Exception e) {
					DebugHelper.log("FileUtil put error"+e.toString() );
				}
			}
		}
		return s;
	}

}
