/*
 * Shows a web page inside the app and lets that page's scripts call back into the app. onCreate
 * sets up the WebView and loads the "data" extra; when the "user" extra is "1" it first appends
 * the user's id, session, device id and version code as query parameters. Links on the same host
 * as that URL stay in the view; other hosts go to an external activity. Scripts reach
 * JavaScriptInterface as "webaction" to handle accounts, sharing, the clipboard and app downloads,
 * exchanging app records as JSON. File-chooser callbacks wait in mUploadMessage until
 * onActivityResult completes them.
 */
package com.bradevik.gamecenter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.bradevik.gamecenter.activity.BaseFragmentActivity;
import com.bradevik.gamecenter.activity.CoinZoneActivity;
import com.bradevik.gamecenter.activity.UserLoginActivity;
import com.bradevik.gamecenter.activity.UserRegistActivity;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.AppHelper;
import com.bradevik.gamecenter.helper.DebugHelper;
import com.bradevik.gamecenter.helper.LeCoinServiceHelper;
import com.bradevik.gamecenter.helper.PhoneHelper;
import com.bradevik.gamecenter.sqlite.ApkDownSQLite;
import com.bradevik.gamecenter.util.AppUtil;
import com.bradevik.gamecenter.util.IntentUtil;
import com.bradevik.gamecenter.util.StringUtil;
import com.bradevik.gamecenter.util.ToastUtil;
import com.bradevik.gamecenter.vo.AppProgressStatus;
import com.bradevik.gamecenter.vo.QqlAppVO;
import com.bradevik.gamecenter.vo.user.User;

/**
 * 内置浏览器
 */
public class WebFragmentActivity extends BaseFragmentActivity implements PullToRefreshBase.OnRefreshListener<WebView> {
    public static final String WEB_DETAIL_URL = "web_detail_url";
    private ProgressBar loadingProgress;
    public LinearLayout failLayout;
    public TextView noWeb;
    public TextView refresh;
    public PullToRefreshWebView refreshWebView;
    public WebView webView;
    /**
     * Upload callback from the page's file input; set by openFileChooser and cleared by
     * onActivityResult once a result is delivered, so null means no chooser is pending.
     */
    private ValueCallback<Uri> mUploadMessage;
    ProgressDialog progressDialog = null;
    /**
     * Request code that onActivityResult matches to send a picked file back to mUploadMessage.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // getExtras() is used without a null check, so the intent that starts this activity must
        // carry an extras bundle.
        String mtitle = getIntent().getExtras().getString("title");
        String url = getIntent().getExtras().getString("url");
        // Defaults to "0"; only the exact value "1" makes onCreate append the user's credentials
        // to the loaded URL.
        String muser = "0";
        if (getIntent().getExtras().getString("user") != null)
            muser = getIntent().getExtras().getString("user");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.bar_icon);
        // Concatenating with "" turns a missing title into the text "null" instead of throwing.
        actionBar.setTitle("" + mtitle);
        actionBar.setDisplayHomeAsUpEnabled(true);

        loadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);
        webView = (WebView) findViewById(R.id.webView);
        noWeb = (TextView) findViewById(R.id.noWeb);
        failLayout = (LinearLayout) findViewById(R.id.failLayout);
        refresh = (TextView) findViewById(R.id.refresh);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Page scripts reach the JavaScriptInterface methods below through the global name
        // "webaction".
        webView.addJavascriptInterface(new JavaScriptInterface(), "webaction");

        webView.setDownloadListener(new MyWebViewDownLoadListener());

        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 启用DatabaseStorage API
        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);
        // getDir creates these private directories if needed and returns their paths for the
        // WebView's database and app cache.
        String dbPath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        settings.setDatabasePath(dbPath);
        // 启用AppCache的使用
        settings.setAppCacheEnabled(true);
        String appCacheDir = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        settings.setAppCachePath(appCacheDir);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                Log.i("loadingProgress", "ok");
                // Progress runs from 0 to 100, so the bar is hidden only when loading completes.
                if (progress == 100) {
                    loadingProgress.setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The bar shows on each navigation start and hides on finish or error, so it
                // tracks the current page.
                loadingProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingProgress.setVisibility(View.GONE);
                webView.getContentHeight();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 重载，在js回传时，location.href也将触发shouldOverrideUrlLoading事件
                // 在这里拦截处理来自js中对location.href请求的处理，并返回true来终止处理网页的跳转功能
                // 只有打开的页面所在网站留在这里（可调用webaction），其他网站交给外部浏览器
                String host = Uri.parse(url).getHost();
                if (host != null && host.equalsIgnoreCase(Uri.parse(getIntent().getExtras().getString("data")).getHost())) {
                    view.loadUrl(url);
                } else {
                    // If no activity handles the URL, the exception is logged and the current page
                    // stays shown.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        DebugHelper.log(e.getLocalizedMessage());
                    }
                }
                // Returning true in both branches tells the WebView the navigation was handled
                // here, so it does not load the URL itself.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                loadingProgress.setVisibility(View.GONE);
                // An error hides the web view and shows the fail layout; the refresh button below
                // undoes this.
                webView.setVisibility(View.GONE);
                failLayout.setVisibility(View.VISIBLE);
            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Reloads first, then restores the views that onReceivedError hid.
                webView.reload();
                failLayout.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
            }
        });
        WebChromeClient wvcc = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                actionBar.setTitle(title);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                // A second request before a result arrives replaces the stored callback.
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "完成操作需要使用"), FILECHOOSER_RESULTCODE);
            }

            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "完成操作需要使用"), FILECHOOSER_RESULTCODE);
            }

            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "完成操作需要使用"), FILECHOOSER_RESULTCODE);

            }
        };
        webView.setWebChromeClient(wvcc);
        if (muser.equals("1")) {
            url = getIntent().getExtras().getString("data");
            if (url.indexOf("?") > 0) {
                url = url + "&userid=" + this.myUserId() + "&session=" + this.myUserSession() + "&device="
                        + PhoneHelper.getDeviceId(this) + "&ver=" + AppUtil.getVersionCode(this);
            } else {
                url = url + "?userid=" + this.myUserId() + "&session=" + this.myUserSession() + "&device="
                        + PhoneHelper.getDeviceId(this) + "&ver=" + AppUtil.getVersionCode(this);
            }
            loadUrl(url);
        } else {
            loadUrl(getIntent().getExtras().getString("data"));
        }
    }

    /**
     * 供网页js调用的接口
     */
    @SuppressLint("NewApi")
    final class JavaScriptInterface {
        /**
         * 刷新
         */
        public void reload() {
            webView.reload();
        }

