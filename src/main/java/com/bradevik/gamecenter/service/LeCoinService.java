/*
 * Runs a started service that watches which app is in front and, for games registered with a
 * LeCoinRuler, asks a server to grant coins once the ruler's isShouldReturnLeCoin says a reward is
 * due. Rulers arrive through FLAG_MORNITOR_GAME start intents into mLeCoinMonitors. A watcher
 * thread checks the top task every 1500 ms, updates the matching ruler and posts a what==1 message
 * to the main-thread handler when a reward is due. The handler calls addLeCoin, which signs and
 * posts the request; failures repost the message, and the handler saves the coin to the local
 * database after repeated attempts. Screen actions, a repeating 5-second alarm and two
 * upgrade-notification actions all pass through handleCommand.
 */
package com.bradevik.gamecenter.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.widget.RemoteViews;

import com.loopj.android.http.RequestParams;
import com.bradevik.gamecenter.BradevikApplication;
import com.bradevik.gamecenter.R;
import com.bradevik.gamecenter.activity.CoinZoneActivity;
import com.bradevik.gamecenter.activity.UserLoginActivity;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.DebugHelper;
import com.bradevik.gamecenter.helper.LeCoinServiceHelper;
import com.bradevik.gamecenter.helper.PhoneHelper;
import com.bradevik.gamecenter.helper.QQLJsonHttpResponseHandler;
import com.bradevik.gamecenter.receiver.ScreenSwitchReceiver;
import com.bradevik.gamecenter.sqlite.LeCoinDBUtil;
import com.bradevik.gamecenter.util.AppUtil;
import com.bradevik.gamecenter.util.FormatUtils;
import com.bradevik.gamecenter.util.HttpUtil;
import com.bradevik.gamecenter.util.StringUtil;
import com.bradevik.gamecenter.util.ToastUtil;
import com.bradevik.gamecenter.vo.LeCoinRuler;
import com.bradevik.gamecenter.vo.NewVersionVO;
import com.bradevik.gamecenter.vo.lecoin.LeCoin;
import com.bradevik.gamecenter.vo.user.User;
import com.bradevik.gamecenter.vo.user.UserResponse;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.Header;

public class LeCoinService extends Service {
    final String TAG = "LeCoinService";

    /**
     * Both the pause between foreground scans and the amount added to a ruler's continueTime on
     * each scan that isn't yet due, so continueTime grows in 1500 ms steps while the game stays in
     * front.
     */
    private static final int SCAN_TIME_INTERVAL = 1500;
    /**
     * The first alarm fires 5000 ms after init, then one fires every 5000 ms.
     */
    private static final int ALARM_TIME_INTERVAL = 5000;

    /**
     * Start action carrying a LeCoinRuler under the extra key lecoin_ruler; it registers the ruler
     * and starts the watcher.
     */
    public static final String FLAG_MORNITOR_GAME = "FLAG_MORNITOR_GAME";
    public static final String FLAG_REPEAT = "FLAG_REPEAT";

    /**
     * Compared ignoring case in handleCommand: SCREEN_ON starts the watcher, while SCREEN_OFF only
     * clears mIsRunning, so the thread still finishes its current sleep and one scan before
     * exiting.
     */
    public static final String SCREEN_OFF = "SCREEN_OFF";
    public static final String SCREEN_ON = "SCREEN_ON";

    /**
     * UPDATE expects a NewVersionVO under the extra new_version; CANCEL reads no extras.
     */
    public static final String FLAG_UPGRADE_CLIENT_UPDATE = "FLAG_UPGRADE_CLIENT_UPDATE";
    public static final String FLAG_UPGRADE_CLIENT_CANCEL = "FLAG_UPGRADE_CLIENT_CANCEL";

    private ActivityManager mActivityManager;
    AlarmManager mAlarmManager;

    // Added to on the main thread while the watcher thread reads and removes.
    final List<LeCoinRuler> mLeCoinMonitors = new CopyOnWriteArrayList<LeCoinRuler>();

