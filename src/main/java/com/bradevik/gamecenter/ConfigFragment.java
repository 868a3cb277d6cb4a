/*
 * Builds the user-space screen: a list whose header shows the logged-in user's name and gold, or a
 * login prompt, above a fixed set of menu rows. Taps on the header, the feedback view and the
 * coin-mall button open pages in WebFragmentActivity, the login screen or CoinZoneActivity. The
 * logged-in user lives in BradevikApplication and is shared with the rest of the app. When no user
 * is held there, onStart and onResume try to restore one by posting the saved user id and session,
 * then redraw the header. Tapping the version label fetches version data on a background thread
 * and then shows either an update dialog or a toast.
 */
package com.bradevik.gamecenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.bradevik.gamecenter.activity.CoinZoneActivity;
import com.bradevik.gamecenter.activity.UserLoginActivity;
import com.bradevik.gamecenter.adapter.UserSpaceAdapter;
import com.bradevik.gamecenter.helper.ApiHelper;
import com.bradevik.gamecenter.helper.PhoneHelper;
import com.bradevik.gamecenter.helper.PrefHelper;
import com.bradevik.gamecenter.helper.QQLJsonHttpResponseHandler;
import com.bradevik.gamecenter.helper.UpgradeSelfHelper;
import com.bradevik.gamecenter.util.AppUtil;
import com.bradevik.gamecenter.util.HttpUtil;
import com.bradevik.gamecenter.util.IntentUtil;
import com.bradevik.gamecenter.util.ToastUtil;
import com.bradevik.gamecenter.util.UserUtil;
import com.bradevik.gamecenter.vo.NewVersionVO;
import com.bradevik.gamecenter.vo.UserSpaceItem;
import com.bradevik.gamecenter.vo.user.User;
import com.bradevik.gamecenter.vo.user.UserResponse;

import java.util.ArrayList;
import java.util.List;

import net.youmi.android.offers.OffersManager;

import org.apache.http.Header;

public class ConfigFragment extends BaseFragment{
    /**
     * The header views below are assigned in setViews during onCreateView, which runs before
     * onResume calls changeHeaderState.
     */
    private TextView mUserName;
    private TextView mUserGold;
    private TextView mNoLoginDesc;
    private View mUserIcon;

