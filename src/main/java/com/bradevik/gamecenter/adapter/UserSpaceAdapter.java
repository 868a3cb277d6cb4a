/*
 * Builds the rows of the user-space list, choosing one of three layouts per row by comparing the
 * item title with localized strings: a plain entry, a device-information panel, or a
 * download-settings row with a collapsible block of checkboxes. Each row gets a click listener
 * that, again by title, opens a web page in WebFragmentActivity or shows and hides the settings
 * block. The adapter is itself the checkbox listener, writing every toggle back through
 * PrefHelper. The title-to-type mapping in getItemViewType and the title dispatch in the click
 * listener must stay in step, because both rely on the same string resources.
 */
package com.bradevik.gamecenter.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bradevik.gamecenter.BradevikApplication;
import com.bradevik.gamecenter.R;
import com.bradevik.gamecenter.WebFragmentActivity;
import com.bradevik.gamecenter.helper.PrefHelper;
import com.bradevik.gamecenter.util.PhoneInfoUtil;
import com.bradevik.gamecenter.vo.UserSpaceItem;
import com.bradevik.gamecenter.vo.user.User;

import java.util.List;

/**
 * Registered as the OnCheckedChangeListener of every settings checkbox, so one onCheckedChanged
 * handles all six options.
 */
public class UserSpaceAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener{
	
	/**
	 * List order sets the row positions; getItem, getItemViewType and getView all index into it.
	 */
	private List<UserSpaceItem> userSpaces;
	private Activity activity;

	/**
	 * Keeps the list reference as passed rather than a copy, so later changes to the list show up
	 * once the adapter is notified.
	 */
	public UserSpaceAdapter (List<UserSpaceItem> userSpaces,Activity activity){
		this.userSpaces = userSpaces;
		this.activity = activity;
	}
	@Override
	public int getCount() {
		return userSpaces.size();
	}

	@Override
	public Object getItem(int position) {
		return userSpaces.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are stable only while the list order does not
		// change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Looked up once here and captured below, so the click listener acts on the item this row
		// was built for.
		final UserSpaceItem userSpace = (UserSpaceItem) getItem(position);
		View view = null;
		View downloadSetting = null;
		// Type 0 is a plain row, 2 is the device panel, and anything else (type 1) is the
		// download-settings row; only type 1 sets downloadSetting.
		if(getItemViewType(position) == 0) {
			view = activity.getLayoutInflater().inflate(R.layout.user_space_item_layout, null);
		} else if(getItemViewType(position) == 2) {
		    view = activity.getLayoutInflater().inflate(R.layout.user_space_item_for_device_layout,null);
		    initMobileInfo(view);
		} else {
			view = activity.getLayoutInflater().inflate(R.layout.user_space_item_for_download_setting_layout, null);
			// The setting_part block is what the row's click shows or hides; its checkboxes are
			// loaded and wired before the row is returned.
			downloadSetting = view.findViewById(R.id.setting_part);
			downloadItemSetting(downloadSetting);
		}
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(userSpace.title);
		title.setCompoundDrawablesWithIntrinsicBounds(userSpace.drawableId, 0, 0, 0);
		// A final copy is needed for the anonymous listener to capture it; for rows other than
		// download settings it stays null.
		final View settingPart = downloadSetting;
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Titles are compared case-insensitively with the current locale's strings, so a
				// title matching none of these branches makes the row do nothing when clicked.
				if(userSpace.title.equalsIgnoreCase(activity.getString(R.string.recommend_friend))) {
					torecommend();
				} else if(userSpace.title.equalsIgnoreCase(activity.getString(R.string.my_gift))){
					my_gift();
				} else if(userSpace.title.equalsIgnoreCase(activity.getString(R.string.gold_ranklist))){
					torankinglist();
				} else if(userSpace.title.equalsIgnoreCase(activity.getString(R.string.download_setting))){
					showHideSettingDesc(settingPart);
				} else if(userSpace.title.equalsIgnoreCase(activity.getString(R.string.vist_77l_site))){
					toWebhome();
				} else if(userSpace.title.equalsIgnoreCase(activity.getString(R.string.help_center))){
					tohelp();
				} else if(userSpace.title.equalsIgnoreCase(activity.getString(R.string.my_mobile))){
				    
				}
			}

			// Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE; VISIBLE becomes
			// GONE, so the hidden block takes no space in the row.
			private void showHideSettingDesc(View downloadSetting) {
				if(downloadSetting.getVisibility() == View.VISIBLE)
					downloadSetting.setVisibility(View.GONE);
				else 
					downloadSetting.setVisibility(View.VISIBLE);
			}
		});
		return view;
	}
	/**
	 * Fills the device panel's two text views from PhoneInfoUtil: brand and model in one, and the
	 * rest in the other.
	 */
	private void initMobileInfo(View view) {
        TextView devName = (TextView) view.findViewById(R.id.devName);
        TextView devOthers = (TextView) view.findViewById(R.id.devOther);
        devName.setText("品牌型号：" + Build.BRAND + " "
                + PhoneInfoUtil.getDeviceName());
        // Each part ends in "\r\n", so the second view shows OS version and cores, resolution,
        // internal memory, SD card, then root status, one per line, with memory sizes labelled in
        // MB.
        devOthers.setText("系统版本：Android " + PhoneInfoUtil.getAndroidVersion()
                + " | " + PhoneInfoUtil.getNumCores() + "核 \r\n"
                + "屏分辨率：" + PhoneInfoUtil.getDisplayPixels(activity) + "px \r\n"
                + "机身内存：总 " + PhoneInfoUtil.getTotalInternalMemorySize()
                + "MB /剩: "
                + PhoneInfoUtil.getAvailableInternalMemorySize() + "MB\r\n"
                + "SD卡容量：总 " + PhoneInfoUtil.getTotalExternalMemorySize()
                + "MB /剩: "
                + PhoneInfoUtil.getAvailableExternalMemorySize() + "MB\r\n"
                + "是否Root：" + PhoneInfoUtil.isRoot());
    }
	
	/**
	 * Checked states are loaded from preferences before the listeners are attached; attaching
	 * first would make each setChecked call onCheckedChanged and write the value straight back.
	 */
	private void downloadItemSetting(View view) {
		CheckBox onlyWifi = (CheckBox) view.findViewById(R.id.workOnlyWifi);
		CheckBox showImage = (CheckBox) view.findViewById(R.id.showImage);
		CheckBox installRightNow = (CheckBox) view.findViewById(R.id.installRightNow);
		CheckBox autoInstall = (CheckBox) view.findViewById(R.id.autoInstall);
		CheckBox autoDeleteAPK = (CheckBox) view.findViewById(R.id.autoDeleteAPK);
		CheckBox soundOnFinish = (CheckBox) view.findViewById(R.id.soundOnFinish);
		onlyWifi.setChecked(PrefHelper.getSettingBoolean(activity, PrefHelper.P_WORK_WIFI));
		showImage.setChecked(PrefHelper.getSettingBoolean(activity, PrefHelper.P_SHOW_IMAGE));
		installRightNow.setChecked(PrefHelper.getSettingBoolean(activity, PrefHelper.P_INSTALL_RIGHT));
		autoInstall.setChecked(PrefHelper.getSettingBoolean(activity, PrefHelper.P_AUTO_INSTALL));
		autoDeleteAPK.setChecked(PrefHelper.getSettingBoolean(activity, PrefHelper.P_AUTO_DELETE));
		soundOnFinish.setChecked(PrefHelper.getSettingBoolean(activity, PrefHelper.P_SOUND_FINISH));
		itemSettingOnclick(onlyWifi);
		itemSettingOnclick(showImage);
		itemSettingOnclick(installRightNow);
		itemSettingOnclick(autoInstall);
		itemSettingOnclick(autoDeleteAPK);
		itemSettingOnclick(soundOnFinish);
		
		onlyWifi.setOnCheckedChangeListener(this);
		showImage.setOnCheckedChangeListener(this);
		installRightNow.setOnCheckedChangeListener(this);
		autoInstall.setOnCheckedChangeListener(this);
		autoDeleteAPK.setOnCheckedChangeListener(this);
		soundOnFinish.setOnCheckedChangeListener(this);
	}
	// Clicking anywhere on the row toggles its checkbox
	private void itemSettingOnclick(final CheckBox checkBox) {
		((View)checkBox.getParent()).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// performClick toggles the box and fires onCheckedChanged, so a tap on the row is
				// saved just like a tap on the box.
				checkBox.performClick();
			}
		});
	}


	/**
	 * Maps the toggled checkbox id to its preference key and stores the new state, so each box
	 * keeps its own setting.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		String keyString = "";
		switch (buttonView.getId()) {
		case R.id.workOnlyWifi:
			keyString = PrefHelper.P_WORK_WIFI;
			break;
		case R.id.showImage:
			keyString = PrefHelper.P_SHOW_IMAGE;
			break;
		case R.id.installRightNow:
			keyString = PrefHelper.P_INSTALL_RIGHT;
			break;
		case R.id.autoInstall:
			keyString = PrefHelper.P_AUTO_INSTALL;
			break;
		case R.id.autoDeleteAPK:
			keyString = PrefHelper.P_AUTO_DELETE;
			break;
		case R.id.soundOnFinish:
			keyString = PrefHelper.P_SOUND_FINISH;
			break;
		default:
			break;
		}
		// For an id not listed above, keyString is still the empty string when this is called.
		PrefHelper.setSettingBoolean(activity, keyString, isChecked);
	}
	
	@Override
	public int getItemViewType(int position) {
		// For example, a "download setting" title gives 1 and a "my mobile" title gives 2; every
		// other title gives 0. Results must stay below getViewTypeCount.
		UserSpaceItem userSpace = (UserSpaceItem) getItem(position);
		return userSpace.title.equalsIgnoreCase(activity.getString(R.string.download_setting))? 1 : (userSpace.title.equalsIgnoreCase(activity.getString(R.string.my_mobile))) ? 2 :0;
	}
	@Override
	public int getViewTypeCount() {
		// Covers types 0, 1 and 2 from getItemViewType.
		return 3;
	}
	/**
	 * Sends a fixed subject and text as a plain-text ACTION_SEND through a chooser, so the user
	 * picks the app that shares it.
	 */
	private void shareApps() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT,
				"星河游戏中心，碉堡了！强烈推荐！");
		intent.putExtra(
				Intent.EXTRA_TEXT,
				"发现一个碉堡的应用：星河游戏中心，可一键下载安卓大型游戏，超多好玩的游戏，统统免费，我在用，很给力，分享给大家,去http://m.gamehub.example/下载吧！");
		activity.startActivity(Intent.createChooser(intent, "分享"));

	}
	/**
	 * Like the other web-page openers below, passes the page address as "data", an empty "title"
	 * and "user" set to "1" in the extras for WebFragmentActivity.
	 */
	private void toWebhome() {
		final Intent toIntent = new Intent();
		final Bundle bundle = new Bundle();
		toIntent.setClass(activity, WebFragmentActivity.class);
		bundle.putString("data","http://m.gamehub.example/");
		bundle.putString("title","");
		bundle.putString("user","1");
		toIntent.putExtras(bundle);
		activity.startActivity(toIntent);	
		}
	private void my_gift() {
		final Intent toIntent = new Intent();
		final Bundle bundle = new Bundle();
		toIntent.setClass(activity, WebFragmentActivity.class);
		bundle.putString("data","http://soft.gamehub.example/api/v2/gift/usergiftlist.html");
		bundle.putString("title","");
		bundle.putString("user","1");
		toIntent.putExtras(bundle);
		activity.startActivity(toIntent);	
		
	}
	private void torecommend() {
		final Intent toIntent = new Intent();
		final Bundle bundle = new Bundle();
		toIntent.setClass(activity, WebFragmentActivity.class);
		bundle.putString("data","http://soft.gamehub.example/api/v2/web/recommend.php");
		bundle.putString("title","");
		bundle.putString("user","1");
		toIntent.putExtras(bundle);
		activity.startActivity(toIntent);	
	}
	private void torankinglist() {
		final Intent toIntent = new Intent();
		final Bundle bundle = new Bundle();
		toIntent.setClass(activity, WebFragmentActivity.class);
		bundle.putString("data","http://soft.gamehub.example/api/v2/web/rankinglist.php");
		bundle.putString("title","");
		bundle.putString("user","1");
		toIntent.putExtras(bundle);
		activity.startActivity(toIntent);
	}
	private void tohelp() {
		final Intent toIntent = new Intent();
		final Bundle bundle = new Bundle();
		toIntent.setClass(activity, WebFragmentActivity.class);
		bundle.putString("data","http://soft.gamehub.example/api/v2/web/help.php");
		bundle.putString("title","");
		bundle.putString("user","1");
		toIntent.putExtras(bundle);
		activity.startActivity(toIntent);
	}
	/**
	 * Returns the logged-in user's session, or an empty string when no one is logged in.
	 */
	private String myUserSession(){
		User user = BradevikApplication.getInstance().getLoginUser();
		return user != null ? user.session :"";
	}
	
	/**
	 * Returns the logged-in user's id, or 0 when no one is logged in.
	 */
	private long myUserId(){
		User user = BradevikApplication.getInstance().getLoginUser();
		return user != null ? user.userId :0;
	}
	
}