    /**
     * Set when addLeCoin commits to a request and cleared on every way out of it, whether through
     * a callback, an exception, no matching coin or no login; while it is true, the handler
     * ignores what==1 messages.
     */
    private boolean isLoadingData;
    /**
     * The coin most recently looked up by addLeCoin; when the handler gives up, it saves this
     * object, not one looked up from msg.obj.
     */
    private LeCoin leCoin;
    public int count = 0;
    private ScreenSwitchReceiver mScreenSwitchReceiver;
    /**
     * Bound to the main looper, so the count check and each call to addLeCoin run on the main
     * thread even though the watcher thread posts the messages.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        public void dispatchMessage(Message msg) {
            // count counts the what==1 messages that come while no request is pending, from scans
            // and from failed requests alike, across all packages; an answered claim resets it.
            // Messages 1 and 2 start a request; message 3 resets count and saves leCoin to the
            // database instead, when there is one to save.
            if (msg.what == 1 && !isLoadingData) {
                count++;
                if (count < 3) {
                    Log.i(TAG, "开始请求增加乐币。");
                    addLeCoin((String) msg.obj);

                } else {
                    count = 0;
                    Log.i(TAG, "三次请求增加乐币失败,保存数据库");
                    if (leCoin != null) {
                        leCoin.date = FormatUtils.date2String();
                        LeCoinDBUtil.getInstance(LeCoinService.this).saveCoinOneTimeEveryday(leCoin);
                    }
                }
            }
            super.dispatchMessage(msg);
        }

    };

    public LeCoinService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugHelper.log(TAG, "onCreate le coin service ");
        init();
    }

    private void init() {
        DebugHelper.log(TAG, "init ");
        // Both managers must be set before repeatSelf schedules the alarm and before any watcher
        // scan calls mActivityManager.
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Screen on and off broadcasts reach only receivers registered at runtime, so this
        // receiver lives with the service and is unregistered in onDestroy.
        registerScreenSwitchReceiver();
        repeatSelf();
    }

    private void registerScreenSwitchReceiver() {
        mScreenSwitchReceiver = new ScreenSwitchReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mScreenSwitchReceiver, intentFilter);
    }

    private void repeatSelf() {
        Intent intent = new Intent(LeCoinService.this, LeCoinService.class);
        intent.setAction(FLAG_REPEAT);
        // Request code 100 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so a
        // later init replaces the earlier repeating alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 100, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Each firing starts this service with FLAG_REPEAT, which recreates it if it was
        // destroyed; handleCommand itself takes no branch for that action.
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_TIME_INTERVAL, ALARM_TIME_INTERVAL, pendingIntent);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        handleCommand(intent);
        DebugHelper.log(TAG, "onStart:  ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        DebugHelper.log(TAG, "onStartCommand:  ");
        // START_STICKY asks the system to recreate the service after it is killed; on that restart
        // the intent can be null, which handleCommand skips.
        return START_STICKY;
    }

    private void handleCommand(Intent intent) {
        if (intent != null) {
            String actionString = intent.getAction();
            if (!StringUtil.isEmpty(actionString)) {
                DebugHelper.log(TAG, "actionString:  " + actionString);
            } else {
                DebugHelper.log(TAG, "actionString is empty, need start pocessWatch");
            }

            // A missing or empty action counts as SCREEN_ON; startProcessWatch still returns at
            // once when no ruler is registered or a watcher is already running.
            if (StringUtil.isEmpty(actionString) || SCREEN_ON.equalsIgnoreCase(actionString)) {
                DebugHelper.log(TAG, "SCREEN_ON need start handleCommand");
                startProcessWatch();
            } else if (SCREEN_OFF.equalsIgnoreCase(actionString)) {
                DebugHelper.log(TAG, "SCREEN_OFF need stop handleCommand");
                mIsRunning = false;
            } else if (FLAG_MORNITOR_GAME.equalsIgnoreCase(actionString)) {
                DebugHelper.log(TAG, "FLAG_MORNITOR_GAME");
                addToMonitor(intent);

                // The watcher reads mLeCoinMonitors live, so a ruler added while it runs is seen
                // on the next scan.
                startProcessWatch();
            } else if (FLAG_UPGRADE_CLIENT_UPDATE.equalsIgnoreCase(actionString)) {
                // A null extra skips the call, and a failed cast is caught and dropped without
                // logging.
                try {
                    NewVersionVO newVersion = (NewVersionVO) intent.getSerializableExtra("new_version");
                    if (newVersion != null) {
                        DownloadMgr.addUpgradeNotificaction(newVersion);
                    }
                } catch (Exception e) {
                }
            } else if (FLAG_UPGRADE_CLIENT_CANCEL.equalsIgnoreCase(actionString)) {
                DownloadMgr.cancelUpgradeNotifycation();
            }
        }
    }

    private void addToMonitor(Intent intent) {
        if (intent.getSerializableExtra("lecoin_ruler") != null) {

            try {
                LeCoinRuler ruler = (LeCoinRuler) intent.getSerializableExtra("lecoin_ruler");
                // A second ruler for a package already present, matched ignoring case, is dropped,
                // so the first one stays until removeMonitor takes it out.
                boolean exists = isExists(ruler);
                if (!exists)
                    mLeCoinMonitors.add(ruler);
            } catch (Exception e) {
                DebugHelper.log(e.getLocalizedMessage());
            }

        }
    }

    /**
     * Matches ignoring case. isExists keeps names unique, so at most one ruler is removed.
     */
    private void removeMonitor(String packageName) {
        if (!StringUtil.isEmpty(packageName)) {
            try {
                LeCoinRuler delRuler = null;
                // The loop runs to the end without breaking; because CopyOnWriteArrayList iterates
                // over a snapshot, removing here doesn't disturb a scan iterating at the same
                // time.
                for (LeCoinRuler leCoinRuler : mLeCoinMonitors) {
                    if (leCoinRuler.packageName.equalsIgnoreCase(packageName)) {
                        delRuler = leCoinRuler;
                    }
                }
                if (delRuler != null) {
                    mLeCoinMonitors.remove(delRuler);
                }
            } catch (Exception e) {
                DebugHelper.log(e.getLocalizedMessage());
            }

        }
    }

