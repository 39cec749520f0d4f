/*
 * Tests of what the app's first screen is on launch: the terms screen before the user has agreed,
 * and home afterwards. In both cases the fetched config and banners come from BackendServer.
 */
package com.melvovia.app;

import android.app.Activity;

import com.melvovia.app.session.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void firstStartOpensTheTermsWithTheStandInsConfig() {
		AppRun.host();
		Activity activity = AppRun.launch();
		assertEquals(AgreeActivity.class, activity.getClass());
		assertNotNull(DataManager.getConfig());
		// cid 1 and a SERVER equal to API_DOMAIN show that the config was read from BackendServer.
		assertEquals(1, DataManager.getConfig().cid);
		assertEquals(Global.SERVER, Global.API_DOMAIN);
	}

	@Test
	public void laterStartsOpenHomeWithTheStandInsBanners() {
		// Storing agree as 1 in MyPreferences skips the terms screen.
		AppRun.host().getSharedPreferences("MyPreferences", 0).edit().putInt("agree", 1).commit();
		Activity activity = AppRun.launch();
		assertEquals(MainActivity.class, activity.getClass());
		// BackendServer serves five banners by default, as the home tests also use.
		assertEquals(5, DataManager.getBannerList().size());
	}
}