        /**
         * 退出登录
         */
        public void loginout() {
            // The current user is read before the stored id and session are cleared so it can be
            // handed to setLoginout. The activity then closes.
            User loginUser = BradevikApplication.getInstance().getLoginUser();
            SharedPreferences sp = getSharedPreferences("user", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Writing userid 0 means getUserAndSave will not cache a user from preferences after
            // logout.
            editor.putLong("userid", 0);
            editor.putString("session", "");
            // commit writes the preferences synchronously before the logout continues.
            editor.commit();
            BradevikApplication.getInstance().setLoginout(loginUser);
            ToastUtil.showMessage(WebFragmentActivity.this, "注销用户成功");
            WebFragmentActivity.this.finish();
        }

        /**
         * 用户登录userlogin
         */
        public void userlogin() {
            // Starts the login screen from the web view's context. The register and coin-zone
            // calls below work the same way.
            IntentUtil.startActivity(webView.getContext(), UserLoginActivity.class);
        }

        /**
         * 用户注册userreg
         */
        public void userreg() {
            IntentUtil.startActivity(webView.getContext(), UserRegistActivity.class);
        }

        /**
         * 领币专区coinzone
         */
        public void coinzone() {
            IntentUtil.startActivity(webView.getContext(), CoinZoneActivity.class);
        }

        /**
         * 分享title应用文本，mtitle分享标题，msgText分享内容
         *
         * @param title   应用文本
         * @param mtitle  分享标题
         * @param msgText 分享内容
         */
        public void share(String title, String mtitle, String msgText) {
            // Sends plain text through a system chooser titled with title; mtitle becomes the
            // subject and msgText the body.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, mtitle);
            intent.putExtra(Intent.EXTRA_TEXT, msgText);
            startActivity(Intent.createChooser(intent, title));
        }

        /**
         * 判断包是否安装isInstall
         *
         * @param packname 包名
         * @return 包是否安装
         */
        public int isInstall(String packname) {
            // Returns 1 if the package manager knows the package and 0 if it throws
            // NameNotFoundException; an int is used so scripts get a plain number.
            PackageInfo packageInfo = null;
            try {
                packageInfo = webView.getContext().getPackageManager().getPackageInfo(packname, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (packageInfo == null) {
                return 0;
            } else {
                return 1;
            }

        }

        /**
         * 外部浏览器OpenBrowser
         *
         * @param url 地址
         */
        public void OpenBrowser(String url) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            // Picks the first installed browser from a fixed order; if none is found, the intent
            // stays implicit and the system chooses a handler.
            if (isInstall("com.android.browser") == 1) {// 判断系统是否安装此包
                intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            } else if (isInstall("com.sec.android.app.sbrowser") == 1) {
                intent.setClassName("com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser.SBrowserMainActivity");
            } else if (isInstall("com.android.chrome") == 1) {
                intent.setClassName("com.android.chrome", "com.android.chrome.Main");
            }
            startActivity(intent);
        }

        /**
         * 安卓版本
         *
         * @return 版本
         */
        public String getAndroidVersion() {
            return Build.VERSION.RELEASE;
        }

        /**
         * Returns the id boxed as Long. Like userSession, it falls back to the "user" preferences
         * when no user is cached.
         */
        public Long userId() {
            return myUserId();
        }

        /**
         * 用户session
         *
         * @return session
         */
        public String userSession() {
            return myUserSession();
        }

        /**
         * 用户device
         *
         * @return 用户device
         */
        public String userDevice() {
            return PhoneHelper.getDeviceId(webView.getContext());
        }

        /**
         * 用户Ver
         *
         * @return 用户ver
         */
        public int userVer() {
            return AppUtil.getVersionCode(webView.getContext());
        }

        /**
         * 显示 Toast 提示 Text
         *
         * @param string 提示文本
         */
        public void showTips(String string) {
            ToastUtil.showMessage(WebFragmentActivity.this, string);
        }

        /**
         * 复制内容到粘贴板、复制功能
         *
         * @param content 内容
         */
        public void copy(String content) {
            ClipboardManager cmb = (ClipboardManager) webView.getContext().getSystemService(
                    Context.CLIPBOARD_SERVICE);
            // Trims the text before copying it; a null argument would throw here.
            cmb.setText(content.trim());
            ToastUtil.showMessage(WebFragmentActivity.this, "复制成功！");

        }

        /**
         * 黏贴功能
         */
        public String paste() {
            ClipboardManager cmb = (ClipboardManager) webView.getContext().getSystemService(
                    Context.CLIPBOARD_SERVICE);
            // Returns an empty string when the clipboard holds no text, otherwise the trimmed
            // text.
            return cmb.getText() == null ? "" : cmb.getText().toString().trim();
        }

        /**
         * 下载应用下载应用
         *
         * @param appInfoJson app信息
         */
        public void downloadAppInfo(String appInfoJson) {
            // JSON that cannot be parsed gives null, so the call does nothing. Otherwise the
            // record is adjusted by fitForDownload and handed to DownloadMgr.
            QqlAppVO qqlAppVO = getQqlAppVOFromJson(appInfoJson);
            if (qqlAppVO != null) {
                fitForDownload(qqlAppVO);
                DownloadMgr.start(qqlAppVO);
            }
        }

        /**
         * 暂停
         */
        public void pauseDownloadAppInfo(String appInfoJson) {
            // Pausing only needs the package name from the parsed record.
            QqlAppVO curQqlAppVO = getQqlAppVOFromJson(appInfoJson);
            if (curQqlAppVO != null) {
                fitForDownload(curQqlAppVO);
                DownloadMgr.pause(curQqlAppVO.getPackageName());
            }
        }

        /**
         * 打开应用
         */
        public void openDownloadAppInfo(String appInfoJson) {
            QqlAppVO qqlAppVO = getQqlAppVOFromJson(appInfoJson);
            if (qqlAppVO != null) {
                try {
                    // A package with no launcher activity yields a null intent; startActivity then
                    // throws, the error is logged and the app is not added to the monitor.
                    Intent mainIntent = getPackageManager().getLaunchIntentForPackage(qqlAppVO.getPackageName());
                    startActivity(mainIntent);
                    /**萝卜币服务**/
                    LeCoinServiceHelper.addToMonitor(WebFragmentActivity.this, qqlAppVO);
                    /**萝卜币服务**/
                } catch (Exception e) {
                    DebugHelper.log(e.getLocalizedMessage());
                }
            }
        }

        /**
         * 继续
         */
        public void continueDownloadAppInfo(String appInfoJson) {
            // Resuming runs the same parse, adjust and start path as a new download.
            downloadAppInfo(appInfoJson);
        }

        /**
         * 取消
         */
        public void cancelDownloadAppInfo(String appInfoJson) {
            QqlAppVO curQqlAppVO = getQqlAppVOFromJson(appInfoJson);
            if (curQqlAppVO != null) {
                fitForDownload(curQqlAppVO);
                // Cancels by package name, the same way pause works.
                DownloadMgr.cancel(curQqlAppVO.getPackageName());
            }
        }

        /**
         * 安装
         */
        public void installAppInfo(String appInfoJson) {
            QqlAppVO qqlAppVO = getQqlAppVOFromJson(appInfoJson);
            if (qqlAppVO != null) {
                // Installs from DownloadMgr's cached record for the package, not from the page's
                // JSON; if nothing is cached, nothing happens.
                qqlAppVO = DownloadMgr.getQqlAppVOFromCacheByPackageName(qqlAppVO.getPackageName());
                if (qqlAppVO != null) {
                    AppHelper.installAppOrLpk(WebFragmentActivity.this, qqlAppVO);
                }
            }
        }

        /**
         * 卸载
         */
        public void unInstallAppInfo(String appInfoJson) {
            QqlAppVO qqlAppVO = getQqlAppVOFromJson(appInfoJson);
            if (qqlAppVO != null) {
                // As with install, only a cached record for the package can be uninstalled.
                qqlAppVO = DownloadMgr.getQqlAppVOFromCacheByPackageName(qqlAppVO.getPackageName());
                if (qqlAppVO != null) {
                    AppHelper.uninstallApp(WebFragmentActivity.this, qqlAppVO);
                }
            }
        }

        /**
         * 状态
         * 1=未下载 2=等待下载 3=下载中 4=下载完成，等待安装 5=暂停 6=已安装
         *
         * @param appInfoJson app信息，
         * @return 其中 appStatus 1=未下载 2=等待下载 3=下载中 4=下载完成，等待安装 5=暂停 6=已安装。；downloadedAppSize 已下载应用大小
         * totalAppSize 总共应用大小
         */
        public String queryAppInfoStatus(String appInfoJson) {
            // Fills the downloaded and total sizes from ApkDownSQLite, works out the status and
            // returns it as JSON. Returns null if the input does not parse or building the status
            // throws.
            AppProgressStatus appProgressStatus = null;
            String responseJson = null;
            QqlAppVO qqlAppVO = getQqlAppVOFromJson(appInfoJson);
            if (qqlAppVO != null) {
                qqlAppVO.setDownloadSize(ApkDownSQLite.getInstance(WebFragmentActivity.this).queryDone(
                        qqlAppVO.getPackageName()));
                qqlAppVO.setFileSize(ApkDownSQLite.getInstance(WebFragmentActivity.this).queryFileSize(
                        qqlAppVO.packageName));
                try {
                    appProgressStatus = getAppProgressStatus(qqlAppVO);
                    Gson gson = new Gson();
                    responseJson = gson.toJson(appProgressStatus);
                } catch (Exception e) {
                    DebugHelper.log(e.getLocalizedMessage());
                }
            }
            return responseJson;
        }

        /**
         * Returns null instead of throwing when Gson cannot parse the input.
         */
        private QqlAppVO getQqlAppVOFromJson(String appInfoJson) {
            QqlAppVO qqlAppVO = null;
            try {
                Gson gson = new Gson();
                qqlAppVO = gson.fromJson(appInfoJson, QqlAppVO.class);
            } catch (Exception e) {
                DebugHelper.log(e.getLocalizedMessage());
            }
            return qqlAppVO;
        }

        /**
         * Checks in a fixed order: installed, then completed, then downloading, then not
         * downloaded. For example, a package in both completedMap and downloadingMap reports
         * STATUS_DOWNLOADED.
         */
        private AppProgressStatus getAppProgressStatus(QqlAppVO qqlAppVO) {
            AppProgressStatus appProgressStatus = new AppProgressStatus();
            appProgressStatus.appStatus = qqlAppVO.getDownloadState();
            appProgressStatus.totalAppSize = qqlAppVO.getFileSize();
            appProgressStatus.downloadedAppSize = qqlAppVO.getDownloadSize();
            if (DownloadMgr.installedMap.containsKey(qqlAppVO.getPackageName())) {
                appProgressStatus.appStatus = AppProgressStatus.STATUS_INSTALLED;
            } else if (DownloadMgr.completedMap.containsKey(qqlAppVO.getPackageName())) {
                appProgressStatus.appStatus = AppProgressStatus.STATUS_DOWNLOADED;
            } else if (DownloadMgr.downloadingMap.containsKey(qqlAppVO.getPackageName())) {
                int downloadState = DownloadMgr.downloadingMap.get(qqlAppVO.getPackageName()).getDownloadState();
                DebugHelper.log("downloadState " + downloadState);
                // 下载队列中的状态转换为页面使用的状态值
                switch (downloadState) {
                    case DownloadMgr.DOWNLOAD_STATE_NULL:
                        appProgressStatus.appStatus = AppProgressStatus.STATUS_PAUSED;
                        break;
                    case DownloadMgr.DOWNLOAD_STATE_ING:
                        appProgressStatus.appStatus = AppProgressStatus.STATUS_DOWNLOADING;
                        break;
                    case DownloadMgr.DOWNLOAD_STATE_PENDING:
                        appProgressStatus.appStatus = AppProgressStatus.STATUS_WAITING;
                        break;
                }
            } else if (qqlAppVO.getDownloadUrl() != null && qqlAppVO.getDownloadUrl().length() >= 1) {
                appProgressStatus.appStatus = AppProgressStatus.STATUS_UNDOWNLOAD;
            } else {
                appProgressStatus.appStatus = AppProgressStatus.STATUS_UNDOWNLOAD;
            }
            return appProgressStatus;
        }

        /**
         * Moves the numeric size into the size string only when that string is empty. For example,
         * fileSize 1048576 with an empty string becomes fileSizeString "1048576" and fileSize 0. A
         * record whose string is already set is left unchanged.
         */
        public void fitForDownload(QqlAppVO qqlAppVO) {
            if (qqlAppVO != null && StringUtil.isEmpty(qqlAppVO.fileSizeString)) {
                qqlAppVO.setFileSizeString(String.valueOf(qqlAppVO.getFileSize()));
                qqlAppVO.setFileSize(0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only handles results for the file chooser while a callback is waiting. A cancelled pick
        // or missing data sends null, so the page is still answered, and the callback is cleared
        // afterwards.
        if ((requestCode == FILECHOOSER_RESULTCODE) && (mUploadMessage != null)) {
            Uri result = ((intent == null) || (resultCode != RESULT_OK)) ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history first; the default key handling runs only when
        // there is no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack())) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength) {
            // Passes the download URL to whatever external activity views it; the user agent,
            // disposition, MIME type and length are not used.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * Uses the cached login user when present, otherwise reads preferences. The result is null if
     * no session was ever stored.
     */
    private String myUserSession() {
        User loginUser = BradevikApplication.getInstance().getLoginUser();
        if (loginUser != null) {
            return loginUser.session;
        } else {
            loginUser = getUserAndSave();
            return loginUser.session;
        }
    }

    /**
     * Same fallback as myUserSession; returns 0 when preferences hold no user id.
     */
    private long myUserId() {
        User loginUser = BradevikApplication.getInstance().getLoginUser();
        if (loginUser != null) {
            return loginUser.userId;
        } else {
            loginUser = getUserAndSave();
            return loginUser.userId;
        }
    }

    /**
     * Builds a user from the "user" preferences, but caches it in the application only when the
     * session is non-null and the id is nonzero. Otherwise it returns an uncached user holding the
     * defaults (null session, id 0).
     */
    private User getUserAndSave() {
        SharedPreferences sp = this.getSharedPreferences("user", Context.MODE_PRIVATE);
        User user = new User();
        user.session = sp.getString("session", null);
        user.userId = sp.getLong("userid", 0);
        if (user.session != null && user.userId != 0) {
            BradevikApplication.getInstance().setLoginUser(user);
        }
        return user;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRefresh(final PullToRefreshBase<WebView> refreshView) {
        // Pull-to-refresh reloads the page and ends the refresh indicator after a fixed 4000 ms,
        // whether or not loading has finished.
        webView.reload();
        refreshView.postDelayed(new Runnable() {

            @Override
            public void run() {
                refreshView.onRefreshComplete();
            }
        }, 4000);
    }
}
