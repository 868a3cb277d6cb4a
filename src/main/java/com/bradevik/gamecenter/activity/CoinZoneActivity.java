/*
 * Coin zone screen. It puts a LeCoinFragment into R.id.content and opens the ad SDK's offer wall
 * from the coin_wall view; the up button finishes the screen through the base class.
 */
package com.bradevik.gamecenter.activity;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.bradevik.gamecenter.R;
import com.bradevik.gamecenter.fragment.LeCoinFragment;
import com.bradevik.gamecenter.helper.AdHelper;

/**
 * 领币专区：乐币游戏列表，以及有米积分墙的入口
 */
public class CoinZoneActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coinzone);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.bar_icon);
		actionBar.setTitle("领币专区");
		actionBar.setDisplayHomeAsUpEnabled(true);
		// After a recreation the fragment manager restores the earlier LeCoinFragment by itself,
		// so adding only on a fresh start avoids two stacked copies.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.content, new LeCoinFragment()).commit();
		}
		findViewById(R.id.coin_wall).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdHelper.showAdWall(CoinZoneActivity.this);
			}
		});
	}
}
