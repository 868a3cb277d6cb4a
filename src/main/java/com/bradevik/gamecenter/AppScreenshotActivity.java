/*
 * Full-screen screenshot viewer. It reads an array of image URLs and a start index from the
 * launching intent and shows one ViewPager page per URL. Each page is a plain ImageView whose
 * picture is loaded asynchronously by the shared ImageLoader, and the anonymous adapter creates
 * and removes pages on demand.
 */
package com.bradevik.gamecenter;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.bradevik.gamecenter.activity.BaseFragmentActivity;

/**
 * 大图预览：从 position 那张起，左右翻看 imageUrls 中的截图
 */
public class AppScreenshotActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screenshot);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		String[] urls = getIntent().getStringArrayExtra("imageUrls");
		// A missing extra becomes an empty array, so getCount returns 0 and the pager shows
		// nothing instead of failing.
		final String[] imageUrls = urls == null ? new String[0] : urls;
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return imageUrls.length;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// A new view is built for every page, and destroyItem removes pages that leave the
				// pager's offscreen range, so views are never reused.
				ImageView imageView = new ImageView(AppScreenshotActivity.this);
				ImageLoader.getInstance().displayImage(imageUrls[position], imageView);
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The page key returned by instantiateItem is the view itself, so an identity
				// comparison is enough.
				return view == object;
			}
		});
		// This runs after setAdapter so the index refers to real pages. ViewPager clamps an
		// out-of-range value into 0..count-1, and a missing extra starts at 0.
		pager.setCurrentItem(getIntent().getIntExtra("position", 0));
	}
}
