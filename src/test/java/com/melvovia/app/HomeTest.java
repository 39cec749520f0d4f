/*
 * Robolectric tests of the home screen, driven against BackendServer, whose banner and
 * default-link settings the tests change and then put back in finally blocks so later tests see
 * the defaults. Each check follows one path: click a view, let the main looper run, take the next
 * started intent, and reduce it with open to one comparable string. The banner tests cover sort
 * order, the 10 second auto-advance, each page's destination and rewritten URLs. Other tests cover
 * the home buttons in the logged-out and logged-in states, the hotline dialog, the layout switch,
 * language changes from the menu, and the alert shown when the card is signed in on another
 * device.
 */
package com.melvovia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.melvovia.app.session.DataManager;
import com.melvovia.app.sticker.StickerPack;
import com.melvovia.stub.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** Clicks a view and returns what it opened. */
	static Intent tap(View view) {
		view.performClick();
		AppRun.settle(50);
		// The shadow application queues every started intent, and this call removes the oldest
		// one, or returns null if there is none. Each tap must therefore be read before the next,
		// or a later tap would get an older intent.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** An opened screen as its class and its url or type, or an outside app's action and data. */
	static String open(Intent intent) {
		// A null component means an implicit intent sent to another app, such as a browser, so the
		// action and data make up the string, for example "android.intent.action.VIEW " followed
		// by the page address.
		if (intent.getComponent() == null) {
			return intent.getAction() + " " + intent.getDataString();
		}
		// A url extra takes precedence over a type extra, so a login screen opened with type 1000
		// reads ".card.LoginActivity 1000".
		String more = intent.getStringExtra("url") != null ? intent.getStringExtra("url") : intent.getStringExtra("type");
		// The short class name is relative to the app package, so the web screen becomes
		// ".web.WebActivity".
		return intent.getComponent().getShortClassName() + (more == null ? "" : " " + more);
	}

	/** The banner page at a position, once the fetched banners are shown, brought into view. */
	static View banner(Activity home, int position) {
		final ViewPager pager = home.findViewById(R.id.scroll_layout);
		// The adapter is set only when banners are on screen, so this waits for the fetch to
		// finish before paging.
		assertTrue(AppRun.await(() -> pager.getAdapter() != null));
		// false jumps to the page with no smooth scroll, so the scroll position is final after a
		// short settle.
		pager.setCurrentItem(position, false);
		AppRun.settle(20);
		// ViewPager children are not kept in adapter order, so the page in view is the child whose
		// left edge equals the scroll offset. For example, with pages W wide, position 2 scrolls
		// to 2W, and the matching child has left 2W.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i).findViewById(R.id.btn_image);
			}
		}
		// Reached only when no child is aligned with the scroll offset.
		return null;
	}

	@Test
	public void bannersShowInPriorityOrderMoveOnEvery10sAndOpenTheirPages() throws Exception {
		AppRun.host();
		// Priority 0 puts banner 5 ahead of the other four, which is why position 0 opens the
		// sticker pack. The finally block sets it back to 5.
		BackendServer.setBanner(5, "priority", 0);
		try {
			Activity home = AppRun.home();
			String base = Global.SERVER;
			String uuid = DataManager.uuid;
			for (int i = 0; i < 5; i++) {
				final ImageButton image = (ImageButton) banner(home, i);
				// Each of the five pages must finish loading its image into a bitmap before any
				// tap is checked.
				assertTrue(AppRun.await(() -> image.getDrawable() instanceof BitmapDrawable));
			}
			Intent sticker = tap(banner(home, 0));
			assertEquals(".sticker.StickerPackDetailsActivity", open(sticker));
			assertEquals("Melvovia Friends", ((StickerPack) sticker.getParcelableExtra("sticker_pack")).name);
			assertEquals(".web.WebActivity " + base + "/web/promo_en?isLogin=no", open(tap(banner(home, 1))));
			assertEquals(".web.PdfActivity " + base + "/files/leaflet.pdf", open(tap(banner(home, 2))));
			// Banner 3's url is "register", and it opens the login screen with type 1000 and no
			// url.
			assertEquals(".card.LoginActivity 1000", open(tap(banner(home, 3))));
			Intent ecoupon = tap(banner(home, 4));
			assertEquals(".web.WebActivity " + base + "/web/ecoupon", open(ecoupon));
			// The digest is read as a positive BigInteger and formatted as 32 hex digits. The
			// %032x pattern puts back leading zeros that the number would drop, so a digest
			// starting with byte 0x0a still starts with "0a".
			String sum = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(("Mann-" + uuid + "-").getBytes("UTF-8"))));
			// mno is empty because no member is stored at this point.
			assertEquals("uid=" + uuid + "&mno=&s=" + sum + "&lang=en", ecoupon.getStringExtra("postBody"));

			ViewPager pager = home.findViewById(R.id.scroll_layout);
			// The last banner call left the pager on position 4, so the first 10 seconds wrap it
			// to 0 and the next 10 seconds move it to 1.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			assertEquals(0, pager.getCurrentItem());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			assertEquals(1, pager.getCurrentItem());
		} finally {
			BackendServer.setBanner(5, "priority", 5);
		}
	}

	@Test
	public void bannersStopMovingOnceHomeCloses() {
		Application app = AppRun.member("E", null, null);
		// Banners are fetched while still online so that home has stored banners to show once the
		// network is removed.
		DataManager.fetchBannerList();
		// offline, home shows the stored banners and fetches none that would start them again
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		ViewPager pager = home.get().findViewById(R.id.scroll_layout);
		// The 10 second period matches the banner interval seen in the first test.
		assertTrue(AppRun.movesUntilDestroyed(home, pager::getCurrentItem, Duration.ofSeconds(10)));
	}

	@Test
	public void bannerUrlsOpenTheBrowserCheckloginAndMannCardPages() {
		AppRun.host();
		String base = Global.SERVER;
		// The four urls are replaced to test how each kind is routed. The finally block restores
		// the urls that the first test expects.
		BackendServer.setBanner(1, "url_en", base + "/web/mann-card-dollars");
		BackendServer.setBanner(2, "url_en", base + "/web/checklogin_game");
		BackendServer.setBanner(3, "url_en", base + "/files/pricelist.xlsx");
		BackendServer.setBanner(4, "url_en", base + "/web/luckydraw");
		// With popup set to Y, banner 4's web page opens in an outside browser, not in the app's
		// web screen.
		BackendServer.setBanner(4, "popup", "Y");
		try {
			Activity home = AppRun.home();
			// The mann-card-dollars url is not opened as given: the app opens its card page with
			// isLogin=no.
			assertEquals(".web.WebActivity " + base + "/web/manncard_en?isLogin=no", open(tap(banner(home, 0))));
			// For a checklogin url, the app appends the login flag, an empty card number because
			// nobody is logged in, and the language.
			assertEquals(".web.WebActivity " + base + "/web/checklogin_game?isLogin=N&cardNo=&lang=en", open(tap(banner(home, 1))));
			// Unlike the PDF on banner 2, which opens in PdfActivity, the spreadsheet goes to an
			// outside app.
			assertEquals(Intent.ACTION_VIEW + " " + base + "/files/pricelist.xlsx", open(tap(banner(home, 2))));
			assertEquals(Intent.ACTION_VIEW + " " + base + "/web/luckydraw", open(tap(banner(home, 3))));
		} finally {
			BackendServer.setBanner(1, "url_en", base + "/web/promo_en");
			BackendServer.setBanner(2, "url_en", base + "/files/leaflet.pdf");
			BackendServer.setBanner(3, "url_en", "register");
			BackendServer.setBanner(4, "url_en", "goecoupon");
			BackendServer.setBanner(4, "popup", "N");
		}
	}

	@Test
	public void homeButtonsOpenTheirScreens() {
		Activity home = AppRun.home();
		String base = Global.SERVER;
		ImageButton login = home.findViewById(R.id.btn_home_login);
		// The login drawable shows the logged-out state before any member is stored.
		assertEquals(R.drawable.btn_home_login_new, shadowOf(login.getDrawable()).getCreatedFromResId());
		assertEquals(".card.LoginActivity 0", open(tap(login)));
		assertEquals(".time.TimeActivity", open(tap(home.findViewById(R.id.btn_clock))));
		// The store finder page opens in an outside app, not in WebActivity.
		assertEquals(Intent.ACTION_VIEW + " https://www.shopapp.example/store-finder", open(tap(home.findViewById(R.id.btn_home2))));
		assertEquals(".card.LoginActivity 0", open(tap(home.findViewById(R.id.btn_home3))));
		assertEquals(".web.WebActivity " + base + "/web/ecoupon", open(tap(home.findViewById(R.id.btn_home4))));
		assertEquals(".web.WebActivity " + base + "/web/tnc_en", open(tap(home.findViewById(R.id.btn_tou))));
		assertEquals(".web.WebActivity " + base + "/web/tou_en", open(tap(home.findViewById(R.id.btn_tnc))));
		assertEquals(".web.WebActivity " + base + "/web/pics_en", open(tap(home.findViewById(R.id.btn_pics))));
		assertEquals(".web.WebActivity " + base + "/web/privacy_en", open(tap(home.findViewById(R.id.btn_privacy))));

		// the hotline: a dialog with the config's number, then the host's dialer
		ComponentName dialer = new ComponentName("host.dialer", "host.dialer.Dial");
		IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
		dial.addCategory(Intent.CATEGORY_DEFAULT);
		dial.addDataScheme("tel");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(dialer);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(dialer, dial);
		home.findViewById(R.id.btn_home1).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Call the hotline 2345 6790?", shadowOf(alert).getMessage().toString());
		// The positive button starts the dial intent, and its tel: data keeps the space in the
		// number.
		assertEquals(Intent.ACTION_DIAL + " tel:2345 6790", open(tap(alert.getButton(DialogInterface.BUTTON_POSITIVE))));

		// with a member stored (home kept, as the web pages open it)
		assertTrue(DataManager.fetchProfileList("E", "8800123456", "Melvo2024"));
		home = AppRun.start(new Intent(home, MainActivity.class).putExtra("keepInHome", "yes"));
		login = home.findViewById(R.id.btn_home_login);
		// A fresh home reads the stored member and switches to the logout drawable.
		assertEquals(R.drawable.btn_home_logout_selector, shadowOf(login.getDrawable()).getCreatedFromResId());
		assertEquals(".card.CardActivity", open(tap(login)));
		assertEquals(".card.CardActivity", open(tap(home.findViewById(R.id.btn_home3))));
	}

	@Test
	public void layoutSwitchesFromTheDefaultLinks() {
		AppRun.host();
		// Setting both default links to "1" selects the new button table and hides the clock
		// button.
		BackendServer.setDefaultLink("layout_home_btn", "1");
		BackendServer.setDefaultLink("layout_timer_btn", "1");
		try {
			Activity home = AppRun.home();
			assertEquals(View.VISIBLE, home.findViewById(R.id.table_layout_new).getVisibility());
			assertEquals(View.INVISIBLE, home.findViewById(R.id.table_layout).getVisibility());
			assertEquals(View.INVISIBLE, home.findViewById(R.id.btn_clock).getVisibility());
			// The new layout has its own hotline button, which shows the same dialog as the old
			// one.
			home.findViewById(R.id.btn_home1_new).performClick();
			assertEquals("Call the hotline 2345 6790?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			BackendServer.setDefaultLink("layout_home_btn", "0");
			BackendServer.setDefaultLink("layout_timer_btn", "0");
			// The links are fetched again so that DataManager holds the restored "0" values, not
			// the switched layout.
			DataManager.fetchDefaultLink();
		}
	}

	@Test
	public void languageFromTheMenuReloadsHomeKeepsItAndRegistersTheDevice() {
		Activity home = AppRun.home();
		shadowOf(home).clickMenuItem(R.id.action_settings);
		// The negative button picks the language whose label is 語言, as the second test's table
		// shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Choosing a language finishes home and starts a new intent that reloads it.
		Intent reload = AppRun.next();
		assertTrue(home.isFinishing());
		assertEquals("語言", AppRun.start(reload).getString(R.string.action_settings));
		// The device registration happens after the reload. The test waits until BackendServer
		// records "1" as this device's language.
		assertTrue(AppRun.await(() -> "1".equals(BackendServer.deviceLang(DataManager.uuid))));
		// After a restart the app opens home again, still in the chosen language.
		Activity next = AppRun.restart();
		assertEquals(MainActivity.class, next.getClass());
		assertEquals("語言", next.getString(R.string.action_settings));
	}

	@Test
	public void languageSwitchedBackAndForthFromTheMenuShowsTheChosenTexts() {
		Activity home = AppRun.home();
		// The two arrays pair by index: each button press is followed by the label expected after
		// the reload.
		String[] languages = { "語言", "Language", "語言" };
		int[] buttons = { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE };
		for (int i = 0; i < languages.length; i++) {
			shadowOf(home).clickMenuItem(R.id.action_settings);
			ShadowAlertDialog.getLatestAlertDialog().getButton(buttons[i]).performClick();
			// Each reload gives a new home activity, and the next menu click goes to that new one.
			home = AppRun.start(AppRun.next());
			assertEquals(languages[i], home.getString(R.string.action_settings));
		}
	}

	@Test
	public void anotherDeviceLoggedInAlertsAndOpensTheLogin() throws Exception {
		AppRun.home();
		String uuid = DataManager.uuid;
		// This device is registered for the card first, then a device named "another" for the same
		// card, so the card's latest sign-in is elsewhere.
		new URL(Global.API_DOMAIN + "/json/setlogindevice?udid=" + uuid + "&card_id=8800123456&type=android").openStream().close();
		new URL(Global.API_DOMAIN + "/json/setlogindevice?udid=another&card_id=8800123456&type=android").openStream().close();
		AppRun.restart();
		// The check runs when the app restarts, and the alert comes later, so the test waits for
		// it.
		assertTrue(AppRun.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your card was signed in on another device. Please sign in again.", shadowOf(alert).getMessage().toString());
		assertEquals(".card.LoginActivity 0", open(tap(alert.getButton(DialogInterface.BUTTON_POSITIVE))));
	}
}
