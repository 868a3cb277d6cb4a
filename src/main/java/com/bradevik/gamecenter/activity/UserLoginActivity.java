/*
 * Handles sign-in for this screen. The login button checks the trimmed name and password and posts
 * them with the device id. A positive result stores the returned user in the application object,
 * gives the offers manager an id derived from that user, writes the user id and session to the
 * "user" preferences, and closes the screen. loaduser reads those same two preferences to post a
 * session-based request to a separate endpoint, so it only has something to send after one
 * successful login. The forgot-password link opens a web screen, and the register button opens the
 * registration screen.
 */
package com.bradevik.gamecenter.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.loopj.android.http.RequestParams;
import com.bradevik.gamecenter.BradevikApplication;
import com.bradevik.gamecenter.R;
import com.bradevik.gamecenter.WebFragmentActivity;
import com.bradevik.gamecenter.helper.PhoneHelper;
import com.bradevik.gamecenter.helper.QQLJsonHttpResponseHandler;
import com.bradevik.gamecenter.util.HttpUtil;
import com.bradevik.gamecenter.util.IntentUtil;
import com.bradevik.gamecenter.util.ToastUtil;
import com.bradevik.gamecenter.util.UserUtil;
import com.bradevik.gamecenter.vo.user.User;
import com.bradevik.gamecenter.vo.user.UserResponse;

import net.youmi.android.offers.OffersManager;

import org.apache.http.Header;

public class UserLoginActivity extends BaseFragmentActivity implements View.OnClickListener {
	private TextView mUserName;

	private TextView mUserPassword;

	private View mUserRegist;

	private View mUserLogin;
	private TextView muser_forget_passwrod;

