/*
 * Registers a new account. The button validates the trimmed name, password and phone number, then
 * posts them with the device id and a channel value read from the asset file channel.txt. A
 * positive result stores the returned user as the application's login user and closes the screen.
 * While a request is in flight, the button is unclickable and mSubmitFlag is set; both are
 * restored on failure, on rejection, and on an empty response.
 */
package com.bradevik.gamecenter.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.loopj.android.http.RequestParams;
import com.bradevik.gamecenter.BradevikApplication;
import com.bradevik.gamecenter.R;
import com.bradevik.gamecenter.helper.PhoneHelper;
import com.bradevik.gamecenter.helper.QQLJsonHttpResponseHandler;
import com.bradevik.gamecenter.util.HttpUtil;
import com.bradevik.gamecenter.util.ToastUtil;
import com.bradevik.gamecenter.util.UserUtil;
import com.bradevik.gamecenter.vo.user.UserResponse;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;

public class UserRegistActivity extends BaseFragmentActivity {
	private TextView mUserName;

	private TextView mUserPassword;

	private TextView mUserTelephone;

	private View mUserRegist;

	/**
	 * Set together with making the button unclickable, so a second submit is blocked by both;
	 * cleared on every outcome except success, where the screen closes.
	 */
	private boolean mSubmitFlag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_regist_layout);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.bar_icon);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.qql_regist);
		// 2: 禁止在内容区域滑出侧边菜单
		getSlidingMenu().setTouchModeAbove(2);
		setViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps this screen from showing an options menu.
		return false;
	}

	private void setViews() {
		mUserName = (TextView) findViewById(R.id.user_name);
		mUserPassword = (TextView) findViewById(R.id.user_password);
		mUserTelephone = (TextView) findViewById(R.id.user_telphone);
		mUserRegist = findViewById(R.id.user_regist);
		mUserRegist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				regist();
			}
		});
	}

	/**
	 * Reads the whole asset into a buffer sized by available() and decodes it as GB2312, returning
	 * the text as stored, with any trailing newline included. An IOException, for example when the
	 * asset is missing, is rethrown unchecked and propagates out of regist().
	 */
	private String readChannel() {
		try {
			InputStream is = getAssets().open("channel.txt");
			int size = is.available();
			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			// 字节数组转换为字符串，注意文件编码格式
			String text = new String(buffer, "GB2312");
			return text;

		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void regist() {
		// All three fields are trimmed before validation and before sending. Input that fails
		// validation sends nothing and leaves the button clickable.
		if (!mSubmitFlag && UserUtil.validUserRegistParams(mUserName.getText().toString().trim(), mUserPassword.getText().toString().trim(),
				mUserTelephone.getText().toString().trim())) {
			mUserRegist.setClickable(false);
			mSubmitFlag = true;
			RequestParams requestParams = new RequestParams("username", mUserName.getText().toString().trim());
			requestParams.add("password", mUserPassword.getText().toString().trim());
			requestParams.add("mobile", mUserTelephone.getText().toString().trim());
			// The channel file is read again on every submit, on the thread handling the click.
			requestParams.add("sid", readChannel());
			requestParams.add("device", PhoneHelper.getDeviceId(this));
			HttpUtil.mAsyncHttpClient.post(this, "https://api.appstore.example/api/v2/user_register.php", requestParams, new QQLJsonHttpResponseHandler<UserResponse>(UserResponse.class) {

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable error, String content, UserResponse errorResponse) {
					mSubmitFlag = false;
					mUserRegist.setClickable(true);
					ToastUtil.showMessage(UserRegistActivity.this, "网络异常，请检查！");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString, UserResponse userResponse) {
					if (userResponse != null) {
						ToastUtil.showMessage(UserRegistActivity.this, userResponse.msg);
						// Only a result above 0 counts as success. Then only the application
						// object receives the user; nothing is written to the "user" preferences
						// here.
						if (userResponse.result > 0) {
							BradevikApplication.getInstance().setLoginUser(userResponse.loginUser);
							UserRegistActivity.this.finish();
						} else {
							// Rejection clears the flag and makes the button clickable, so the
							// user can correct the fields and resubmit.
							mSubmitFlag = false;
							mUserRegist.setClickable(true);
						}
					} else {
						ToastUtil.showMessage(UserRegistActivity.this, "网络异常");
						mSubmitFlag = false;
						mUserRegist.setClickable(true);
					}
				}
			});
		}

	}

}