	private View mFeedBack;
	private TextView mCurrentVersion;
	private ListView mListView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_config, container, false);
		setViews(view);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
        // This restore attempt runs at each start while nobody is logged in; onResume repeats the
        // same check.
        if(BradevikApplication.getInstance().getLoginUser() == null){
            loaduser(getActivity());
        }

	}

	private void setViews(View view) {
		// The header is added before setAdapter, because older platform versions reject
		// addHeaderView once an adapter is set.
		mListView = (ListView) view.findViewById(R.id.listview);
        View headerView = getLayoutInflater(null).inflate(R.layout.user_space_header_layout,null);
        mUserName = (TextView) headerView.findViewById(R.id.user_name);
        mUserGold = (TextView) headerView.findViewById(R.id.user_gold);
        mNoLoginDesc = (TextView)headerView.findViewById(R.id.no_login_desc);
        mUserIcon = headerView.findViewById(R.id.user_icon);
        mListView.addHeaderView(headerView);

		mFeedBack = view.findViewById(R.id.feedback);
		mCurrentVersion = (TextView) view.findViewById(R.id.current_vertion);
		// Rows appear in the order they are added here, below the header, which takes list
		// position 0.
		List<UserSpaceItem> userSpaceItems = new ArrayList<UserSpaceItem>();
		userSpaceItems.add(new UserSpaceItem(R.drawable.icon_commend, getString(R.string.recommend_friend)));
		userSpaceItems.add(new UserSpaceItem(R.drawable.icon_gift, getString(R.string.my_gift)));
		userSpaceItems.add(new UserSpaceItem(R.drawable.icon_top, getString(R.string.gold_ranklist)));
		userSpaceItems.add(new UserSpaceItem(R.drawable.icon_setting, getString(R.string.download_setting)));
		userSpaceItems.add(new UserSpaceItem(R.drawable.icon_home, getString(R.string.vist_77l_site)));
		userSpaceItems.add(new UserSpaceItem(R.drawable.icon_help, getString(R.string.help_center)));
		userSpaceItems.add(new UserSpaceItem(R.drawable.icon_phone, getString(R.string.my_mobile)));

		mListView.setAdapter(new UserSpaceAdapter(userSpaceItems,getActivity()));
		// A logged-in user gets the user-info web page; anyone else is sent to the login screen.
		mUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                User loginUser = BradevikApplication.getInstance().getLoginUser();
                if(loginUser != null){
                    // Each web entry in this method passes the same three extras: the page address
                    // as "data", a title and a "user" value of "1".
                    Intent toIntent = new Intent();
                    Bundle bundle = new Bundle();
                    toIntent.setClass(getActivity(), WebFragmentActivity.class);
                    bundle.putString("data", "http://soft.appcenter.example/api/v2/web/userinfo.php");
                    bundle.putString("title", "我的用户信息");
                    bundle.putString("user", "1");
                    toIntent.putExtras(bundle);
                    startActivity(toIntent);
                }else{
                    login();
                }
            }
        });
        mNoLoginDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
        mCurrentVersion.setText(" 当前版本：" + AppUtil.getVersionName(getActivity()));
        // setCompoundDrawables draws a drawable at its own bounds, so the 24×24 pixel bounds must
        // be set first or the icon would have no size.
        Drawable drawable = getResources().getDrawable(R.drawable.icon_update);
        drawable.setBounds(0, 0, 24, 24);
        mCurrentVersion.setCompoundDrawables(drawable, null, null, null);
        mCurrentVersion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkVersion();
			}
		});
        headerView.findViewById(R.id.coin_mall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent toIntent = new Intent();
                Bundle bundle = new Bundle();
                toIntent.setClass(getActivity(), WebFragmentActivity.class);
                bundle.putString("data", "http://soft.appcenter.example/api/v2/web/coinmall.php");
                bundle.putString("title", "乐币兑换商城");
                bundle.putString("user", "1");
                toIntent.putExtras(bundle);
                startActivity(toIntent);
            }
        });
		mFeedBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                Intent toIntent = new Intent();
                Bundle bundle = new Bundle();
                toIntent.setClass(getActivity(), WebFragmentActivity.class);
                bundle.putString("data", "http://soft.appcenter.example/api/v2/web/guestbook.php");
                bundle.putString("title", "留言反馈");
                bundle.putString("user", "1");
                toIntent.putExtras(bundle);
                startActivity(toIntent);
			}
		});
		// Unlike the icon's handler, this one opens the user-info page without checking for a
		// logged-in user.
		mUserName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                Intent toIntent = new Intent();
                Bundle bundle = new Bundle();
                toIntent.setClass(getActivity(), WebFragmentActivity.class);
                bundle.putString("data", "http://soft.appcenter.example/api/v2/web/userinfo.php");
                bundle.putString("title", "我的用户信息");
                bundle.putString("user", "1");
                toIntent.putExtras(bundle);
                startActivity(toIntent);			}
		});
        headerView.findViewById(R.id.coin_zone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentUtil.startActivity(getActivity(),CoinZoneActivity.class);
            }
        });
	}




    /**
     * Each tap starts a new task, so two quick taps run two checks and can open two dialogs.
     */
    private void checkVersion() {
		new CheckVersionTask().execute();

	}
	/**
	 * doInBackground fetches the version data off the main thread and stores it in newVersionVO.
	 * onPostExecute then reads that field on the main thread. The Boolean result is always true
	 * and is not used.
	 */
	public class CheckVersionTask extends AsyncTask<Void, Void,Boolean> {

		 NewVersionVO newVersionVO;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			newVersionVO = ApiHelper.getNewVersion(getActivity());
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The fragment may have left its activity while the server answered.
			if (!isAdded()) {
				return;
			}
			// A null or incomplete response fails hasNewVersion and so produces the up-to-date
			// toast.
			if(hasNewVersion(getActivity(), newVersionVO)){
				showNewVersion(getActivity(), newVersionVO);
			}else{
				Toast.makeText(getActivity(), "当前为最新版本", Toast.LENGTH_LONG).show();
			}			
		}		
	}

	/**
	 * Offers the new version with ignore, update and cancel. Also used by the start-up check.
	 */
	public static void showNewVersion(final Activity activity, final NewVersionVO newVersionVO) {
		// Html.fromHtml turns the markup in the changes text into a Spanned, and concatenating it
		// with "" makes it a plain String without styling. A null value becomes the text "null".
		// The ignore button saves the version code through PrefHelper, and cancel only closes the
		// dialog.
		new AlertDialog.Builder(activity)
		.setTitle("更新提示:"+newVersionVO.getVersionName())
		.setMessage(""+Html.fromHtml(""+newVersionVO.getUp()))
		.setNeutralButton("忽略此版", new DialogInterface.OnClickListener()  {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PrefHelper.setIgnoreVersion(activity, newVersionVO.getVersionCode());
			}
		})
		.setPositiveButton("更新", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				UpgradeSelfHelper.updateSelf(activity,newVersionVO);
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		}).show();
	}

	/**
	 * Returns true only when the response exists, its APK URL is non-blank after trimming, and its
	 * version code exceeds the installed one. With version 12 installed, a server code of 13 and a
	 * URL give true, while 12, or a URL of spaces, gives false.
	 */
	public static Boolean hasNewVersion(Context context, NewVersionVO newVersionVO) {
		if(newVersionVO !=null && 
				newVersionVO.getApkUrl() != null && 
				!"".equals(newVersionVO.getApkUrl().trim()) &&
				newVersionVO.getVersionCode() > AppUtil.getVersionCode(context)){
			return true;
		}		
		return false;
	}


    public void onResume() {
        super.onResume();
        // changeHeaderState runs at once with whatever user is held now. A successful restore
        // redraws the header again later.
        if(BradevikApplication.getInstance().getLoginUser() == null){
            loaduser(getActivity());
        }
        changeHeaderState();
    }
    /**
     * The parent of the gold view is shown or hidden as a whole row. The name text is only written
     * while logged in, so logging out leaves the old name in place.
     */
    private void changeHeaderState(){
        User loginUser = BradevikApplication.getInstance().getLoginUser();
        if(loginUser != null){
            mUserName.setText(loginUser.userName) ;
            mUserGold.setText(" " + String.valueOf(loginUser.currentGold) +"乐币");
            ((View)mUserGold.getParent()).setVisibility(View.VISIBLE);
            mNoLoginDesc.setVisibility(View.GONE);
        }else{
            ((View)mUserGold.getParent()).setVisibility(View.GONE);
            mNoLoginDesc.setVisibility(View.VISIBLE);
        }
    }



    private void login() {
        // The icon view's context is used, so this works whenever the header has been inflated.
        IntentUtil.startActivity(mUserIcon.getContext(),UserLoginActivity.class);
    }

    // Restores the login from the saved user id and session
    private void loaduser(final Context context) {
        // The "user" preferences hold the saved login. A userid of 0, the default when nothing is
        // stored, means there is no saved login, and no request is made.
        SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        long userid = sp.getLong("userid", 0);
        String session = sp.getString("session", "");

        if (userid != 0) {
            User loginUser = BradevikApplication.getInstance().getLoginUser();
            // A user may have been set since the caller checked, so the check is repeated before
            // sending the request.
            if (loginUser == null) {
                RequestParams requestParams = new RequestParams("userid", userid);
                requestParams.add("session", session);
                requestParams.add("device", PhoneHelper.getDeviceId(context));
                // The request posts userid, session and the device id. The JSON reply is parsed
                // into a UserResponse.
                HttpUtil.mAsyncHttpClient.post(context, "https://soft.appcenter.example/api/v2/user_info.php", requestParams, new QQLJsonHttpResponseHandler<UserResponse>(UserResponse.class) {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseString, UserResponse response) {
                        // Network or parse failures show a toast and leave the header as it was.
                        ToastUtil.showMessage(context, "自动登入失败");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString, UserResponse userResponse) {
                        // A null response stores nothing, but the header is still redrawn below.
                        if (userResponse != null) {
                            ToastUtil.showMessage(context, userResponse.msg);
                            BradevikApplication.getInstance().setLoginUser(userResponse.loginUser);
                            // The offers manager is given an id derived from the restored user.
                            OffersManager.getInstance(context).setCustomUserId(UserUtil.getYoumiAdUserId(userResponse.loginUser));
                        }

                        // The response's user may itself be null, so success is only reported when
                        // the application now holds a user.
                        User loginUser = BradevikApplication.getInstance().getLoginUser();
                        if (loginUser != null) {
                            ToastUtil.showMessage(context, "自动登入成功");
                        }

                        changeHeaderState();
                    }
                });
            }
        }
    }

}
