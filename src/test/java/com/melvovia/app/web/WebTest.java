/*
 * Tests WebActivity and the screens around it. It covers how a page is opened (loaded, posted or
 * shown as HTML), its back, home and login buttons, SSL errors, and the js-call: links a page
 * follows. Those links go through the WebViewClient's shouldOverrideUrlLoading to log in, open
 * screens or hand links to the browser. Pages are opened with the extras the app sets (url, type,
 * postBody), and each next screen is taken from AppRun.next and checked by class in opened. setUp
 * gives every test the database, a fixed UUID and an empty url_openurl.
 */
package com.melvovia.app.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.github.barteksc.pdfviewer.PDFView;
import com.melvovia.app.AppRun;
import com.melvovia.app.Global;
import com.melvovia.app.MainActivity;
import com.melvovia.app.NoNetworkActivity;
import com.melvovia.app.R;
import com.melvovia.app.card.CardActivity;
import com.melvovia.app.card.LoginActivity;
import com.melvovia.app.card.PointActivity;
import com.melvovia.app.session.DataManager;
import com.melvovia.stub.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

	/**
	 * A member that logs in successfully; the login tests depend on it.
	 */
	private static final String CARD = "8800123456";
	private static final String PASS = "Melvo2024";

	private Application app;
	private String promo;

	@Before
	public void setUp() {
		app = AppRun.host();
		promo = Global.SERVER + "/web/promo_en";
		DataManager.createDB(app);
		// The ecoupon post carries uid and an md5 built from it, so the id is fixed for the
		// expected body.
		DataManager.setUUID("web-test");
		// Cleared so a link saved by an earlier test is not opened; the loginTapAndOpen test
		// expects it empty again after use.
		DataManager.url_openurl = "";
	}

	/** Opens the page as General.openWebActivity and openWebActivityPost do. */
	private WebActivity open(String url, int type, String postBody) {
		Intent it = new Intent(app, WebActivity.class).putExtra("url", url).putExtra("type", type);
		// postBody is always put, "" when the page is not posted.
		return (WebActivity) AppRun.start(it.putExtra("postBody", postBody));
	}

	private static WebView web(Activity a) {
		return (WebView) a.findViewById(R.id.web_view);
	}

	/** Plays the page's part: the page loads the link. */
	private static void load(Activity a, String link) {
		WebView v = web(a);
		// Calls the client directly with the link, as the page would when the link is followed.
		shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, link);
		AppRun.settle(0);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** The next screen the app opens, which must be of this class. */
	private static Intent opened(Class<?> c) {
		Intent it = AppRun.next();
		assertEquals(c.getName(), it.getComponent().getClassName());
		return it;
	}

	/** Waits up to 5 s for the app to open the browser; its link. */
	private Uri browser() {
		Intent it = null;
		// The browser can be started from background work; 50 rounds of 100 ms give it up to 5 s.
		for (int i = 0; i < 50 && it == null; i++) {
			AppRun.settle(100);
			it = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		return it.getData();
	}

	@Test
	public void pageGetsTheCardIdAndBackWalksItsHistory() {
		assertTrue(DataManager.fetchProfileList("E", CARD, PASS));
		WebActivity page = open(Global.SERVER + "/web/offer?card_id=&lang=en", 0, "");
		String url = Global.SERVER + "/web/offer?card_id=" + CARD + "&lang=en";
		// The empty card_id in the url is filled from the stored member before loading.
		assertEquals(url, shadowOf(web(page)).getLastLoadedUrl());
		// the page's history: this page, then a link it followed
		shadowOf(web(page)).pushEntryToHistory(url);
		shadowOf(web(page)).pushEntryToHistory(promo);
		// Back goes back in the page's history while there is any and finishes the screen only at
		// the first page.
		click(page, R.id.btn_back);
		assertEquals(url, web(page).getUrl());
		assertFalse(page.isFinishing());
		click(page, R.id.btn_back);
		assertTrue(page.isFinishing());
	}

	@Test
	public void ecouponPageIsPostedAndHtmlIsShown() {
		click(AppRun.start(new Intent(app, MainActivity.class)), R.id.btn_home4);
		Intent it = opened(WebActivity.class);
		// uid, the member number (empty with no member) and s = md5 of "Mann-" + uid + "-", here
		// md5("Mann-web-test-"), then the language.
		assertEquals("uid=web-test&mno=&s=" + DataManager.md5("Mann-web-test-") + "&lang=en", it.getStringExtra("postBody"));
		WebView v = web(AppRun.start(it));
		// posted (postUrl), not loaded, and without zoom
		assertNull(shadowOf(v).getLastLoadedUrl());
		assertFalse(v.getSettings().getBuiltInZoomControls());

		// Type 1 shows the url extra itself as HTML through loadDataWithBaseURL.
		assertEquals("<p>Terms</p>", shadowOf(web(open("<p>Terms</p>", 1, ""))).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void homeAndLoginButtonsFollowThePagesKind() {
		WebActivity page = open(promo, 0, "");
		click(page, R.id.btn_home);
		assertEquals("yes", opened(MainActivity.class).getStringExtra("keepInHome"));
		click(page, R.id.btn_login);
		// Login's type follows the page: "0" for an ordinary page, "9" for the ecoupon page and
		// "11" for the checklogin page, which also closes.
		assertEquals("0", opened(LoginActivity.class).getStringExtra("type"));
		click(open(Global.WEB_ECOUPON, 0, "uid=x"), R.id.btn_login);
		assertEquals("9", opened(LoginActivity.class).getStringExtra("type"));
		WebActivity check = open(Global.SERVER + "/web/checklogin?isLogin=N", 0, "");
		click(check, R.id.btn_login);
		assertEquals("11", opened(LoginActivity.class).getStringExtra("type"));
		assertTrue(check.isFinishing());

		assertTrue(DataManager.fetchProfileList("E", CARD, PASS));
		click(open(promo, 0, ""), R.id.btn_login);
		// With a member stored, login opens the card instead of the login screen.
		opened(CardActivity.class);
	}

	@Test
	public void sslErrorIsToldAndNoPageGoesOn() {
		// The same SSL handling is checked on all three screens that host a WebView.
		Activity[] pages = { open(promo, 0, ""), AppRun.start(new Intent(app, LoginActivity.class).putExtra("type", "0")),
				AppRun.start(new Intent(app, FullWebActivity.class).putExtra("url", promo).putExtra("type", "profileTap")) };
		for (Activity page : pages) {
			final boolean[] proceeded = new boolean[1];
			WebView v = web(page);
			shadowOf(v).getWebViewClient().onReceivedSslError(v, new SslErrorHandler() {
				@Override
				public void proceed() {
					proceeded[0] = true;
				}
			}, null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.ssl_error_msg), shadowOf(dialog).getMessage().toString());
			// Dismissing the message must not proceed; proceed() sets the flag and fails the
			// check.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppRun.settle(0);
			assertFalse(page.getLocalClassName(), proceeded[0]);
		}
	}

	@Test
	public void tapsWithCardAndPasswordLogInAndGoOn() {
		DataManager.setUUID("web-login");
		// The card and password follow the tap name in the link, separated by colons.
		load(open(promo, 0, ""), "js-call:loginTap:" + CARD + ":" + PASS);
		opened(CardActivity.class);
		// A successful tap stores the card number in MyPreferences.
		assertEquals(CARD, app.getSharedPreferences("MyPreferences", 0).getString("cardno", ""));
		// The server learns of the login for this uid later; the loop waits up to 5 s.
		for (int i = 0; i < 50 && BackendServer.loginCard("web-login") == null; i++) {
			AppRun.settle(100);
		}
		assertEquals(CARD, BackendServer.loginCard("web-login"));

		// Logging out before each tap makes every tap log in again.
		DataManager.logout(app);
		load(open(promo, 0, ""), "js-call:homeTap:" + CARD + ":" + PASS);
		assertEquals("yes", opened(MainActivity.class).getStringExtra("keepInHome"));
		DataManager.logout(app);
		load(open(promo, 0, ""), "js-call:pointTap:" + CARD + ":" + PASS);
		opened(PointActivity.class);
		assertTrue(DataManager.checkLogin());
	}

	@Test
	public void refusedOrOfflineLoginDoesNotLogIn() {
		WebActivity page = open(promo, 0, "");
		load(page, "js-call:loginTap:" + CARD + ":wrong");
		// Waits until the latest dialog is no longer the progress dialog, that is, until the error
		// is shown.
		for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
			AppRun.settle(100);
		}
		assertEquals(app.getString(R.string.card_login_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(DataManager.checkLogin());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		load(page, "js-call:loginTap:" + CARD + ":" + PASS);
		// Offline, the tap goes to the no-network page instead of logging in.
		opened(NoNetworkActivity.class);
	}

	@Test
	public void cpointJoinAndOpenUrlLinks() {
		WebActivity page = open(promo, 0, "");
		load(page, "js-call::cpointTap");
		// cpointTap opens login with type "10" without a member, and MainActivity with type "4"
		// with one.
		assertEquals("10", opened(LoginActivity.class).getStringExtra("type"));
		assertTrue(DataManager.fetchProfileList("E", CARD, PASS));
		load(page, "js-call::cpointTap");
		assertEquals("4", opened(MainActivity.class).getStringExtra("type"));
		load(page, "js-call::joinTap");
		assertEquals(Global.API_DOMAIN + Global.WEB_REG + "?lang=en", opened(WebActivity.class).getStringExtra("url"));

		load(page, "js-call::openUrl::https://shop.example/a");
		assertEquals(Uri.parse("https://shop.example/a"), browser());
		// openUrl keeps the page open; openUrlAndBack closes it after handing the link to the
		// browser.
		assertFalse(page.isFinishing());
		load(page, "js-call::openUrlAndBack::https://shop.example/b");
		assertEquals(Uri.parse("https://shop.example/b"), browser());
		assertTrue(page.isFinishing());
	}

	@Test
	public void loginTapAndOpenOpensItsLinkOnceLoggedIn() {
		load(open(Global.SERVER + "/web/checklogin?isLogin=N", 0, ""), "js-call::loginTapAndOpen::https://shop.example/c");
		// Without a member the link waits behind login, which opens with type "12".
		assertEquals("12", opened(LoginActivity.class).getStringExtra("type"));
		// back from the login, the checklogin page is reopened to open the link
		AppRun.start(new Intent(app, WebActivity.class).putExtra("url", promo).putExtra("postBody", "").putExtra("isOpenUrl", true));
		assertEquals(Uri.parse("https://shop.example/c"), browser());
		assertEquals("", DataManager.url_openurl);

		load(open(promo, 0, ""), "js-call::loginTapWithPassAndOpen::" + CARD + "::" + PASS + "::https://shop.example/d");
		assertEquals(Uri.parse("https://shop.example/d"), browser());
		// loginTapWithPassAndOpen logs in first, so the next loginTapAndOpen opens its link at
		// once.
		assertTrue(DataManager.checkLogin());
		load(open(promo, 0, ""), "js-call::loginTapAndOpen::https://shop.example/e");
		assertEquals(Uri.parse("https://shop.example/e"), browser());
	}

	@Test
	public void pdfBannerIsDownloadedAndFittedToWidth() {
		ViewPager pager = (ViewPager) AppRun.start(new Intent(app, MainActivity.class)).findViewById(R.id.scroll_layout);
		// Waits up to 5 s for at least two banner pages to exist.
		for (int i = 0; i < 50 && pager.getChildCount() < 2; i++) {
			AppRun.settle(100);
		}
		Intent pdf = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			pager.getChildAt(i).findViewById(R.id.btn_image).performClick();
			Intent it = shadowOf(app).getNextStartedActivity();
			// Some banners start intents without a component, such as a browser view, so only the
			// one for PdfActivity is kept.
			if (it.getComponent() != null && it.getComponent().getClassName().equals(PdfActivity.class.getName())) {
				pdf = it;
			}
		}
		PdfActivity page = (PdfActivity) AppRun.start(pdf);
		PDFView view = (PDFView) page.findViewById(R.id.pdf_view);
		// Fitting to width happens after the PDF is loaded, so this polls up to 5 s.
		for (int i = 0; i < 50 && !view.isFittedToWidth(); i++) {
			AppRun.settle(100);
		}
		assertTrue(view.isFittedToWidth());
		assertTrue(view.getPageCount() > 0);
		click(page, R.id.btn_home);
		assertEquals("yes", opened(MainActivity.class).getStringExtra("keepInHome"));
		click(page, R.id.btn_login);
		opened(LoginActivity.class);
		click(page, R.id.btn_back);
		assertTrue(page.isFinishing());
	}
}
