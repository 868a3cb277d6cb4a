/*
 * Runs commands through su.
 */
package com.bradevik.gamecenter.util;

import java.io.OutputStream;

public class ShellUtils {

	/**
	 * 能否以 root 执行命令
	 */
	public static boolean checkRootPermission() {
		return execRootCommand("echo root") == 0;
	}

	/**
	 * 以 root（su）执行命令，返回退出码；无法执行时返回 -1
	 */
	public static int execRootCommand(String command) {
		try {
			Process process = Runtime.getRuntime().exec("su");
			OutputStream os = process.getOutputStream();
			// The command and an exit line are written to su's stdin. Closing the stream ends the
			// input, and waitFor blocks the caller until su exits.
			os.write((command + "\nexit\n").getBytes());
			os.close();
			return process.waitFor();
		} catch (Exception e) {
			// Any exception, such as su being absent, gives -1.
			return -1;
		}
	}
}
