/*
 * Each test builds its input in place, so every expected value traces straight back to a literal.
 * The app object leaves out tag and fen on purpose, the page holds one item that is not an object,
 * and the config gives listtag alone, so each assert shows what a reader does around a gap.
 */
package com.bradevik.gamecenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bradevik.gamecenter.helper.JsonParseHelper;
import com.bradevik.gamecenter.to.AppListTO;
import com.bradevik.gamecenter.util.HttpUtil;
import com.bradevik.gamecenter.vo.QqlAppVO;
import com.bradevik.gamecenter.vo.QqlConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the lists rest on: how the server's JSON is read, and the config's defaults. */
public class ParseRulesTest extends AppTest {

	@Test
	public void appFieldsAreReadInIndependentGroups() throws Exception {
		// Besides tag and fen, keys such as gametime and coin are also absent; every key that the
		// asserts below read is present.
		QqlAppVO app = JsonParseHelper.parseQqlAppVO(new QqlAppVO(), new JSONObject(
				"{id:7, name:'征途', englishName:'The Journey', language:'中文', downloadUrl:'u', fileSize:'1KB',"
						+ " iconUrl:'i', packageName:'p', rate:4, classid:101, hits:9, pic:'a.png,b.png', hdpic:'A.png',"
						+ " intro:'x', commentNum:0, commentUser:'', commentTime:'', commentContent:'', appGuide:0, appGift:1,"
						+ " versionName:'1.0'}"));
		assertEquals(101, app.getClassid());
		assertNull("a missing tag ends the first group", app.getTag());
		assertEquals("a missing fen leaves the third group alone", 9, app.getHits());
		// pic is a single comma-separated string, and it must come back as a two-item array in the
		// same order.
		assertArrayEquals(new String[] {"a.png", "b.png"}, app.getScreenshotList());
		assertEquals(1, app.getAppGift());

		// The second list item is the number 5, not an object; amount is still read from the same
		// object even so.
		AppListTO page = JsonParseHelper.parseAppListTO(new JSONObject("{amount:40, appList:[{id:1}, 5]}"));
		assertEquals(40, page.getAmount());
		assertNull("a bad item drops the page", page.getAppList());
		// With no sotags key, the reader gives null rather than an empty list.
		assertNull(JsonParseHelper.parseSotags(new JSONObject("{}")));
		// Only the first tag carries color, id and type, while the second has a name alone, so a
		// size of one shows that such a tag is left out.
		assertEquals(1, JsonParseHelper.parseSotags(new JSONObject(
				"{sotags:[{color:'#fff', name:'a', id:1, type:1}, {name:'no colour'}]}")).size());
	}

	@Test
	public void anAnswerOtherThanOkWithNothingCachedGivesNull() {
		// System.nanoTime makes the path new on every run, so no earlier answer for it can be in
		// the cache.
		String missing = "http://soft.appstore.example/api/v2/missing" + System.nanoTime() + ".php";
		assertNull(HttpUtil.getJsonFromUrl(RuntimeEnvironment.getApplication(), missing, null, true));
		assertNull(HttpUtil.getJsonArrayFromUrl(RuntimeEnvironment.getApplication(), missing, null, true));
	}

	@Test
	public void configFallsBackToItsDefaults() throws Exception {
		// Only listtag is given, so its map holds just the one entry read here, while toptag keeps
		// its defaults.
		QqlConfig config = JsonParseHelper.parseQqlConfig(new JSONObject("{listtag:[{listid:9, listname:'新游'}]}"));
		assertEquals("新游", config.getListtagMap().get(9));
		assertEquals(1, config.getListtagMap().size());
		assertEquals("a missing toptag keeps the defaults", "周排行", config.getToptagMap().get(1));
		assertEquals("精品游戏", new QqlConfig().getZttagMap().get(1));
		assertEquals(3, new QqlConfig().getZttagMap().size());
	}
}
