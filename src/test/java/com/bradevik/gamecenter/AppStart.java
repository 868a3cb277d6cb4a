/*
 * Starts the app once as the launcher would, waits until the home list has rows, prints the tab
 * labels and the texts of the home rows, and saves the drawn main window as a PNG file. Native
 * graphics mode and the fixed 360×640 dp xhdpi qualifiers make the drawn bitmap a phone-sized
 * picture.
 */
package com.bradevik.gamecenter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.bradevik.gamecenter.helper.PrefHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (`mvn test -Dtest=AppStart`): starts the app from the launcher
 * activity the manifest names, against the server replacement, prints the tabs and the first home
 * rows, and writes a screenshot of the main window.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		// the first-run guide would cover the screenshot
		PrefHelper.setSettingBoolean(RuntimeEnvironment.getApplication(), "P_FIRST_GUIDE", false);
		MainFragmentActivity main = launch();
		ActionBar actionBar = main.getSupportActionBar();
		final ListView home = ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// The pull-to-refresh list wraps its adapter for headers and footers, so rows are counted
		// on the wrapped adapter.
		waitFor("the home list", () -> home.getAdapter() != null
				&& ((HeaderViewListAdapter) home.getAdapter()).getWrappedAdapter().getCount() > 0);
		// The pause lets work that still arrives after the first rows post to the main looper, and
		// idle runs it before anything is read or drawn.
		Thread.sleep(1500);
		idle();

		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < actionBar.getTabCount(); i++) {
			tabs.append(i > 0 ? " | " : "").append(actionBar.getTabAt(i).getText());
		}
		System.out.println("Tabs: " + tabs);
		System.out.println("Home rows:");
		for (int i = 0; i < home.getChildCount(); i++) {
			View row = home.getChildAt(i);
			// Children without a tag are not printed.
			if (row.getTag() != null) {
				List<String> texts = texts(row);
				System.out.println("  " + String.join("  ", texts));
			}
		}

		View window = main.getWindow().getDecorView();
		// The bitmap takes the laid-out size of the decor view, so the PNG shows the whole window.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The file goes under target in the working directory and is replaced on each run.
		File png = new File(System.getProperty("user.dir"), "target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
