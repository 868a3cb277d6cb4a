package com.bradevik.gamecenter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.PrefHelper;
import com.bradevik.gamecenter.helper.QqlConstant;
import com.bradevik.gamecenter.sqlite.ApkDownSQLite;
import com.bradevik.gamecenter.sqlite.LeCoinDBUtil;
import com.bradevik.gamecenter.util.AppUtil;
import com.bradevik.gamecenter.util.ToastUtil;
import com.bradevik.gamecenter.vo.QqlConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the job tests: every test starts from a fresh app, as after a new install, and talks to
 * the server replacement that `mvn test` runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** The app keeps these in statics, which outlive Robolectric's per-test application. */
	@Before
	public void freshApp() throws Exception {
		// a download an earlier test left running ends before this test starts
		Field pool = DownloadMgr.class.getDeclaredField("mThreadPool");
		pool.setAccessible(true);
		final ThreadPoolExecutor downloads = (ThreadPoolExecutor) pool.get(null);
		waitFor("the downloads of earlier tests", () -> downloads.getActiveCount() == 0);
		DownloadMgr.downloadingQueue.clear();
		DownloadMgr.downloadingMap.clear();
		DownloadMgr.completedMap.clear();
		DownloadMgr.installedMap.clear();
		DownloadMgr.isScanCompleted = false;
		QqlConstant.qqlConfig = new QqlConfig();
		setStatic(ApkDownSQLite.class, "instance", null);
		setStatic(LeCoinDBUtil.class, "instance", null);
		setStatic(AppUtil.class, "myFilePath", null);
		setStatic(AppUtil.class, "mUpgradeFilePath", null);
		setStatic(ToastUtil.class, "toast", null);
		TOASTS.clear();
		setStatic(ToastUtil.class, "handler", new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message message, long uptimeMillis) {
				try {
					Field text = message.getCallback().getClass().getDeclaredField("msg");
					text.setAccessible(true);
					TOASTS.add(String.valueOf(text.get(message.getCallback())));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				return super.sendMessageAtTime(message, uptimeMillis);
			}
		});
		PrefHelper.clear();
		PrefHelper.init(RuntimeEnvironment.getApplication());
	}

	/** Every message the app showed through ToastUtil, in the order it asked for them. */
	static final List<String> TOASTS = Collections.synchronizedList(new ArrayList<String>());

	public static void waitForToast(final String text) throws Exception {
		waitFor("the message " + text + " in " + TOASTS, () -> TOASTS.contains(text));
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until the condition holds, as the app waits for the server. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Starts the app as the launcher does, from the activity the manifest names, and waits for its tabs. */
	public static MainFragmentActivity launch() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		final MainFragmentActivity main = (MainFragmentActivity) Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		waitFor("the main tabs", () -> main.getSupportActionBar().getTabCount() == 5);
		return main;
	}

	/** The rows an app list's own adapter holds, whatever headers and footers the list has. */
	public static int rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter == null ? 0 : adapter.getCount();
	}

	/** Scrolls a pull-to-refresh list to its last row and lets it come to rest there. */
	public static void scrollToEnd(PullToRefreshListView pullList) {
		ListView list = pullList.getRefreshableView();
		scrollTo(list, list.getCount() - 1 - list.getFooterViewsCount());
		pullList.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** What a pull-down gesture on a pull-to-refresh list calls. */
	@SuppressWarnings("unchecked")
	public static void pullDown(PullToRefreshListView pullList) throws Exception {
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener<ListView>) listener.get(pullList)).onRefresh(pullList);
	}

	/** Shows a list's row, laid out at once as the next frame would. */
	private static void scrollTo(ListView list, int position) {
		list.setSelection(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity the app started last, as Android would start it. */
	public static <T extends Activity> T startedActivity(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())) {
			fail("expected " + type.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The texts of the visible text views under a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
