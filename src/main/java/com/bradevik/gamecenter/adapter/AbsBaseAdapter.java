/*
 * Base for list adapters that share an inflater and image-loading options. Subclasses must call
 * initCommon with a Context before binding rows, since the inflater and options stay null until
 * then; ApiAppListAdapter overrides updateItemView to redraw only matching rows.
 */
package com.bradevik.gamecenter.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bradevik.gamecenter.R;

public abstract class AbsBaseAdapter extends BaseAdapter {
    public Context mContext = null;
    protected LayoutInflater mInflater;
    protected DisplayImageOptions options;
    
    protected void initCommon(Context context){
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
        // Rows show placeholder drawables while loading, for a missing URL and on failure; bitmaps
        // are cached in memory and on disk, decoded as RGB_565 (two bytes per pixel, no alpha) and
        // drawn with 10-pixel rounded corners.
        options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.ic_stub)
        .showImageForEmptyUri(R.drawable.ic_empty)
        .showImageOnFail(R.drawable.ic_error)
        .cacheInMemory()	
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .cacheOnDisc()
        .displayer(new RoundedBitmapDisplayer(10))
        .build();
    }

    public void updateItemView(String pkname) {
        // A null package name is ignored; any other name refreshes all rows, not only the matching
        // one.
        if (pkname != null) {
				Log.d("","收到更新广播");
				notifyDataSetChanged();
        }
    }
}
