/*
 * Shows the web page named by the intent's "url" extra in a full-screen WebView and lets that page
 * drive the app by navigating to "js-call::" URLs. Callback intercepts these, splits them into a
 * function name, a value and a token, and dispatches to the tap handlers for language change,
 * closing, login-style flows and sign-out. All login-style flows share one path: login fetches the
 * profile by token on a worker thread, sets isLogin, then messages loginHandler, which finishes
 * the work on the main thread. Language changes store the choice, register the device again and
 * ask General to reopen the web screen with the same type.
 */
package com.melvovia.app.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.melvovia.app.BaseActivity;
import com.melvovia.app.General;
import com.melvovia.app.Global;
import com.melvovia.app.MelvoviaApplication;
import com.melvovia.app.R;
import com.melvovia.app.include.Language;
import com.melvovia.app.session.DataManager;
import com.melvovia.app.session.User;

import java.util.Locale;

public class FullWebActivity extends BaseActivity {
	private WebView webView;
	/**
	 * url is the first page loaded and is reloaded by onPageFinished; type is handed back when the
	 * language changes; input_accesstoken carries the token into the login thread.
	 */
	private String url,type,input_accesstoken;
	/**
	 * Written by the login thread and read by loginHandler after its message arrives; if the fetch
	 * throws, it keeps its previous value.
	 */
	private boolean isLogin;
	private Tracker mTracker;
	private AlertDialog.Builder alert;
	/**
	 * Shown by login and dismissed by loginHandler on either outcome.
	 */
	private ProgressDialog pDialog = null;

	@SuppressLint({"InlinedApi", "SetJavaScriptEnabled"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fullweb_page);
		
		MelvoviaApplication application = (MelvoviaApplication) getApplication();
		mTracker = application.getDefaultTracker();

		alert = new AlertDialog.Builder(this);
		alert.setIcon(android.R.drawable.ic_dialog_info);

		Intent i = getIntent();
		url = (String) i.getSerializableExtra("url");
		type = (String) i.getSerializableExtra("type");

		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		webView = findViewById(R.id.web_view);
		// Scale 1 together with overview mode and a wide viewport starts the page fully zoomed
		// out, so its whole width fits the screen.
		webView.setInitialScale(1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// setDisplayZoomControls exists only from Honeycomb on, hence the version check.
		if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
			webView.getSettings().setDisplayZoomControls(true);
		}
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		webView.setScrollbarFadingEnabled(false);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setBackgroundColor(getResources().getColor(R.color.bg_transparent));

		// Installed before loadWeb so that js-call links on the first page are already
		// intercepted.
		webView.setWebViewClient(new Callback());
		
		loadWeb(url);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	private void loadWeb(String url) {
		webView.loadUrl(url);
	}

	/**
	 * Without a network only the no-network screen opens; no dialog is shown and loginHandler is
	 * never messaged.
	 */
	private void login(String accesstoken) {
		if (DataManager.checkNetwork(this)) {
			input_accesstoken = accesstoken;
			// Indeterminate and not cancelable, so it blocks the screen until loginHandler
			// dismisses it.
			pDialog = ProgressDialog.show(this, null, getResources().getText(R.string.card_login_loading), true, false);
			Thread t = new Thread () {
				public void run() {
					try {
						// Server language code: "E" when the app language is English, otherwise
						// "C", e.g. LANG_ZHT gives "C".
						String lang = "C";
						if (Language.getLang() == Global.LANG_EN)lang = "E";
						isLogin = DataManager.fetchProfileListByToken(lang,input_accesstoken);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// In finally so loginHandler always runs and the progress dialog is always
						// dismissed, even when the fetch throws.
						loginHandler.sendEmptyMessage(0);
					}
				};
			};
			t.start();
		} else {
			General.openNoNetworkActivity(this);
		}
	}

	/**
	 * Built during activity construction on the main thread, so handleMessage runs there and may
	 * touch dialogs and preferences.
	 */
	private Handler loginHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (isLogin) {

				pDialog.dismiss();

				// Device login registration runs on its own thread and is not awaited; the
				// activity closes straight after.
				if (DataManager.checkNetwork(FullWebActivity.this)) {
					Thread t = new Thread () {
						public void run() {
							try {
								DataManager.setLoginDevice();
							} catch (Exception e) {
								e.printStackTrace();
							}
						};
					};
					t.start();
				}

				// The card number is saved under "cardno" in "MyPreferences" only when a user
				// object exists.
				User u = DataManager.getUser();
				if (u != null) {
					String aCardno = u.card_id;
					SharedPreferences preferences = getSharedPreferences("MyPreferences", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("cardno", aCardno);
					editor.commit();
				}

				closeTap();

			} else {

				pDialog.dismiss();

				// Reuses the shared builder; the OK button just closes the alert and the page
				// stays open.
				alert.setPositiveButton(getResources().getText(R.string.alert_ok), null);
				alert.setMessage(getResources().getText(R.string.card_login_error));
				alert.show();
			}

		}
	};

	private void goHome() {
		General.openMainActivityByWeb(this);
	}

	private void closeTap() {
		finish();
	}

