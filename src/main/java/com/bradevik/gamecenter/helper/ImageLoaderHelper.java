/*
 * Sets up the global Universal Image Loader once, with its cache sized to the screen.
 */
package com.bradevik.gamecenter.helper;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class ImageLoaderHelper {
	protected static ImageLoaderConfiguration config;
	
	public static void init(Context context) {
		//获取屏幕分辨率
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display mDisplay = wm.getDefaultDisplay();
	   final int w = mDisplay.getWidth();
	   final int h = mDisplay.getHeight();
		
		// Decoded images kept in the memory cache are capped at the screen's pixel size. Five
		// threads load images in the order they are requested.
		config = new ImageLoaderConfiguration.Builder(context)
			.memoryCacheExtraOptions(w, h)
			.threadPoolSize(5)
			.tasksProcessingOrder(QueueProcessingType.FIFO)
			.build();
		
		// The loader keeps the first configuration it is given and ignores later init calls unless
		// destroy was called first.
		ImageLoader.getInstance().init(config);
	}

}
