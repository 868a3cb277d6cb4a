/*
 * Checks the plain rules behind the account screens without building any screen: the length limits
 * the login and registration forms apply, and when a fetched version record counts as an update.
 */
package com.bradevik.gamecenter;

import static com.bradevik.gamecenter.DownloadTest.app;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradevik.gamecenter.util.UserUtil;
import com.bradevik.gamecenter.vo.NewVersionVO;

import org.junit.Test;

/** The rules the account screens rest on. */
public class AccountRulesTest extends AppTest {

	/**
	 * Builds a string of NUL characters of the given length and replaces each one with s, so
	 * repeat("a", 3) gives "aaa" and repeat("a", 0) gives "".
	 */
	static String repeat(String s, int times) {
		return new String(new char[times]).replace("\0", s);
	}

	@Test
	public void formChecksCountWideCharactersTwice() {
		assertTrue(UserUtil.validUserLoginParams("abc", "123456"));
		assertFalse(UserUtil.validUserLoginParams("ab", "123456"));
		// Wide characters count two each here: "张三" counts 4 and clears the minimum of 3, while 26
		// of "张" count 52 and exceed the 50 that 50 of "a" reach exactly.
		assertTrue("two Chinese characters make four", UserUtil.validUserLoginParams("张三", "123456"));
		assertTrue(UserUtil.validUserLoginParams(repeat("a", 50), repeat("x", 20)));
		assertFalse(UserUtil.validUserLoginParams(repeat("a", 51), "123456"));
		assertFalse(UserUtil.validUserLoginParams(repeat("张", 26), "123456"));
		assertFalse(UserUtil.validUserLoginParams("abc", repeat("x", 21)));
		assertFalse(UserUtil.validUserLoginParams("abc", null));
		// Registration adds an 11-digit phone number to the login limits; a ten-digit number
		// fails, and so does a name that login would refuse.
		assertTrue(UserUtil.validUserRegistParams("abc", "123456", "13812345678"));
		assertFalse(UserUtil.validUserRegistParams("abc", "123456", "1381234567"));
		assertFalse(UserUtil.validUserRegistParams("ab", "123456", "13812345678"));
	}

	@Test
	public void onlyAHigherVersionWithAnApkIsNew() {
		NewVersionVO version = new NewVersionVO();
		version.setApkUrl("http://soft.appstore.example/apk/com.bradevik.gamecenter.apk");
		version.setVersionCode(13);
		// Version 12 is the installed one, per the message below, so 13 is new only while it also
		// has a non-blank apk address; a null record is never new.
		assertTrue(ConfigFragment.hasNewVersion(app(), version));
		version.setVersionCode(12);
		assertFalse("the installed version is not new", ConfigFragment.hasNewVersion(app(), version));
		version.setVersionCode(13);
		version.setApkUrl("  ");
		assertFalse(ConfigFragment.hasNewVersion(app(), version));
		assertFalse(ConfigFragment.hasNewVersion(app(), null));
	}
}
