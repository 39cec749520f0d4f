/*
 * Shows a web page or an HTML string passed in the launching Intent, and lets that page drive
 * native screens. onCreate reads the "url", "type", "postBody" and "isOpenUrl" extras and sets up
 * the WebView. It then renders the string as HTML, loads document links directly, or goes through
 * loadWeb, which fills in the card id and may POST. Pages call back by navigating to "js-call"
 * URLs, which Callback intercepts and sends to login, home, point, registration or open-URL
 * actions. A login runs on a worker thread and reports to loginHandler, which reads the flags and
 * DataManager.url_openurl set earlier to choose the next screen.
 */
package com.melvovia.app.web;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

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

/**
 * The Class WebActivity.
 */
public class WebActivity extends BaseActivity {
	
	/** The url. */
	private String url;
	
	/**
	 * Form body from the "postBody" extra; loadWeb and goLogin call equals on it, so the extra
	 * must be present, and a non-empty value switches loadWeb to a POST and goLogin to login mode
	 * "9".
	 */
	private String postBody;
	
	/** The alert. */
	private AlertDialog.Builder alert;
	
	/**
	 * Result of the last login attempt, written by the worker thread in login and read by
	 * loginHandler once its message arrives.
	 */
	private boolean isLogin;
	
	/**
	 * Set by loadWeb when the URL carried a "#FPWD" marker; while true, the login and home buttons
	 * forward taps to the page's JavaScript instead of navigating natively.
	 */
	private boolean isFPwd;
	
	/**
	 * Set with isBackPoint by the js-call dispatch before a login starts; loginHandler checks home
	 * first, then point, and otherwise falls back to the pending open-URL or goLogin.
	 */
	private boolean isBackHome;
	
	private boolean isBackPoint;
	
	/** The p dialog. */
	private ProgressDialog pDialog = null;
	
	/**
	 * Its icon mirrors DataManager.checkLogin: set here at creation, reset by logout, and
	 * refreshed by loginHandler.
	 */
	private ImageButton btn_login;
	
	private WebView webView;
	
	/**
	 * Credentials copied by login so the worker thread reads them from fields rather than from the
	 * method's parameters.
	 */
	private String input_card_id;
	private String input_password;
	