	/**
	 * Any value other than "en" selects Traditional Chinese, e.g. "zh" gives zh_TW.
	 */
	private void langTap(String lang) {
		if (lang.equals("en")) {
			setLanguage("en", "");
		} else {
			setLanguage("zh", "TW");
		}
	}

	private void setLanguage(String lang, String country) {

		DataManager.update_lang = -1;

		Locale locale = new Locale(lang, country);
		// Changes the process-wide default locale, not just this screen.
		Locale.setDefault(locale);

		SharedPreferences preferences = getSharedPreferences("MyPreferences",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		if (lang.equals("en")) {
			Language.setLang(Global.LANG_EN);
			editor.putInt("lang", Global.LANG_EN);
		} else {
			Language.setLang(Global.LANG_ZHT);
			editor.putInt("lang", Global.LANG_ZHT);
		}
		editor.commit();

		// Offline, the choice and locale still change but the device is not registered again and
		// the screen is not reopened.
		if (DataManager.checkNetwork(this)) {
			Thread t = new Thread () {
				public void run() {
					try {
						DataManager.regDevice(getBaseContext(), "reg");
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// In finally so the screen reopens with the new language even if
						// registration throws; it is called from the worker thread.
						General.updateLangWebActivity(FullWebActivity.this, type);
					}
				};
			};
			t.start();
		}
	}

	/**
	 * These five handlers all run the same token login; they differ only in the page event that
	 * triggers them.
	 */
	private void loginTap(String accesstoken) {
		login(accesstoken);
	}

	private void regTap(String accesstoken) {
		login(accesstoken);
	}

	private void ftimeTap(String accesstoken) {
		login(accesstoken);
	}

	private void fpwdTap(String accesstoken) {
		login(accesstoken);
	}

	private void cpwdTap(String accesstoken) {
		login(accesstoken);
	}

	/**
	 * Logs out, opens the main screen and finishes before reporting a "Logout" screen view to
	 * analytics.
	 */
	private void signOutTap() {

		DataManager.logout(getBaseContext());
		General.openMainActivity(this);

		finish();

		mTracker.setScreenName("Logout");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * From API 22 the asynchronous removeAllCookies plus flush is used; older versions remove
	 * cookies inside a CookieSyncManager sync cycle and then force a sync.
	 */
	public static void clearCookies(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		} else {
			CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
			cookieSyncMngr.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncMngr.stopSync();
			cookieSyncMngr.sync();
		}
	}

	private class Callback extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Pages call the app through "js-call::function::value::token" URLs
			if (url.startsWith("js-call")) {

				// Example: "js-call::signTap::success::abc" splits into function signTap, value
				// success and token abc; any missing part stays "".
				String[] urlArray = url.split("::");
				String jsfunction = "", jsvalue = "", accesstoken = "";

				if (urlArray.length > 1)jsfunction = urlArray[1];
				if (urlArray.length > 2)jsvalue = urlArray[2];
				if (urlArray.length > 3)accesstoken = urlArray[3];

				if (url.contains("::")) {
					String[] arr = url.split("::");
					if (arr.length > 1) {
						jsfunction = arr[1];
					}
				}
				// Each known function consumes the URL; langTap ignores an empty value, and the
				// sign, continue and save events log in only when the value is "success".
				if (jsfunction.equals("langTap")) {
					if (!jsvalue.equals("")) {
						langTap(jsvalue);
					}
					return true;
				} else if (jsfunction.equals("closeTap")) {
					closeTap();
					return true;
				} else if (jsfunction.equals("signTap")) {
					if (jsvalue.equals("success")) {
						loginTap(accesstoken);
					}
					return true;
				} else if (jsfunction.equals("regContinueTap")) {
					if (jsvalue.equals("success")) {
						regTap(accesstoken);
					}
					return true;
				} else if (jsfunction.equals("ftimeContinueTap")) {
					if (jsvalue.equals("success")) {
						ftimeTap(accesstoken);
					}
					return true;
				} else if (jsfunction.equals("fpwdContinueTap")) {
					if (jsvalue.equals("success")) {
						fpwdTap(accesstoken);
					}
					return true;
				} else if (jsfunction.equals("cpwdSaveTap")) {
					if (jsvalue.equals("success")) {
						cpwdTap(accesstoken);
					}
					return true;
				} else if (jsfunction.equals("signOutTap")) {
					signOutTap();
					return true;
				}
			}
			// Any other URL, including a js-call with an unknown function, is loaded into this
			// same WebView instead of leaving the app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {        
			super.onLoadResource(view, url);
		}

		/**
		 * When a particular profile page finishes loading, the activity's starting url (the outer
		 * field, not nurl) is loaded again.
		 */
		public void onPageFinished(WebView view, String nurl) {
			if(nurl.equals("https://dfhub.melvovia.com.hk/profile.aspx")) {   
				loadWeb(url);
			}
		}
		
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(FullWebActivity.this);
			builder.setTitle(getString(R.string.ssl_error_title));
			builder.setMessage(getString(R.string.ssl_error_msg));
			builder.setPositiveButton(getString(R.string.ssl_error_pos), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
				}
			}); 
			builder.setNegativeButton(getString(R.string.ssl_error_neg), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
				}
			}); 

			final AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
}