    private boolean isExists(LeCoinRuler currRuler) {
        boolean isExists = false;
        for (LeCoinRuler leCoinRuler : mLeCoinMonitors) {
            if (leCoinRuler.packageName.equalsIgnoreCase(currRuler.packageName)) {
                isExists = true;
                break;
            }
        }
        return isExists;
    }

    /**
     * Set only inside the synchronized block of startProcessWatch, so two overlapping calls cannot
     * both start a thread.
     */
    private boolean mIsRunning;
    /**
     * Volatile because each watcher compares it with its own thread on every pass. Example:
     * SCREEN_OFF then SCREEN_ON within 1500 ms sets the flag true again, but this field now names
     * the new thread, so the old one exits instead of both scanning.
     */
    private volatile Thread mProcessWatcher;

    protected void startProcessWatch() {
        synchronized (this) {
            // With no ruler there is nothing to watch; a later FLAG_MORNITOR_GAME call starts the
            // watcher once it has added one.
            if (mLeCoinMonitors.isEmpty()) {
                DebugHelper.log(TAG, "not le coin game to monitor");
                return;
            }
            if (mIsRunning) {
                DebugHelper.log(TAG, "startProcessWatching,need not start again");
                return;
            } else {
                mIsRunning = true;
                DebugHelper.log(TAG, "startProcessWatch");
            }
        }

        // The thread is built outside the lock; mIsRunning, already true, keeps other callers from
        // starting another one in the meantime.
        mProcessWatcher = new Thread(new Runnable() {
            @Override
            public void run() {
                // Lower nice values mean higher priority; -10 ranks above the default of 0.
                Process.setThreadPriority(-10);
                try {
                    while (mIsRunning && mProcessWatcher == Thread.currentThread()) {
                        // Sleeps first, so the first scan comes 1500 ms after start. The loop ends
                        // once SCREEN_OFF, onDestroy or a missing login clears mIsRunning, or a
                        // newer watcher has taken over.
                        Thread.sleep(SCAN_TIME_INTERVAL);
                        scanProcess();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugHelper.log(TAG, "startProcessWatch error: " + e.getLocalizedMessage());
                }
            }
        });

        mProcessWatcher.start();
    }

    private void scanProcess() {
        // Returns at most one entry, the task in front, so the loop runs at most once and each
        // break simply ends this scan.
        List<RunningTaskInfo> launchingTasks = mActivityManager.getRunningTasks(1);

        if (launchingTasks != null && launchingTasks.size() > 0) {
            for (RunningTaskInfo task : launchingTasks) {
                if (task.numRunning < 1)
                    break;//前台任务没有正在运行的activity

                String packageName = task.topActivity.getPackageName();
                // Exact, case-sensitive match, unlike isExists and removeMonitor.
                LeCoinRuler ruler = getLeCoinRulerByPackageName(packageName);
                if (ruler == null)
                    break;
                DebugHelper.log(TAG, "leCoinRuler.continueTime: "
                        + ruler.continueTime);
                // A zero startTime means the game is seen in front for the first time;
                // setFirstTime starts its timing and nothing else happens on this scan.
                if (ruler.startTime == 0) {
                    ruler.setFirstTime();
                } else if (ruler.isOverdue()) {
                    removeMonitor(packageName);
                } else if (ruler.isShouldReturnLeCoin()) {
                    DebugHelper.log(TAG, "scan now,first activity: " + packageName);
                    Message obtainMessage = mHandler.obtainMessage(1);
                    obtainMessage.obj = packageName;
                    mHandler.sendMessage(obtainMessage);
                } else {
                    // Example: after 40 scans that are not yet due, continueTime has grown by 40 ×
                    // 1500 = 60000 ms.
                    ruler.increaseContinueTime(SCAN_TIME_INTERVAL);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The watcher is not interrupted; it sees the cleared flag after its current sleep and
        // scan.
        mIsRunning = false;

        if (mScreenSwitchReceiver != null)
            unregisterReceiver(mScreenSwitchReceiver);
        mScreenSwitchReceiver = null;
        mAlarmManager = null;
        mActivityManager = null;
    }

    private void addLeCoin(final String packageName) {
        DebugHelper.log(TAG, "准备 添加积分请求 packagename " + packageName);
        if (isLoadingData) {
            DebugHelper.log(TAG, "已经正在添加积分请求 packagename " + packageName);
            return;
        }
        // Set before any early return, so a later message can't start a second request in
        // parallel.
        isLoadingData = true;
        leCoin = LeCoinServiceHelper.getLeCoinByPackageName(packageName);
        if (leCoin == null) {
            isLoadingData = false;
            DebugHelper.log(TAG, "没有找到对应的 乐币游戏应用");
            return;
        }

        // With no user in memory, the session and user id stored in the user preferences are
        // restored; a null session or a zero id counts as not logged in.
        if (BradevikApplication.getInstance().getLoginUser() == null) {
            SharedPreferences preference = getSharedPreferences("user", Context.MODE_PRIVATE);
            User u = new User();
            u.session = preference.getString("session", null);
            u.userId = preference.getLong("userid", 0);
            if (u.session == null || u.userId == 0) {
                addNotificaction(
                        "您好，你还未登录星游。",
                        UserLoginActivity.class);
                isLoadingData = false;
                DebugHelper.log(TAG, "当前登录状态无效，记录本次操作，下次重试");
                // Also stops the watcher, so scanning resumes only when another start command
                // reaches startProcessWatch, such as SCREEN_ON or a new ruler.
                mIsRunning = false;
                return;
            }
            BradevikApplication.getInstance().setLoginUser(u);
        }

        RequestParams params = new RequestParams();
        params.add("device", PhoneHelper.getDeviceId(this));
        params.add("ver", AppUtil.getVersionName(this));
        params.add("session", BradevikApplication.getInstance().getLoginUser().session);
        params.add("userid", String.valueOf(BradevikApplication.getInstance().getLoginUser().userId));
        params.add("id", String.valueOf(leCoin.id));
        params.add("classid", String.valueOf(leCoin.classid));
        params.add("packagename", String.valueOf(leCoin.packageName));
        params.add("tbname", leCoin.tbname);
        params.add("cointype", String.valueOf(leCoin.cointype));

        // The signature is built from the coin and the logged-in user, stored on leCoin, and sent
        // as sig.
        leCoin.sign = LeCoinServiceHelper.getLeCoinSig(leCoin, BradevikApplication.getInstance().getLoginUser(), this);
        params.add("sig", leCoin.sign);
        try {
            // The post is asynchronous: this method returns at once and the outcome arrives in one
            // of the callbacks below.
            HttpUtil.mAsyncHttpClient.post(this, "https://api.example/api/v2/ownCoinAdd.php", params, new QQLJsonHttpResponseHandler<UserResponse>(UserResponse.class) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString, UserResponse userResponse) {
                    // Only result 1 replaces the logged-in user with the returned one and posts
                    // the notification; any other parsed response still shows its msg as a toast.
                    if (userResponse != null
                            && userResponse.result == 1) {
                        DebugHelper.log(TAG, "------------请求添加积分成功--------- ");
                        BradevikApplication.getInstance().setLoginUser(
                                userResponse.loginUser);
                        //提示添加乐币积分成功
                        addNotificaction(
                                userResponse.msg + "",
                                CoinZoneActivity.class);
                    }
                    if (userResponse != null) {
                        ToastUtil.showMessage(LeCoinService.this, userResponse.msg + "");
                    }
                    // Any answered response, success or not, resets count and removes the ruler,
                    // so this package gets no further request until it is registered again.
                    isLoadingData = false;
                    count = 0;
                    removeMonitor(packageName);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable arg2, String responseString, UserResponse errorResponse) {
                    // Clearing the flag lets the handler accept the retry. Trace: scan message,
                    // count 1, request fails; retry, count 2, fails again; retry, count 3, coin
                    // saved and count back to 0. The ruler stays, so the next due scan starts over
                    // at 1.
                    isLoadingData = false;
                    DebugHelper.log(TAG, "------------请求添加积分失败------------");
                    // 重新请求，连续失败三次后保存到数据库
                    Message obtainMessage = mHandler.obtainMessage(1);
                    obtainMessage.obj = packageName;
                    mHandler.sendMessage(obtainMessage);

                }

            });
        } catch (Exception e) {
            // A send that throws clears the flag but posts no retry; the next due scan's message
            // starts again.
            isLoadingData = false;
            DebugHelper.log(TAG, "------------请求添加积分失败发生异常： " + e.getLocalizedMessage() + "------------");
        }

    }

    /**
     * Used for both the success message and the login prompt, so both show the same fixed ticker
     * text with the given content in the custom layout.
     */
    public <T> void addNotificaction(String content, Class<T> activity) {
        Intent toIntent = new Intent();
        toIntent.setClass(this, activity);
        // Tapping opens the given activity; the intent carries no extras.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, toIntent, 0);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notification.when = 0;
        // FLAG_AUTO_CANCEL removes the notification once it is tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.icon = R.drawable.ic_launcher;
        notification.tickerText = "添加乐币成功";
        notification.audioStreamType = Notification.STREAM_DEFAULT;

        RemoteViews contentView = new RemoteViews(AppUtil.getPackageName(this),
                R.layout.notification_lecoin);
        contentView.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
        contentView.setTextViewText(R.id.title, "星游温馨提醒");
        contentView.setTextViewText(R.id.content, content);

        notification.contentView = contentView;
        notification.contentIntent = contentIntent;
        // A random id makes each call add a new notification rather than replace the last; two
        // calls can still collide by chance.
        nm.notify(new Random().nextInt(Integer.MAX_VALUE),
                notification);

    }

    /**
     * Returns the first ruler whose packageName equals the argument; null or empty input gives
     * null without looking at the list.
     */
    public LeCoinRuler getLeCoinRulerByPackageName(String packageName) {
        if (!StringUtil.isEmpty(packageName)) {
            for (LeCoinRuler leCoinRuler : mLeCoinMonitors) {
                if (leCoinRuler.packageName.equals(packageName)) {
                    return leCoinRuler;
                }
            }
        }
        return null;
    }

}