	/**
	 * True from the moment a login request is sent until it fails, is rejected or returns no body;
	 * while it is true, login() ignores taps, so a double tap sends only one request. It stays
	 * true on success because the screen finishes.
	 */
	private boolean mSubmitFlag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login_layout);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.bar_icon);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.qql_login);
		// setViews must run before the listener below, because it is what assigns
		// muser_forget_passwrod; reversing the order would dereference null.
		setViews();

		muser_forget_passwrod.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent toIntent = new Intent();
				Bundle bundle = new Bundle();
				toIntent.setClass(getApplicationContext(), WebFragmentActivity.class);
				// The page address, a loading title and a "user" value are handed over as extras
				// under the keys "data", "title" and "user".
				bundle.putString("data", "https://api.appstore.example/api/v2/user/QueryPWD.html");
				bundle.putString("title", "正在载入...");
				bundle.putString("user", "1");
				toIntent.putExtras(bundle);
				startActivity(toIntent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps this screen from showing an options menu.
		return false;
	}

	private void setViews() {
		mUserName = (TextView) findViewById(R.id.user_name);
		mUserPassword = (TextView) findViewById(R.id.user_password);
		mUserRegist = findViewById(R.id.user_regist);
		mUserLogin = findViewById(R.id.user_login);
		muser_forget_passwrod = (TextView) findViewById(R.id.user_forget_passwrod);
		// Only these two views route through this class's onClick; the forgot-password link has
		// its own listener.
		mUserRegist.setOnClickListener(this);
		mUserLogin.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Any other view id falls through with no action.
		switch (v.getId()) {
		case R.id.user_regist:
			toUserRegist();
			break;
		case R.id.user_login:
			login();
			break;
		}
	}

	private void toUserRegist() {
		IntentUtil.startActivity(this, UserRegistActivity.class);
	}

	/**
	 * Auto-login from the stored userid and session. A failed request only shows a toast. A
	 * response with a positive result sets the login user and closes the screen.
	 */
	public void loaduser() {

		BradevikApplication.getInstance().getLoginUser();
		SharedPreferences sp = getSharedPreferences("user", Context.MODE_PRIVATE);
		// A stored id of 0 is the default when nothing was saved, and it skips the request
		// entirely, so a first-time user gets no request and no toast.
		long userid = sp.getLong("userid", 0);
		String session = sp.getString("session", "");
		if (userid != 0) {
			// 执行自动登入
			RequestParams requestParams = new RequestParams("userid", userid);
			requestParams.add("session", session);
			requestParams.add("device", PhoneHelper.getDeviceId(this));
			HttpUtil.mAsyncHttpClient.post(this, "https://api.appstore.example/api/v2/user_info.php", requestParams, new QQLJsonHttpResponseHandler<UserResponse>(UserResponse.class) {

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable error, String content, UserResponse errorResponse) {
					ToastUtil.showMessage(UserLoginActivity.this, "自动登入失败");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString, UserResponse userResponse) {
					if (userResponse != null) {
						ToastUtil.showMessage(UserLoginActivity.this, userResponse.msg);
						// Only a result above 0 signs the user in; 0 or a negative value leaves
						// the screen open with the server's message already shown.
						if (userResponse.result > 0) {
							BradevikApplication.getInstance().setLoginUser(userResponse.loginUser);
							OffersManager.getInstance(UserLoginActivity.this).setCustomUserId(UserUtil.getYoumiAdUserId(userResponse.loginUser));
							ToastUtil.showMessage(UserLoginActivity.this, "自动登入成功");
							UserLoginActivity.this.finish();
						}
					}
				}
			});
		}

	}

	private void login() {
		// Both fields are trimmed before they are checked and sent, so "  bob " is validated and
		// posted as "bob". Input that fails validation sends nothing and leaves the flag
		// unchanged.
		if (!mSubmitFlag && UserUtil.validUserLoginParams(mUserName.getText().toString().trim(), mUserPassword.getText().toString().trim())) {
			mSubmitFlag = true;
			RequestParams requestParams = new RequestParams("username", mUserName.getText().toString().trim());
			requestParams.add("password", mUserPassword.getText().toString().trim());
			requestParams.add("device", PhoneHelper.getDeviceId(this));
			HttpUtil.mAsyncHttpClient.post(this, "https://api.appstore.example/api/v2/user_login.php", requestParams, new QQLJsonHttpResponseHandler<UserResponse>(UserResponse.class) {

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable error, String content, UserResponse errorResponse) {
					// Clearing the flag lets the user tap login again after a failed request.
					mSubmitFlag = false;
					mUserRegist.setClickable(true);
					ToastUtil.showMessage(UserLoginActivity.this, "网络异常");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString, UserResponse userResponse) {
					if (userResponse != null) {
						// The server's message is shown whatever the result, before the result
						// decides between closing and retrying.
						ToastUtil.showMessage(UserLoginActivity.this, userResponse.msg);
						if (userResponse.result > 0) {
							BradevikApplication.getInstance().setLoginUser(userResponse.loginUser);
							OffersManager.getInstance(UserLoginActivity.this).setCustomUserId(UserUtil.getYoumiAdUserId(userResponse.loginUser));
							// saveuser reads the user back from the application object, so it has
							// to run after setLoginUser above.
							saveuser();
							UserLoginActivity.this.finish();
						} else {
							mSubmitFlag = false;
							mUserRegist.setClickable(true);
						}
					} else {
						// An empty response is handled like a network failure: the flag is cleared
						// so the user can retry.
						mSubmitFlag = false;
						ToastUtil.showMessage(UserLoginActivity.this, "网络异常");
					}
				}

				// Writes the id and session under the same keys loaduser reads, so a later
				// loaduser can sign in without the password. commit() writes synchronously before
				// the success toast.
				public void saveuser() {
					User itemUser = BradevikApplication.getInstance().getLoginUser();
					if (itemUser != null) {
						SharedPreferences sp = getSharedPreferences("user", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putLong("userid", itemUser.userId);
						editor.putString("session", itemUser.session);
						editor.commit();
						ToastUtil.showMessage(UserLoginActivity.this, "登入成功，下次就可以自动登入了！");
					}
				}
			});
		}
	}

}
