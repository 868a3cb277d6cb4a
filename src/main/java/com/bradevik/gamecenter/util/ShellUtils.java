package com.bradevik.gamecenter.util;

import java.io.DataOutputStream;

public class ShellUtils {

	/**
	 * 能否以 root 执行命令
	 */
	public static boolean checkRootPermission() {
		return execCommand("echo root", true) == 0;
	}

	/**
	 * 在 sh（root 时为 su）中执行命令，返回退出码；无法执行时返回 -1
	 */
	public static int execCommand(String command, boolean isRoot) {
		try {
			Process process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.write((command + "\nexit\n").getBytes());
			os.flush();
			os.close();
			return process.waitFor();
		} catch (Exception e) {
			return -1;
		}
	}
}
