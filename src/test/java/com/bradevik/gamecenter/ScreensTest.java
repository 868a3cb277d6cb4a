/*
 * Starts every activity in the app's manifest under Robolectric and checks that each stays open
 * with its window shown. An activity that reads extras gets a Bundle looked up by its simple class
 * name, and any other activity starts with no extras. The value objects put in those bundles are
 * filled only with the ids, names and tags that are set below.
 */
package com.bradevik.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bradevik.gamecenter.vo.AppSortVO;
import com.bradevik.gamecenter.vo.QqlAppVO;
import com.bradevik.gamecenter.vo.SubjectVO;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Every activity the manifest declares opens with the extras its callers give it. */
public class ScreensTest extends AppTest {

	@Test
	public void everyManifestActivityOpens() throws Exception {
		QqlAppVO app = new QqlAppVO();
		app.setId(2);
		app.setPackageName("com.example.game02");
		AppSortVO sort = new AppSortVO();
		sort.setId(101);
		sort.setName("武侠");
		sort.setTags(new String[] {"1", "2", "3", "4"});
		SubjectVO subject = new SubjectVO();
		subject.setId(10);
		subject.setZtname("暑期必玩");

		// Keys are simple class names, matched below against the text after the last dot of each
		// manifest name; an activity with no entry here gets no extras.
		Map<String, Bundle> extras = new HashMap<String, Bundle>();
		extras.put("AppDetailFragmentActivity", bundle("app", app, "packageName", "com.example.game02"));
		extras.put("AppScreenshotActivity", bundle("imageUrls", new String[] {"http://soft.appstore.example/img/hdshot/2-1.png"}));
		extras.put("SimpleAppListFragmentActivity", bundle("data", "free", "title", "限时免费"));
		extras.put("SortAppListFragmentActivity", bundle("sort", sort));
		extras.put("SubjectAppListFragmentActivity", bundle("subject", subject));
		// user goes in as the string "1", not an int, because bundle() picks the put method from
		// each value's runtime type.
		extras.put("WebFragmentActivity", bundle("data", "http://soft.gamehub.example/api/v2/web/help.php", "title", "", "user", "1"));
		// appid is an Integer, so bundle() stores it with putInt.
		extras.put("LeCoinDetailFragmentActivity", bundle("appid", 1, "packageName", "com.example.game01"));

		ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		// The count is fixed at thirteen, so adding or removing an activity in the manifest means
		// changing it here, and a new activity that needs extras also needs an entry in the map
		// above.
		assertEquals(13, activities.length);
		for (ActivityInfo info : activities) {
			Intent intent = new Intent().setClassName(info.packageName, info.name);
			// For example, "com.bradevik.gamecenter.WebFragmentActivity" gives the key
			// "WebFragmentActivity".
			Bundle bundle = extras.get(info.name.substring(info.name.lastIndexOf('.') + 1));
			if (bundle != null) {
				intent.putExtras(bundle);
			}
			// setup() takes the activity through create, start, post-create, resume and visible,
			// so its window is attached before the checks that follow.
			Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
			waitFor(info.name + " to settle", () -> true);
			assertFalse(info.name, activity.isFinishing());
			assertTrue(info.name, activity.getWindow().getDecorView().isShown());
		}
	}

	/**
	 * Builds a Bundle from alternating key and value arguments, so bundle("data", "free", "title",
	 * "限时免费") gives two string extras. Keys must be Strings and the argument count must be even;
	 * an odd count throws ArrayIndexOutOfBoundsException when the last key is read.
	 */
	private static Bundle bundle(Object... pairs) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < pairs.length; i += 2) {
			Object value = pairs[i + 1];
			if (value instanceof String) {
				bundle.putString((String) pairs[i], (String) value);
			} else if (value instanceof Integer) {
				bundle.putInt((String) pairs[i], (Integer) value);
			} else if (value instanceof String[]) {
				bundle.putStringArray((String) pairs[i], (String[]) value);
			} else {
				// Any other value, such as the QqlAppVO, AppSortVO and SubjectVO used above, must
				// be Serializable, or this cast throws ClassCastException.
				bundle.putSerializable((String) pairs[i], (java.io.Serializable) value);
			}
		}
		return bundle;
	}
}
