/*
 * Checks login and registration input, and exchanges user data with the game-center server through
 * HttpUtil's shared async client. Credentials come from the application's logged-in user or, when
 * none is set, from the private "user" preferences. Coin-award requests are signed with an MD5 of
 * user id, device id, session and coin amount. A successful reply replaces the application's
 * logged-in user, and the offers SDK's custom user id is set to a prefixed form of the user id.
 */
package com.bradevik.gamecenter.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.RequestParams;
import com.bradevik.gamecenter.BradevikApplication;
import com.bradevik.gamecenter.helper.DebugHelper;
import com.bradevik.gamecenter.helper.PhoneHelper;
import com.bradevik.gamecenter.helper.QQLJsonHttpResponseHandler;
import com.bradevik.gamecenter.vo.user.User;
import com.bradevik.gamecenter.vo.user.UserResponse;

import net.youmi.android.offers.EarnPointsOrderList;
import net.youmi.android.offers.OffersManager;

import org.apache.http.Header;

public class UserUtil {

    /**
     * Sent as the appfrom field of every coin-award request.
     */
    public static final String TYPE_YOUMI = "2";

    /**
     * Checks the username first, then the password; only the first rule that fails shows a toast.
     * Lengths come from StringUtil.getCharsLength and both bounds are inclusive: 3 to 50 for the
     * username, 6 to 20 for the password.
     */
    public static boolean validUserLoginParams(String username, String password) {
        boolean valid = false;
        if (StringUtil.isEmpty(username) || StringUtil.getCharsLength(username.toCharArray()) < 3
                || StringUtil.getCharsLength(username.toCharArray()) > 50) {
            ToastUtil.showMessage(BradevikApplication.getInstance(), "请输入用户名在3到50范围内");
        } else if (StringUtil.isEmpty(password) || StringUtil.getCharsLength(password.toCharArray()) < 6
                || StringUtil.getCharsLength(password.toCharArray()) > 20) {
            ToastUtil.showMessage(BradevikApplication.getInstance(), "请输入密码在6到20范围之内");
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * An invalid login pair has already shown its own toast, so the empty branch only keeps valid
     * false; the phone must then be exactly 11 long by the same length count.
     */
    public static boolean validUserRegistParams(String username, String password, String telephone) {
        boolean valid = false;
        if (!validUserLoginParams(username, password)) {

        } else if (StringUtil.isEmpty(telephone) || StringUtil.getCharsLength(telephone.toCharArray()) != 11) {
            ToastUtil.showMessage(BradevikApplication.getInstance(), "请输入11位有效的手机号");
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * 根据本系统的用户名得到有米的用户名
     * 
     * @param loginUser
     * @return
     */
    public static String getYoumiAdUserId(User loginUser) {
        // Example: user id 42 becomes qqlyoumi_42, and a null user gives an empty string;
        // addEarnYoumiCoin builds the same prefix inline when nobody is logged in.
        if (loginUser == null) {
            return "";
        } else {
            return "qqlyoumi_" + loginUser.userId;
        }
    }

    /**
     * 领取有米积分到用户
     * 
     * @param context
     * @param list
     */
    public static void addEarnYoumiCoin(final Context context, EarnPointsOrderList list) {
        // With no logged-in user, the stored id and session are used instead, defaulting to 0 and
        // empty, and the offers SDK's custom user id is set from that stored id.
        final long userid ;
        final String session;
        if (BradevikApplication.getInstance().getLoginUser() == null) {
            SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
            userid = sp.getLong("userid", 0);
            session = sp.getString("session", "");
            OffersManager oManager = OffersManager.getInstance(context);
            oManager.setCustomUserId("qqlyoumi_" + userid);

        } else {
            userid = BradevikApplication.getInstance().getLoginUser().userId;
            session = BradevikApplication.getInstance().getLoginUser().session;
        }
        // 每个订单各领一次
        for (int i = 0; i < list.size(); i++) {
            DebugHelper.log("jifen", "用户：" + list.get(i).getCustomUserID() + "  获取积分： " + list.get(i).getPoints());
            // Each order becomes its own POST; the order's custom user id is forwarded as is,
            // while userid and the signature use the locally resolved id.
            RequestParams requestParams = new RequestParams("userid", userid);
            requestParams.add("session", session);
            requestParams.add("device", PhoneHelper.getDeviceId(context));
            requestParams.add("appfrom", TYPE_YOUMI);
            requestParams.add("coin", String.valueOf(list.get(i).getPoints()));
            requestParams.add("order", String.valueOf(list.get(i).getOrderID()));
            requestParams.add("status", String.valueOf(list.get(i).getStatus()));
            requestParams.add("custom_userid", String.valueOf(list.get(i).getCustomUserID()));
            // The signature covers only userid, device, session and coin, so order, status and
            // custom_userid are not part of it.
            requestParams.add(
                    "sig",
                    getSignParams(String.valueOf(userid), PhoneHelper.getDeviceId(context), session, String.valueOf(list
                            .get(i).getPoints())));
            HttpUtil.mAsyncHttpClient.post(context, "https://api.gamecenter.example/api/v2/coin_add.php", requestParams,
                    new QQLJsonHttpResponseHandler<UserResponse>(UserResponse.class) {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable e, String responseString,
                                UserResponse errorResponse) {
                            DebugHelper.log("jifen", "处理积分失败2");
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString,
                                UserResponse userResponse) {
                            // The login user is checked again when the reply arrives, so an award
                            // accepted by the server while nobody is logged in locally is logged
                            // as a failure and the returned user is not stored.
                            if (BradevikApplication.getInstance().getLoginUser() == null || userResponse == null
                                    || userResponse.result != 1) {
                                DebugHelper.log("jifen", "处理积分失败1");
                            } else {
                                DebugHelper.log("jifen", "处理积分成功");
                                BradevikApplication.getInstance().setLoginUser(userResponse.loginUser);
                            }
                        }
                    });
        }
    }

    /**
     * 领取有米积分到用户（测试用）
     * 
     * @param context
     */
    public static void addEarnYoumiCoinTest(final Context context) {

        // Reads the logged-in user directly, so this must only run while one is set; coin, order
        // and status are fixed values.
        RequestParams requestParams = new RequestParams("userid", BradevikApplication.getInstance().getLoginUser().userId);
        requestParams.add("session", BradevikApplication.getInstance().getLoginUser().session);
        requestParams.add("device", PhoneHelper.getDeviceId(context));
        requestParams.add("appfrom", TYPE_YOUMI);
        requestParams.add("coin", String.valueOf(110));
        requestParams.add("order", String.valueOf(123));
        requestParams.add("status", String.valueOf(1));
        requestParams.add("custom_userid",
                getYoumiAdUserId(BradevikApplication.getInstance().getLoginUser()));
        requestParams.add(
                "sig",
                getSignParams(String.valueOf(BradevikApplication.getInstance().getLoginUser().userId),
                        PhoneHelper.getDeviceId(context), BradevikApplication.getInstance().getLoginUser().session,
                        String.valueOf(110)));
        HttpUtil.mAsyncHttpClient.post(context, "https://api.gamecenter.example/api/v2/coin_add.php", requestParams,
                new QQLJsonHttpResponseHandler<UserResponse>(UserResponse.class) {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, String responseString,
                            UserResponse errorResponse) {
                        DebugHelper.log("jifen", "处理积分失败2");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString,
                            UserResponse userResponse) {
                        if (BradevikApplication.getInstance().getLoginUser() == null || userResponse == null
                                || userResponse.result != 1) {
                            DebugHelper.log("jifen", "处理积分失败1");
                        } else {
                            DebugHelper.log("jifen", "处理积分成功");
                            BradevikApplication.getInstance().setLoginUser(userResponse.loginUser);
                        }
                    }
                });
    }

    /**
     * userid||devices||session||coin
     * 
     * @param userid
     * @param devices
     * @param session
     * @param coin
     * @return
     */
    private static String getSignParams(String userid, String devices, String session, String coin) {

        // Example: userid 7, device d, session s and coin 110 hash the string 7||d||s||110;
        // changing the order or the separator changes every signature.
        return MD5Util.md5(userid + "||" + devices + "||" + session + "||" + coin);
    }

    /**
     * Does nothing unless a non-zero user id was stored. The request is asynchronous, so the login
     * user is set later from the callback, not when this method returns.
     */
    public static void loaduser(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        long userid = sp.getLong("userid", 0);
        String session = sp.getString("session", "");
        if (userid != 0) {
            RequestParams requestParams = new RequestParams("userid", userid);
            requestParams.add("session", session);
            requestParams.add("device", PhoneHelper.getDeviceId(context));

            HttpUtil.mAsyncHttpClient.post(context, "https://api.gamecenter.example/api/v2/user_info.php", requestParams,
                    new QQLJsonHttpResponseHandler<UserResponse>(UserResponse.class) {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable e, String responseString,
                                UserResponse errorResponse) {
                            ToastUtil.showMessage(context, "自动登入失败");
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString,
                                UserResponse userResponse) {

                            if (userResponse != null) {
                                // The server's msg is shown for every non-null reply, even when
                                // result is not positive, before any success toast.
                                ToastUtil.showMessage(context, userResponse.msg);
                            }

                            // Only a positive result counts as a login; the offers SDK id is then
                            // rebuilt from the returned user.
                            if (userResponse != null && userResponse.result > 0) {
                                BradevikApplication.getInstance().setLoginUser(userResponse.loginUser);

                                OffersManager oManager = OffersManager.getInstance(context);
                                oManager.setCustomUserId(UserUtil.getYoumiAdUserId(userResponse.loginUser));
                                ToastUtil.showMessage(context, "自动登入成功");
                            }
                        }
                    });
        }
    }
}
