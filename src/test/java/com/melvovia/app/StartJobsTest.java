/*
 * Robolectric tests of the start screen's jobs: the first-run language choice and terms, push
 * routing through landing and home, the offline, maintenance and no-permission screens, and the
 * restart after a long time in the background. The tests go through the screens by starting the
 * launcher intent, then the next started intent, and checking where the chain ends. BackendServer
 * counts the push reports and serves the maintenance message. Shared state is reset in finally
 * blocks, or by setting BaseActivity's static fields before the test.
 */
package com.melvovia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovia.app.session.DataManager;
import com.melvovia.stub.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	static String lastUrl(Activity activity) {
		// The terms page is a WebView, so the shadow's last loaded url shows which language's
		// terms are shown.
		return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	@Test
	public void firstStartAsksTheLanguageShowsTheTermsAndAgreeOpensHome() {
		AppRun.host();
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		AppRun.start(AppRun.launcher());
		// The launcher screen does not show the terms itself. It starts AgreeActivity, which is
		// the next intent.
		Activity agree = AppRun.start(AppRun.next());
		assertEquals(AgreeActivity.class, agree.getClass());
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(chooser.isShowing());
		// Before any choice, the terms load in English while the language chooser is shown over
		// them.
		assertEquals(Global.SERVER + "/web/tnc_en", lastUrl(agree));

		// The negative button picks traditional Chinese, which finishes this screen and starts it
		// again.
		chooser.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent again = AppRun.next();
		assertTrue(agree.isFinishing());
		Activity chinese = AppRun.start(again);
		// The same dialog object is still the latest one, so the reloaded screen did not ask for
		// the language a second time.
		assertSame(chooser, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Global.SERVER + "/web/tnc_ct", lastUrl(chinese));
		assertEquals(Global.LANG_ZHT, prefs.getInt("lang", -1));

		// Disagreeing sends the user to the home screen category, so it leaves the app, and no
		// agree flag is stored.
		assertTrue(HomeTest.tap(chinese.findViewById(R.id.btn_bottom_disagree)).hasCategory(Intent.CATEGORY_HOME));
		assertFalse(prefs.contains("agree"));

		chinese.findViewById(R.id.btn_bottom_agree).performClick();
		assertEquals(MainActivity.class.getName(), AppRun.next().getComponent().getClassName());
		assertEquals(1, prefs.getInt("agree", 0));

		// Once the agree flag is set, the launcher goes straight to MainActivity.
		AppRun.start(AppRun.launcher());
		assertEquals(MainActivity.class.getName(), AppRun.next().getComponent().getClassName());
	}

	/** The screen a push of this type opens, through the start screen and home. */
	static String push(String type) {
		Intent it = AppRun.launcher();
		it.putExtra("type", type);
		it.putExtra("extra", Global.SERVER + "/web/push" + type);
		// The msgid is "7" followed by the type, so type 10 gives "710".
		it.putExtra("msgid", "7" + type);
		AppRun.start(it);
		// The landing screen starts home with the push extras, and home then starts the target
		// screen, which the next line reads.
		AppRun.start(AppRun.next());
		return HomeTest.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aPushOpensItsScreenAndIsReported() {
		AppRun.home();
		// the app sends no ftype with setpush
		int reported = BackendServer.pushCount("null");
		String base = Global.SERVER;
		// Before login, the types that need a member open the login screen, with the type in the
		// type extra (types 6, 7 and 10 give 7, 8 and 9), or open type 4 with 0.
		assertEquals(Intent.ACTION_VIEW + " " + base + "/web/push1", push("1"));
		assertEquals(".web.WebActivity " + base + "/web/push2", push("2"));
		assertEquals(".time.TimeActivity", push("3"));
		assertEquals(".card.LoginActivity 0", push("4"));
		assertEquals(".redeem.RedeemActivity", push("5"));
		assertEquals(".card.LoginActivity 7", push("6"));
		assertEquals(".card.LoginActivity 8", push("7"));
		assertEquals(".card.BonusPointActivity", push("8"));
		assertEquals(".store.StoreListActivity", push("9"));
		assertEquals(".card.LoginActivity 9", push("10"));
		assertTrue(DataManager.fetchProfileList("E", "8800123456", "Melvo2024"));
		// After login, types 4, 6, 7 and 10 open their member screens directly.
		assertEquals(".card.CardActivity", push("4"));
		assertEquals(".redeem.OfferActivity", push("6"));
		assertEquals(".card.PointActivity", push("7"));
		assertEquals(".ecoupon.EcouponActivity", push("10"));
		// Type 10 stores the push extra url in DataManager.cCoupon for the coupon screen.
		assertEquals(base + "/web/push10", DataManager.cCoupon);
		// Ten pushes before login and four after give 14 reports. The reports arrive later, so the
		// test waits for the count.
		assertTrue(AppRun.await(() -> BackendServer.pushCount("null") == reported + 14));
	}

	@Test
	public void withoutNetworkTheCardBarcodeShowsAndItsIdScrolls() {
		AppRun.home();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no network, the launch opens NoNetworkActivity instead of home. With no stored
		// member, no barcode is shown.
		Activity offline = AppRun.restart();
		assertEquals(NoNetworkActivity.class, offline.getClass());
		assertTrue(AppRun.texts(offline).contains("No network connection"));
		assertFalse(offline.findViewById(R.id.barcode_layout).isShown());

		assertTrue(DataManager.fetchProfileList("E", "8800123456", "Melvo2024"));
		AppRun.start(AppRun.launcher());
		// A controller is used so that the activity can be destroyed at the end.
		ActivityController<NoNetworkActivity> controller = Robolectric.buildActivity(NoNetworkActivity.class, AppRun.next()).setup();
		offline = controller.get();
		assertTrue(AppRun.texts(offline).contains("8800123456"));
		ImageView barcode = offline.findViewById(R.id.img_barcode);
		assertTrue(barcode.isShown());
		assertTrue(barcode.getDrawable() instanceof BitmapDrawable);
		TextView id = offline.findViewById(R.id.txt_cardid);
		// The card number text must scroll while the screen is open. The 300 ms period is the
		// interval checked.
		assertTrue(AppRun.movesUntilDestroyed(controller, id::getScrollX, Duration.ofMillis(300)));
	}

	@Test
	public void aMaintenanceMessageOpensTheMaintenanceScreen() {
		AppRun.host();
		// Any non-empty maintenance message sends the launch to the maintenance screen.
		BackendServer.setDefaultLink("maintenance_msg_en", "Down for maintenance until 6 am.");
		try {
			AppRun.start(AppRun.launcher());
			Intent maintenance = AppRun.next();
			// Type 10 makes NoNetworkActivity show the maintenance text instead of the network
			// message.
			assertEquals(10, maintenance.getIntExtra("type", 0));
			Activity screen = AppRun.start(maintenance);
			assertEquals(NoNetworkActivity.class, screen.getClass());
			assertEquals("Down for maintenance until 6 am.", ((TextView) screen.findViewById(R.id.txt_desc)).getText().toString());
		} finally {
			BackendServer.setDefaultLink("maintenance_msg_en", "");
			// The empty message is fetched again so that DataManager no longer holds the
			// maintenance text.
			DataManager.fetchDefaultLink();
		}
	}

	@Test
	public void aPermissionTakenBackOpensTheNoPermissionScreen() {
		AppRun.home();
		// Denying one of the required permissions after home has run makes the next start open
		// NoPermissionActivity with its alert.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Global.PERMISSIONS[1]);
		assertEquals(NoPermissionActivity.class, AppRun.restart().getClass());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_alert_message_p),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void backAfterMoreThan1200SecondsStartsAgainFromTheStart() {
		AppRun.host().getSharedPreferences("MyPreferences", 0).edit().putInt("agree", 1).commit();
		// a fresh process: no screen of the app in the foreground yet, never sent to the background
		BaseActivity.isAppInFg = false;
		BaseActivity.sleep_time = 0;
		AppRun.start(AppRun.launcher());
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, AppRun.next()).setup();
		home.pause().stop();
		// Moving the stop time back 1190 seconds stays under the 1200 second limit, so resuming
		// starts nothing.
		BaseActivity.sleep_time -= 1190;
		home.restart().resume();
		AppRun.settle(50);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		home.pause().stop();
		// Moving it back 1201 seconds goes over the limit. On restart, home finishes and the
		// landing screen starts again.
		BaseActivity.sleep_time -= 1201;
		home.restart();
		assertTrue(home.get().isFinishing());
		assertEquals(LandingActivity.class.getName(), AppRun.next().getComponent().getClassName());
	}
}
