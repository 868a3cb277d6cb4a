/*
 * Shared pool of ten threads for background work. Tasks beyond ten wait in the pool's unbounded
 * queue.
 */
package com.bradevik.gamecenter.helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorHelper {
	// 默认大小
	private static final int THREAD_NUMBER = 10;
	private static ExecutorService threadPool = Executors.newFixedThreadPool(THREAD_NUMBER);

	public static void doAsync(Runnable command) {
		threadPool.execute(command);
	}

}
