/*
 * Checks the coin rules without the server. It covers LeCoinRuler's play time and expiry, parsing
 * a coin game page with Gson and signing its claim, how the coin list adapter colours a row, and
 * the once-a-day store of failed claims in LeCoinDBUtil.
 */
package com.bradevik.gamecenter;

import static com.bradevik.gamecenter.DownloadTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bradevik.gamecenter.adapter.AbsLeCoinListAdapter;
import com.bradevik.gamecenter.adapter.ApiLeCoinListAdapter;
import com.bradevik.gamecenter.helper.LeCoinServiceHelper;
import com.bradevik.gamecenter.helper.PhoneHelper;
import com.bradevik.gamecenter.sqlite.LeCoinDBUtil;
import com.bradevik.gamecenter.util.MD5Util;
import com.bradevik.gamecenter.vo.LeCoinRuler;
import com.bradevik.gamecenter.vo.lecoin.LeCoin;
import com.bradevik.gamecenter.vo.lecoin.LeCoins;
import com.bradevik.gamecenter.vo.user.User;
import com.google.gson.Gson;

import org.junit.Test;

/** The rules the coin jobs rest on. */
public class CoinRulesTest extends AppTest {

	@Test
	public void playTimeAndExpiryRules() {
		// With gametime 3 and no expiry set, setFirstTime sets overdueTime to 3600 seconds.
		LeCoinRuler ruler = new LeCoinRuler();
		ruler.gametime = 3;
		ruler.setFirstTime();
		assertEquals("no expiry given means an hour", 3600, ruler.overdueTime);
		assertFalse(ruler.isOverdue());
		// One step of 1500 is short of what gametime 3 requires; the second step, bringing
		// continueTime to 3000, is enough.
		ruler.increaseContinueTime(1500);
		assertFalse(ruler.isShouldReturnLeCoin());
		ruler.increaseContinueTime(1500);
		assertTrue(ruler.isShouldReturnLeCoin());
		// Moving startTime back by an hour in milliseconds passes the 3600-second expiry.
		ruler.startTime -= 3600 * 1000;
		assertTrue(ruler.isOverdue());
	}

	@Test
	public void aCoinGameParsesWithItsTasksAndSignsItsClaim() {
		// Gson's fromJson reads leniently, so the unquoted names and single-quoted strings parse.
		LeCoins page = new Gson().fromJson("{amount:1, appList:[{id:10, packageName:'com.example.game10', coin:60,"
				+ " coinnum:2, gametime:3, cointype:1, coinactive:20, coininstall:1, devicecoinsta:0, deviceinstalsta:1,"
				+ " fileSize:2048, tbname:'coin_game'}]}", LeCoins.class);
		LeCoin game = page.getAppList().get(0);
		assertEquals(2, game.getCoinNum());
		assertEquals(3, game.gametime);
		assertEquals(1, game.getCoinType());
		assertEquals(20, game.getCoinActive());
		assertEquals(1, game.getDeviceInstalSta());
		// fitForOldVersion fills the file size string from fileSize, here "2048".
		game.fitForOldVersion();
		assertEquals("2048", game.getFileSizeString());

		User user = new User();
		user.userId = 1001;
		user.session = "s";
		// The expected signature is the MD5 of the user id, the device id and "s1" joined
		// together, while the user's session here is "s".
		assertEquals(MD5Util.md5("1001" + PhoneHelper.getDeviceId(app()) + "s1"), LeCoinServiceHelper.getLeCoinSig(game, user, app()));
		// A known input pins MD5Util to lowercase hex output.
		assertEquals("202cb962ac59075b964b07152d234b70", MD5Util.md5("123"));

		// The adapter's other arguments are empty or null because only bindViewHolder is used.
		ApiLeCoinListAdapter adapter = new ApiLeCoinListAdapter(app(), new android.widget.ListView(app()), "", null);
		// With devicecoinsta 0 the coin text gets 0xff888888. Setting it to 1 gives 0xffefa600 and
		// shows coinPic.
		AbsLeCoinListAdapter.ViewHolder grey = (AbsLeCoinListAdapter.ViewHolder) adapter.bindViewHolder(0, null, game, false).getTag();
		assertEquals(0xff888888, grey.coin.getCurrentTextColor());
		game.devicecoinsta = 1;
		AbsLeCoinListAdapter.ViewHolder orange = (AbsLeCoinListAdapter.ViewHolder) adapter.bindViewHolder(0, null, game, false).getTag();
		assertEquals(0xffefa600, orange.coin.getCurrentTextColor());
		assertEquals(View.VISIBLE, orange.coinPic.getVisibility());
	}

	@Test
	public void aFailedClaimIsKeptOnceADay() {
		LeCoin game = new LeCoin();
		game.setId(28);
		game.setPackageName("com.example.game28");
		game.date = "2026-12-16";
		LeCoinDBUtil db = LeCoinDBUtil.getInstance(app());
		// Saving the same game twice for one date keeps a single row, and deleteById then removes
		// it.
		db.saveCoinOneTimeEveryday(game);
		db.saveCoinOneTimeEveryday(game);
		assertEquals(1, db.findAll().size());
		db.deleteById(game);
		assertTrue(db.findAll().isEmpty());
	}
}
