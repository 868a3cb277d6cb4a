/*
 * An image-loader listener that copies the drawable now shown in the target ImageView into the app
 * object it was built with. It does this both when a load completes and when it fails, so the app
 * keeps whatever icon the view displays.
 */
package com.bradevik.gamecenter.listener;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.bradevik.gamecenter.vo.QqlAppVO;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

	static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

	QqlAppVO app; 
	
	/**
	 * Default constructor
	 */
	public AnimateFirstDisplayListener() {
	}

	/**
	 * Without an app, as with the no-argument constructor, both callbacks do nothing.
	 */
	public AnimateFirstDisplayListener(QqlAppVO app) {
		this.app = app;
	}


	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// If the view is not an ImageView, the cast throws, the empty catch swallows it, and the
		// icon stays unchanged.
		try{
			if(app != null){
    			ImageView bv = (ImageView) view; 
    			app.setIcon(bv.getDrawable());
    		}
		}catch(Exception e){
			
		}
	}
	
	@Override
	public void onLoadingFailed(String imageUri, View view,
			FailReason failReason) {
		// On failure, the view still holds whatever drawable it had before.
		if (view instanceof ImageView) {
    		try{
    			if(app != null){
    				ImageView bv = (ImageView) view; 
    				app.setIcon(bv.getDrawable());
    			}
    		}catch(Exception e){
    			
    		}
		}
	}
	

}