	/**
	 * Analytics tracker from the application, used by goReg to record a screen view.
	 */
	private Tracker mTracker;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.web_page);
        
        // Obtain the shared Tracker instance.
        MelvoviaApplication application = (MelvoviaApplication) getApplication();
        mTracker = application.getDefaultTracker();
        
        alert = new AlertDialog.Builder(this);
		alert.setIcon(android.R.drawable.ic_dialog_info);
        
        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new loginButtonListener());
        
        if(DataManager.checkLogin()){
			btn_login.setImageResource(R.drawable.btn_logout_selector);
		}else{
			btn_login.setImageResource(R.drawable.btn_login_selector);
		}
        
        ImageButton btn_home = findViewById(R.id.btn_home);
        btn_home.setOnClickListener(new homeButtonListener());
        
        ImageButton btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new backButtonListener());

        
        Intent i = getIntent();
    	url = (String) i.getSerializableExtra("url");
    	// Defaults to 0; only 1 treats the "url" extra as HTML markup rather than an address.
    	int type = i.getIntExtra("type", 0);
    	postBody = (String) i.getSerializableExtra("postBody");
    	
    	
    	int currentapiVersion = Build.VERSION.SDK_INT; 
        
        webView = findViewById(R.id.web_view);
        webView.setInitialScale(1); // start fully zoomed out
        webView.getSettings().setJavaScriptEnabled(true); // enable javascript
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // allow javascript to open windows
        webView.getSettings().setLoadWithOverviewMode(true); // auto resize content to fit the page
        webView.getSettings().setUseWideViewPort(true); // auto resize content to fit the page
        webView.getSettings().setBuiltInZoomControls(true); // enable zoom
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB){
        	webView.getSettings().setDisplayZoomControls(true); // show the zoom controls
        } 
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY); // keep the scroll bar out of the content
        webView.setScrollbarFadingEnabled(false); // always display the scroll bar
        webView.setWebChromeClient(new WebChromeClient()); // set chrome client to support open new page
        webView.setBackgroundColor(getResources().getColor(R.color.bg_transparent));
        
        webView.setWebViewClient(new Callback()); // set my webview client

        if (type == 1) {
        	webView.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
        } else {
	        if (url.contains(".")) {
	        	String extension = url.substring(url.lastIndexOf("."));
	        	extension = extension.toLowerCase();
	        	
	        	if (extension.equals(".pdf")||
	        		extension.equals(".doc")||extension.equals(".docx")||
	        		extension.equals(".csv")||extension.equals(".xls")||extension.equals(".xlsx")||
	        		extension.equals(".ppt")||extension.equals(".pptx")) {
	        		webView.loadUrl(url);
	        	} else {
	        		loadWeb(url);
	        	}
	        } else {
	        	loadWeb(url);
	        }
        }
        
        // After the first load, immediately opens any pending DataManager.url_openurl, which
        // openUrl clears.
        Boolean isOpenUrl = i.getBooleanExtra("isOpenUrl", false);
        if (isOpenUrl) {
        	openUrl();
        }
    }
    
    /**
     * The parameter shadows the url field, so stripping "#FPWD" here leaves the field unchanged.
     */
    private void loadWeb(String url) {
    	
    	// Reset on every call so a marker from an earlier load does not linger.
    	isFPwd = false;
    	if (url.contains("#FPWD")) {
    		url = url.replace("#FPWD", "");
    		isFPwd = true;
    	}
    	
    	String nurl = url;
    	User u = DataManager.getUser();
    	if (u!=null) {
    		// Filled only for a logged-in user and an empty card_id value: with card id "123",
    		// "a?card_id=&x=1" becomes "a?card_id=123&x=1"; replace acts on every "card_id=" in
    		// the URL.
    		if (url.contains("card_id=&")) {
    			String card_id = u.card_id;
    			String card_id_str = "card_id="+card_id;
    			nurl = nurl.replace("card_id=", card_id_str);
    		}
    	}
    	
    	// Zoom is turned off for posted pages, and the body is encoded with the platform default
    	// charset by getBytes().
    	if (!postBody.equals("")) {
        	webView.getSettings().setBuiltInZoomControls(false); // disable zoom
        	webView.postUrl(nurl, postBody.getBytes());		
        } else {
        	webView.loadUrl(nurl);		
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    /**
	 * Login.
	 *
	 * @param card_id the card_id
	 * @param password the password
	 */
	private void login(String card_id, String password) {
		// Without a network no thread starts and loginHandler is never called; the no-network
		// screen opens instead.
		if (DataManager.checkNetwork(this)) {
			input_card_id = card_id;
			input_password = password;
			// Indeterminate and not cancelable, so it stays until loginHandler dismisses it in
			// either branch.
			pDialog = ProgressDialog.show(this, null, getResources().getText(R.string.card_login_loading), true, false);
			new Thread() {
				@Override
				public void run() {
					try {
						String lang = "C";
						// The profile call takes "E" for English and "C" for any other language.
						if (Language.getLang() == Global.LANG_EN) lang = "E";
						isLogin = DataManager.fetchProfileList(lang, input_card_id, input_password);
					} catch (Exception e) {
						isLogin = false;
						e.printStackTrace();
					} finally {
						// Sent in finally so the handler runs even when the fetch throws, which
						// guarantees the progress dialog is dismissed.
						loginHandler.sendEmptyMessage(0);
					}
				}
			}.start();
		} else {
			General.openNoNetworkActivity(this);
		}
	}
	
	/**
	 * Go home.
	 */
	private void goHome() {
		General.openMainActivityByWeb(this);
	}
	
	/**
	 * Go login.
	 */
	private void goLogin() {
		// Logged-in users go to the card screen. Otherwise the login mode is "9" for posted pages.
		// URLs containing "checklogin" get "12" with a pending open-URL or "11" without one, and
		// only that branch also finishes this activity. Anything else gets "0".
		if (DataManager.checkLogin()){
			General.openCardActivity(this);
		} else {
			if (!postBody.equals("")) {
				General.openLoginActivity(this, "9");
			} else if (url.contains("checklogin")) {
				// if openurl exist, after login then open this page
				String newUrl = DataManager.url_openurl;
				if (newUrl != null && !newUrl.equals("")) {
					General.openLoginActivity(this, "12");
				} else {
					General.openLoginActivity(this, "11");
				}
				this.finish();
			} else {
				General.openLoginActivity(this, "0");
			}
		}
	}
	
	/**
	 * Go point.
	 */
	private void goPoint() {
		General.openPointActivity(this);
	}
	
	/**
	 * Go reg.
	 */
	private void goReg() {
		String lang = "cn";
		if (Language.getLang() == Global.LANG_EN) lang = "en";
		
		// Registration page on the API domain with "cn" or "en" as the lang parameter, opened
		// without clearing the activity stack.
		String url = Global.API_DOMAIN + Global.WEB_REG + "?lang=" + lang;
		General.openWebActivityWithoutClear(this, url, 0);
		
		// Analytics
		mTracker.setScreenName("Web - Member Registration");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	/**
	 * Consumes the pending URL by opening it and then clearing it to "", so it opens only once.
	 */
	private void openUrl() {
		String newUrl = DataManager.url_openurl;
		if (newUrl != null && !newUrl.equals("")) {
			General.openWeb(this, newUrl);
			DataManager.url_openurl = "";
		}
	}
	
	private class backButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Steps back through the page history first and closes the activity only when there is
			// none.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
		}
	}
	
	/**
	 * Handles clicks on the login button.
	 */
	private class loginButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isFPwd) {
				// if forget password then send click to WebPage
				webView.loadUrl("javascript:loginTap()");
			} else {
				goLogin();
			}
		}
	}
	
	/**
	 * Handles clicks on the home button.
	 */
	private class homeButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isFPwd) {
				// if forget password then send click to WebPage
				webView.loadUrl("javascript:homeTap()");
			} else {
				goHome();
			}
		}
	}
	
	/**
	 * Index 0 opens the offer screen. Index 1 logs out, resets the login icon, returns to the main
	 * screen and finishes. Any other value only dismisses the dialog.
	 */
	private class logoutAlertButtonListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			switch (which){
				case 0 :
					General.openOfferActivity(WebActivity.this);
				break;
				
				case 1 :
					// logout
					DataManager.logout(getBaseContext());
					btn_login.setImageResource(R.drawable.btn_login_selector);
					
					// return to home
					General.openMainActivity(WebActivity.this);
					finish();
				break;
			}
		}
	}
	
	private class Callback extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String jsfunction = "";
			String card_id = "";
			String password = "";
			
			if (url.startsWith("js-call")) {
				// Single-colon form: "js-call:loginTap:123:pw" splits into
				// ["js-call","loginTap","123","pw"], giving function loginTap, card 123 and
				// password pw.
				String[] arr = url.split(":");
				if (arr.length>1) {
					jsfunction = arr[1];
				}
				if (arr.length>2) {
					card_id = arr[2];
				}
				if (arr.length>3) {
					password = arr[3];
				}
				if (url.contains("::")) {
					String[] arr1 = url.split("::");
					if (arr1.length>1) {
						jsfunction = arr1[1];
					}
				}
				
				if (jsfunction.equals("loginTap")) {
					isBackHome = false;
					isBackPoint = false;
					
					// Either credential empty means no login attempt; the user is sent to the
					// native login flow instead.
					if (card_id.equals("")||password.equals("")) {
						// goto login page
						goLogin();
						return true;
					} else {
						// start login
						login(card_id, password);
						return true;
					}
				}
				else if (jsfunction.equals("homeTap")) {
					isBackHome = true;
					isBackPoint = false;
					
					if (card_id.equals("")||password.equals("")) {
						// goto main page
						goHome();
					} else {
						// start login
						login(card_id, password);
					}
					return true;
				}
				else if (jsfunction.equals("pointTap")) {
					isBackHome = false;
					isBackPoint = true;
					
					if (card_id.equals("")||password.equals("")) {
						// goto point page
						goPoint();
					} else {
						// start login
						login(card_id, password);
					}
					return true;
				}
				else if (jsfunction.equals("cpointTap")) {
					isBackHome = false;
					isBackPoint = false;
					
					if (DataManager.checkLogin()) {
						General.openMainActivityWithCard(WebActivity.this);
					} else {
						General.openLoginActivity(WebActivity.this, "10");
					}
					return true;
				}
				else if (jsfunction.equals("joinTap")) {
					isBackHome = false;
					isBackPoint = false;
					
					goReg();
					return true;
				}
				else if (jsfunction.equals("openUrl")) {
					// The target is the third "::" segment; anything after a further "::" is
					// dropped.
					String[] arr1 = url.split("::");
					if (arr1.length>2) {
						String newUrl = arr1[2];
						if (newUrl!=null && !newUrl.equals("")) {
							General.openWeb(WebActivity.this, newUrl);
						}
					}
					return true;
				}
				else if (jsfunction.equals("openUrlAndBack")) {
					String[] arr1 = url.split("::");
					if (arr1.length>2) {
						String newUrl = arr1[2];
						if (newUrl!=null && !newUrl.equals("")) {
							General.openWeb(WebActivity.this, newUrl);
							finish();
						}
					}
					return true;
				}
				else if (jsfunction.equals("loginTapAndOpen")) {
					isBackHome = false;
					isBackPoint = false;
					
					// Counts as logged in only when checkLogin passes and a User object exists.
					Boolean isLogin = false;
					// check user is login
					if(DataManager.checkLogin()){
						User u = DataManager.getUser();
						if (u!=null) isLogin = true;
					}
					
					// get openurl from input
					String newUrl = "";
					String[] arr1 = url.split("::");
					if (arr1.length>2) {
						newUrl = arr1[2];
					}
					
					if (isLogin) {
						if (newUrl!=null && !newUrl.equals("")) {
							General.openWeb(WebActivity.this, newUrl);
						}
					} else {
						// Stored so that, after login, loginHandler or the "12" login mode can
						// open it.
						DataManager.url_openurl = newUrl;
						goLogin();
					}
					
					return true;
				}
				else if (jsfunction.equals("loginTapWithPassAndOpen")) {
					isBackHome = false;
					isBackPoint = false;
					
					Boolean isLogin = false;
					// check user is login
					if(DataManager.checkLogin()){
						User u = DataManager.getUser();
						if (u!=null) isLogin = true;
					}
					
					// get card id, password and openurl from input
					String newUrl = "";
					// Expected form "js-call::loginTapWithPassAndOpen::card::pw::url"; missing
					// segments stay empty, and login is attempted even with empty credentials.
					String[] arr1 = url.split("::");
					if (arr1.length>2) {
						card_id = arr1[2];
					}
					if (arr1.length>3) {
						password = arr1[3];
					}
					if (arr1.length>4) {
						newUrl = arr1[4];
					}
					
					if (isLogin) {
						if (newUrl!=null && !newUrl.equals("")) {
							General.openWeb(WebActivity.this, newUrl);
						}
					} else {
						login(card_id, password);
						// Set after the worker starts, but loginHandler runs on the main thread
						// only after this callback returns, so it sees the stored URL.
						DataManager.url_openurl = newUrl;
					}
					
					return true;
				}
			} else if (url.startsWith("manningsapp:")) {
				General.openWeb(WebActivity.this, url);
				return true;
			}
			
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}
		
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
		    AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
		    builder.setTitle(WebActivity.this.getString(R.string.ssl_error_title));
		    builder.setMessage(WebActivity.this.getString(R.string.ssl_error_msg));
		    builder.setPositiveButton(WebActivity.this.getString(R.string.ssl_error_pos), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            handler.cancel();
		        }
		    });
		    builder.setNegativeButton(WebActivity.this.getString(R.string.ssl_error_neg), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            handler.cancel();
		        }
		    });
		    final AlertDialog dialog = builder.create();
		    dialog.show();
		}
	}
	   
	/**
	 * Handles the result of a login attempt.
	 */
	private Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isLogin) {
				pDialog.dismiss();
				if (DataManager.checkNetwork(WebActivity.this)){
					// Records the login device on a separate thread without waiting; failures are
					// only printed.
					new Thread() {
		    			@Override
		    			public void run() {
		    				try{
		    					DataManager.setLoginDevice();
		    				} catch (Exception e) {
		    					e.printStackTrace();
		    				}
						}
					}.start();
				}
				
				User u = DataManager.getUser();
				if(u != null){
					String aCardno = u.card_id;
					// Saves the card number under "cardno" in "MyPreferences"; commit writes
					// synchronously.
					SharedPreferences preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE); 
					SharedPreferences.Editor editor = preferences.edit();
			        editor.putString("cardno", aCardno);
			        editor.commit();
				}
				
				// Order matters: home wins over point, and only when neither is set does the
				// pending open-URL or goLogin decide.
				if (isBackHome) {
					goHome();
				} else if (isBackPoint) {
					goPoint();
				} else {
					String newUrl = DataManager.url_openurl;
					if (newUrl != null && !newUrl.equals("")) {
						General.openWeb(WebActivity.this, newUrl);
						// check login status
						if(DataManager.checkLogin()){
							btn_login.setImageResource(R.drawable.btn_logout_selector);
						}else{
							btn_login.setImageResource(R.drawable.btn_login_selector);
						}
					} else {
						goLogin();
					}
				}
			} else {
				pDialog.dismiss();
				
				// Reuses the shared builder; a null listener makes OK just close the alert.
				alert.setPositiveButton(getResources().getText(R.string.alert_ok), null);
				alert.setMessage(getResources().getText(R.string.card_login_error));
				alert.show();
			}
		}
	};
	
}
