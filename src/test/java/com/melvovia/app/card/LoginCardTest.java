/*
 * Robolectric tests drive the card sign-in flow from start to finish and check the intents and
 * views that result. The static helpers chain together: signIn asks BackendServer's login endpoint
 * for the page's js-call link, login feeds that link to a freshly started LoginActivity and
 * returns the next intent, and card starts that intent. Tests share DataManager's static user and
 * the "MyPreferences" shared preferences, which passed rewrites to act as if time had gone by.
 * SettingsPasswordTest imports several of these helpers (page, opens, opened, passed, message,
 * press, eventually, switchesLanguageBackAndForth) through static imports.
 */
package com.melvovia.app.card;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovia.app.AppRun;
import com.melvovia.app.Global;
import com.melvovia.app.MainActivity;
import com.melvovia.app.R;
import com.melvovia.app.include.Formatter;
import com.melvovia.app.include.Language;
import com.melvovia.app.redeem.RedeemActivity;
import com.melvovia.app.session.DataManager;
import com.melvovia.app.session.DatabaseHelper;
import com.melvovia.app.session.Subclub;
import com.melvovia.app.session.User;
import com.melvovia.app.store.StoreListActivity;
import com.melvovia.app.time.TimeActivity;
import com.melvovia.app.web.FullWebActivity;
import com.melvovia.app.web.WebActivity;
import com.melvovia.stub.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Supplier;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginCardTest {

	/**
	 * Card number that most tests sign in with; SettingsPasswordTest imports it too.
	 */
	static final String CARD = "8800123456";

	/** The js-call link the sign-in stand-in's page hands back for this card and password. */
	static String signIn(String card, String password) throws Exception {
		// Card and password are appended to the query string without encoding, so callers must
		// pass URL-safe characters.
		InputStream in = new URL(Global.SERVER + "/lr/api/login?card=" + card + "&password=" + password).openStream();
		// With the "\\A" delimiter, next() returns the whole response body as one token; the
		// JSON's callback field holds the js-call link that the page would navigate to.
		return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("callback");
	}

	/** The page in the activity's web view opens this link. */
	static void page(Activity activity, String link) {
		WebView web = activity.findViewById(R.id.web_view);
		// Calls the activity's web view client directly, as if the page had navigated to the link,
		// so the app's js-call handling runs without any page being loaded.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
	}

	static String url(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	/**
	 * The type extra alone decides where a successful sign-in leads (type "0" leads to
	 * CardActivity; see the routes table in the first test), and the returned intent is whatever
	 * the link made the app open next.
	 */
	static Intent login(String type, String link) {
		page(AppRun.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("type", type)), link);
		return AppRun.next();
	}

	/**
	 * Signs in with type "0" and starts the CardActivity that the login opened.
	 */
	static Activity card(String card, String password) throws Exception {
		return AppRun.start(login("0", signIn(card, password)));
	}

	/**
	 * A fresh CardActivity runs its creation again, so it rereads the preferences that decide the
	 * notice, the password prompt and the brightness dialog.
	 */
	static Activity reopen(Activity card) {
		return AppRun.start(new Intent(card, CardActivity.class));
	}

	/** Asserts the next activity the app opens and returns its intent. */
	static Intent opens(Class<?> activity) {
		Intent next = AppRun.next();
		// Compares fully qualified class names, so activity must be the exact class and not a
		// subclass.
		assertEquals(activity.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The next activities opened, by class name, in whatever order they came. */
	static Map<String, Intent> opened(int count) {
		// Keyed by class name: if two of the opened intents share a class, the later one replaces
		// the earlier. count must match how many intents the action queues, or intents are left
		// over for later checks.
		Map<String, Intent> opened = new HashMap<String, Intent>();
		for (int i = 0; i < count; i++) {
			Intent next = AppRun.next();
			opened.put(next.getComponent().getClassName(), next);
		}
		return opened;
	}

	/** Moves the time stored under the key back, as if that many seconds had passed. */
	static Activity passed(Activity activity, String key, long seconds) {
		SharedPreferences prefs = activity.getSharedPreferences("MyPreferences", 0);
		Date time = Formatter.formatDateTimeWithString(prefs.getString(key, ""));
		// Example: seconds = 25 * 3600 moves the stored time back 90000 s, which is more than a
		// day. commit writes synchronously, so the next reopen reads the shifted value.
		prefs.edit().putString(key, Formatter.formatDateTimeToString(new Date(time.getTime() - seconds * 1000))).commit();
		return activity;
	}

	static String message() {
		// Reads the newest AlertDialog's message; String.valueOf turns the CharSequence into a
		// String, so it compares equal to a getString result.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs whatever the click posted before the caller checks its effect.
		AppRun.settle(0);
	}

	/** Runs the looper until the app's threads bring the value about (5 s at most), then asserts it. */
	static <T> void eventually(T expected, Supplier<T> actual) {
		// The final assert makes a timed-out wait fail with both values shown. expected.equals is
		// called, so expected must not be null.
		AppRun.await(() -> expected.equals(actual.get()));
		assertEquals(expected, actual.get());
	}

	@Test
	public void signInPageLogsInAndOpensTheScreenForTheType() throws Exception {
		Activity main = AppRun.home();
		main.findViewById(R.id.btn_home_login).performClick();
		Activity login = AppRun.start(opens(LoginActivity.class));
		// A fresh start loads the sign-in page in English.
		assertEquals(Global.WEB_LR_DOMAIN + Global.WEB_LR_LOGIN + "&language=en", url(login));
		String link = signIn(CARD, "Melvo2024");
		page(login, link);
		opens(CardActivity.class);
		// A successful sign-in stores the card number under "cardno".
		assertEquals(CARD, login.getSharedPreferences("MyPreferences", 0).getString("cardno", ""));
		// BackendServer records the card logged in for this device's uuid from a background
		// request, so the check waits for it.
		eventually(CARD, () -> BackendServer.loginCard(DataManager.uuid));

		// Each route is "type ShortClassName", optionally followed by "extra=value".
		String[] routes = { "3 .time.TimeActivity", "4 .store.StoreListActivity", "6 .store.NearbyActivity", "7 .redeem.OfferActivity",
				"8 .card.PointActivity", "9 .MainActivity openEcouponWeb=1", "10 .MainActivity type=4",
				"11 .MainActivity isOpenUrl=false", "12 .MainActivity isOpenUrl=true" };
		for (String route : routes) {
			// Splitting on a space or '=' turns "10 .MainActivity type=4" into ["10",
			// ".MainActivity", "type", "4"], so r[2] is the extra's key and r[3] its expected
			// value.
			String[] r = route.split("[ =]");
			// The same link is reused for every type, so only the type extra decides the
			// destination.
			Intent next = login(r[0], link);
			assertEquals(route, r[1], next.getComponent().getShortClassName());
			// String.valueOf lets boolean extras such as isOpenUrl compare as "true" or "false".
			if (r.length > 2) assertEquals(route, r[3], String.valueOf(next.getExtras().get(r[2])));
		}

		// Type "1000" is not in the routes table; here it loads the register page instead of the
		// login page.
		login = AppRun.start(new Intent(main, LoginActivity.class).putExtra("type", "1000"));
		assertEquals(Global.WEB_LR_DOMAIN + Global.WEB_LR_REGISTER + "&language=en", url(login));
		// A signTap that cannot complete a sign-in leaves the activity open and shows the card
		// login error; closeTap is what finishes it.
		page(login, "js-call::signTap::success::unknown");
		eventually(login.getString(R.string.card_login_error), LoginCardTest::message);
		assertFalse(login.isFinishing());
		page(login, "js-call::closeTap");
		assertTrue(login.isFinishing());

		// langTap opens two activities; only the rebuilt LoginActivity is kept, and its page now
		// asks for "&language=zh".
		page(AppRun.start(new Intent(main, LoginActivity.class).putExtra("type", "0")), "js-call::langTap::zh");
		Intent again = opened(2).get(LoginActivity.class.getName());
		assertEquals(Global.LANG_ZHT, Language.getLang());
		assertEquals(Global.WEB_LR_DOMAIN + Global.WEB_LR_LOGIN + "&language=zh", url(AppRun.start(again)));
	}

	/** Sends langTap zh, en, zh from the page; after each, the reopened home shows the chosen language. */
	static void switchesLanguageBackAndForth(Intent page, int reopened) {
		// Switching back to English and then to Chinese again checks that every switch takes
		// effect, not just the first.
		String[] languages = { "zh", "en", "zh" };
		String[] texts = { "語言", "Language", "語言" };
		for (int i = 0; i < languages.length; i++) {
			page(AppRun.start(page), "js-call::langTap::" + languages[i]);
			// reopened must equal the number of activities each switch opens: 2 from
			// LoginActivity, 3 from FullWebActivity.
			Map<String, Intent> rebuilt = opened(reopened);
			// The string resource of the rebuilt home shows which language's resources were
			// loaded.
			assertEquals(texts[i], AppRun.start(rebuilt.get(MainActivity.class.getName())).getString(R.string.action_settings));
			// The next tap goes to the rebuilt page of the same class, not to the intent that was
			// started first.
			page = rebuilt.get(page.getComponent().getClassName());
		}
	}

	@Test
	public void languageSwitchedBackAndForthOnTheSignInPageShowsTheChosenTexts() {
		switchesLanguageBackAndForth(new Intent(AppRun.home(), LoginActivity.class).putExtra("type", "0"), 2);
	}

	@Test
	public void cardShowsTheProfileAndFetchesItAgainOnOpening() throws Exception {
		AppRun.home();
		Activity card = card(CARD, "Melvo2024");
		assertNotNull(((ImageView) card.findViewById(R.id.img_barcode)).getDrawable());
		assertEquals(CARD, AppRun.text(card, R.id.txt_cardid));
		// Point balances are shown with thousands separators.
		assertEquals("3,250", AppRun.text(card, R.id.point_str));
		assertEquals(card.getString(R.string.card_point_arround, "32.50"), AppRun.text(card, R.id.point_around));
		assertEquals("1,250", AppRun.text(card, R.id.point_str_1));
		// the stand-in's default links: a card message in place of the points, layout 1 without the profile button
		assertEquals(View.GONE, card.findViewById(R.id.layout_point).getVisibility());
		assertEquals(Global.LAYOUT_CARD_MSG_EN, AppRun.text(card, R.id.txt_point_desc));
		assertEquals(View.GONE, card.findViewById(R.id.btn_profile).getVisibility());

		GridView grid = card.findViewById(R.id.subclub_table);
		// BackendServer's profile carries two subclubs; the second cell shows a negative balance
		// with its sign and unit.
		assertEquals(2, grid.getAdapter().getCount());
		View cell = grid.getChildAt(1);
		assertEquals("-15 " + card.getString(R.string.point_point), ((TextView) cell.findViewById(R.id.subclub_point)).getText().toString());
		ImageView logo = grid.getChildAt(0).findViewById(R.id.subclub_logo);
		// Subclub logos load in the background, so the check waits for the drawable.
		eventually(true, () -> logo.getDrawable() != null);
		// Clicking the second cell carries that subclub to SubclubActivity as a Serializable
		// extra.
		grid.performItemClick(cell, 1, 1);
		assertEquals("SENIOR", ((Subclub) opens(SubclubActivity.class).getSerializableExtra("subclub")).code);

		// opened from a later start, the card fetches the profile (by token, then by card and password) before its buttons work
		AppRun.restart();
		// After AppRun.restart, the launch goes straight to CardActivity because a user is stored.
		card = AppRun.start(opens(CardActivity.class));
		eventually(true, card.findViewById(R.id.btn_address)::isEnabled);
		// A loginTap on the checklogin page signs in by card and password and leaves the stored
		// access token empty, so the next start must fetch the profile without a token.
		page(AppRun.start(new Intent(card, WebActivity.class).putExtra("url", Global.SERVER + "/web/checklogin").putExtra("postBody", "")),
				"js-call:loginTap:" + CARD + ":Melvo2024");
		opens(CardActivity.class);
		assertEquals("", DataManager.getUser().accesstoken);
		AppRun.restart();
		card = AppRun.start(opens(CardActivity.class));
		eventually(true, card.findViewById(R.id.btn_address)::isEnabled);
	}

	@Test
	public void memberSignedInOnThePageStaysAfterTheAccessTokenExpires() throws Exception {
		AppRun.home();
		card(CARD, "Melvo2024");
		AppRun.restart();
		Activity card = AppRun.start(opens(CardActivity.class));
		eventually(true, card.findViewById(R.id.btn_address)::isEnabled);
		User u = DataManager.getUser();
		// BackendServer refuses the token from now on, and handleToken stores the same tokens with
		// an expiry in the past, so the next start has to refresh before it can fetch the profile.
		BackendServer.expireToken(u.accesstoken);
		DataManager.handleToken(new JSONObject().put("access_token", u.accesstoken).put("refresh_token", u.refreshtoken)
				.put("expires_in", "2000-01-01T00:00:00Z"));
		AppRun.restart();
		card = AppRun.start(opens(CardActivity.class));
		eventually(true, card.findViewById(R.id.btn_address)::isEnabled);
		// A new access token shows that the refresh took place and the member stayed signed in.
		assertNotEquals(u.accesstoken, DataManager.getUser().accesstoken);
	}

	@Test
	public void memberStoredByVersionFourStaysAfterTheUpdate() {
		Application app = AppRun.host();
		File file = app.getDatabasePath("MELVOVIA.db");
		// The databases directory may not exist before the app has opened any database.
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Creates the tables of that schema; the user table is then replaced with an older column
		// layout and one row.
		new DatabaseHelper(app, null, null, 4).onCreate(old);
		old.execSQL("DROP TABLE user");
		old.execSQL("CREATE TABLE user (uid INTEGER PRIMARY KEY, card_id varchar(255), password varchar(255), bonus_point_balance varchar(255),"
				+ "current_year_point varchar(255),current_year_expiry_date varchar(255),next_year_point varchar(255),"
				+ "next_year_expiry_date varchar(255),pointvalue varchar(255))");
		old.execSQL("INSERT INTO user VALUES (1, ?, 'Melvo2024', '0', '3250', '2026-12-31', '0', '', '0.01')", new Object[] { CARD });
		// Marking the file as version 4 makes the app's DatabaseHelper upgrade it when the
		// launcher start opens it; card id and points must survive the upgrade.
		old.setVersion(4);
		old.close();
		AppRun.start(AppRun.launcher());
		assertEquals(CARD, DataManager.getUser().card_id);
		assertEquals("3250", DataManager.getUser().current_year_point);
	}

	@Test
	public void cardIdStopsScrollingWhenTheCardCloses() throws Exception {
		AppRun.home();
		// A controller is kept so the helper can destroy the activity; the card id's horizontal
		// scroll offset is sampled over a 300 ms window.
		ActivityController<CardActivity> card = Robolectric.buildActivity(CardActivity.class, login("0", signIn(CARD, "Melvo2024"))).setup();
		TextView id = card.get().findViewById(R.id.txt_cardid);
		assertTrue(AppRun.movesUntilDestroyed(card, id::getScrollX, Duration.ofMillis(300)));
	}

	@Test
	public void noticeShowsOnceADayUntilToldNotTo() throws Exception {
		AppRun.home();
		Activity card = card(CARD, "Melvo2024");
		assertEquals(View.VISIBLE, card.findViewById(R.id.bg_notice).getVisibility());
		assertEquals(DataManager.notice_title_en, AppRun.text(card, R.id.txt_notice_title));
		assertTrue(AppRun.text(card, R.id.txt_notice_desc).startsWith("Points earned today"));
		card.findViewById(R.id.btn_notice_close).performClick();
		// The preference key holds the time the notice was last closed.
		String time = "notice_" + DataManager.notice_id + "_time";
		// Only 60 s later the notice stays hidden; 25 hours later it shows again.
		card = reopen(passed(card, time, 60));
		assertEquals(View.GONE, card.findViewById(R.id.bg_notice).getVisibility());

		card = reopen(passed(card, time, 25 * 3600));
		assertEquals(View.VISIBLE, card.findViewById(R.id.bg_notice).getVisibility());
		// Skip followed by close stops the notice even after another 25 hours.
		card.findViewById(R.id.btn_notice_skip).performClick();
		card.findViewById(R.id.btn_notice_close).performClick();
		assertEquals(View.GONE, reopen(passed(card, time, 25 * 3600)).findViewById(R.id.bg_notice).getVisibility());
	}

	@Test
	public void cardLinksOpenTheirPages() throws Exception {
		AppRun.home();
		Activity card = card(CARD, "Melvo2024");
		String token = DataManager.getUser().accesstoken;
		card.findViewById(R.id.btn_address).performClick();
		Intent web = opens(FullWebActivity.class);
		assertEquals(DataManager.formLRProfileLink(Global.WEB_LR_ADDRESS, token), web.getStringExtra("url"));
		assertEquals("addressTap", web.getStringExtra("type"));
		// A fresh token is used as it is; opening the page does not mark it expired.
		assertFalse(DataManager.isTokenExpire(DataManager.getUser().token_expire));

		// a refused refresh opens the page with the token held rather than refreshing for ever
		card = card(CARD, "Melvo2024");
		token = DataManager.getUser().accesstoken;
		BackendServer.expireToken(token);
		card.findViewById(R.id.btn_address).performClick();
		assertEquals(DataManager.formLRProfileLink(Global.WEB_LR_ADDRESS, token), opens(FullWebActivity.class).getStringExtra("url"));

		int[] buttons = { R.id.btn_extra, R.id.btn_redeem, R.id.btn_manncard, R.id.btn_subclub_question };
		String[] urls = { Global.URL_EARNPOINT_EN, Global.URL_USEPOINT_EN, Global.URL_MANNCAD_EN + "?isLogin=yes",
				DataManager.getConfig().subclub_url_en };
		for (int i = 0; i < buttons.length; i++) {
			card.findViewById(buttons[i]).performClick();
			assertEquals(urls[i], opens(WebActivity.class).getStringExtra("url"));
		}
		card.findViewById(R.id.barcode_layout).performClick();
		opens(PointActivity.class);

		// Entries of the bottom chooser in order; apply opens the entry that is current.
		Class<?>[] pages = { MainActivity.class, StoreListActivity.class, PointActivity.class, BonusPointActivity.class,
				RedeemActivity.class, TimeActivity.class };
		ViewPager chooser = card.findViewById(R.id.scroll_layout);
		assertEquals(pages.length, chooser.getAdapter().getCount());
		for (int i = 0; i < pages.length; i++) {
			chooser.setCurrentItem(i);
			card.findViewById(R.id.btn_bottom_apply).performClick();
			opens(pages[i]);
		}
		Global.URL_SHOW_BOTTOM_REDEEM = 0;
		card = reopen(card);
		chooser = card.findViewById(R.id.scroll_layout);
		// With URL_SHOW_BOTTOM_REDEEM at 0 the chooser has four entries, and TimeActivity moves to
		// index 3.
		assertEquals(4, chooser.getAdapter().getCount());
		chooser.setCurrentItem(3);
		card.findViewById(R.id.btn_bottom_apply).performClick();
		// Restored before the assertion, so a failed opens does not leave the static flag at 0 for
		// later tests.
		Global.URL_SHOW_BOTTOM_REDEEM = 1;
		opens(TimeActivity.class);
	}

	static void canWrite(Context app, boolean allowed) {
		// Grants or denies the WRITE_SETTINGS app op for this process's uid and package through
		// the shadow AppOpsManager.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void cardRaisesTheBrightnessAndAsksUntilToldNotTo() throws Exception {
		Context app = AppRun.home();
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
		Activity card = card(CARD, "Melvo2024");
		// With write access the card sets its window to full brightness (1.0) even though the
		// system value was set to 100; a delta of 0 demands an exact match.
		assertEquals(1.0f, card.getWindow().getAttributes().screenBrightness, 0);

		canWrite(app, false);
		card = reopen(card);
		assertEquals(card.getString(R.string.permission_in_brightness), message());
		press(BUTTON_POSITIVE);
		// The positive button sends the user to the system page that manages write-settings access
		// and waits for its result.
		Intent ask = shadowOf(card).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, ask.getAction());
		canWrite(app, true);
		// The card retries once it has the result, and access is now granted.
		shadowOf(card).receiveResult(ask, Activity.RESULT_OK, null);
		assertEquals(1.0f, card.getWindow().getAttributes().screenBrightness, 0);

		canWrite(app, false);
		card = reopen(card);
		press(BUTTON_NEGATIVE);
		// Declining once offers a second dialog that asks whether to ask again.
		assertEquals(card.getString(R.string.permission_in_brightness_ask_again), message());
		press(BUTTON_NEGATIVE);
		card = reopen(card);
		// Declining the second dialog with its negative button keeps the question for the next
		// opening.
		assertEquals(card.getString(R.string.permission_in_brightness), message());
		press(BUTTON_NEGATIVE);
		// The positive button on the second dialog stops the question: after the reopen the newest
		// dialog is still this same object.
		press(BUTTON_POSITIVE);
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		reopen(card);
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}
}
