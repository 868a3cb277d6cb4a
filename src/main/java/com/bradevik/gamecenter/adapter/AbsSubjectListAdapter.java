/*
 * Binds subject rows: each row shows the subject's big picture and name, and a tap opens
 * SubjectAppListFragmentActivity with the row's SubjectVO. initCommon must run with a Context
 * before the first bind because it creates the inflater and image options. bindViewHolder then
 * creates or reuses a row, fills its ViewHolder, requests the picture and sets the click.
 */
package com.bradevik.gamecenter.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bradevik.gamecenter.R;
import com.bradevik.gamecenter.SubjectAppListFragmentActivity;
import com.bradevik.gamecenter.listener.AnimateFirstDisplayListener;
import com.bradevik.gamecenter.vo.SubjectVO;

public abstract class AbsSubjectListAdapter extends BaseAdapter{
	public Context mContext = null;
    protected LayoutInflater mInflater;
    protected DisplayImageOptions options;
    
    protected void initCommon(Context context){
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
        // displayer is set twice, and the later FadeInBitmapDisplayer replaces the rounded one, so
        // pictures fade in over 300 ms without rounded corners. Bitmaps are cached in memory and
        // on disk as RGB_565.
        options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.default_img_bg)
        .showImageForEmptyUri(R.drawable.ic_empty)
        .showImageOnFail(R.drawable.ic_error)
        .cacheInMemory()	
        .cacheOnDisc()	
        .displayer(new RoundedBitmapDisplayer(10))
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .displayer(new FadeInBitmapDisplayer(300))
        
        .build();
    }
    
    public static class ViewHolder {
    	
	    public ImageView bigpic;
	    public TextView nameView;
	    public TextView descView;
	    public ImageView icon;

        public SubjectVO subjectVO;

        /**
         * Fills only the subject name.
         */
        public void setView() {
            nameView.setText(subjectVO.getZtname());

        }

    }
    
    public View bindViewHolder(final int position, View view, 
			final SubjectVO subjectVO) {
    	ViewHolder viewHolder = null;
        if (view == null) {
        	viewHolder = new ViewHolder();
            view = mInflater.inflate(R.layout.item_subject_list, null);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Views are looked up on every bind, so a recycled row's holder points at its own
        // children.
        viewHolder.bigpic = (ImageView) view.findViewById(R.id.bigpic);
        viewHolder.nameView = (TextView) view.findViewById(R.id.name);
        viewHolder.subjectVO = subjectVO;
        
        // The picture is requested on every bind, so a recycled row switches to the new subject's
        // image.
        ImageLoader.getInstance().displayImage(subjectVO.getBigpic(), viewHolder.bigpic, options, new AnimateFirstDisplayListener());
        
        viewHolder.setView();
        view.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent toIntent = new Intent(mContext, SubjectAppListFragmentActivity.class);
				Bundle bundle = new Bundle();				
				// SubjectVO goes in as a Serializable extra under "subject", which the started
				// activity reads back.
				bundle.putSerializable("subject", subjectVO);
				toIntent.putExtras(bundle);
				mContext.startActivity(toIntent);
			}
		});
        return view;
	}

}
