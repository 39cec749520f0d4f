/*
 * Hosts a web login or registration page in a WebView and turns special "js-call" URLs from that
 * page into native actions. onCreate sets up the WebView, clears its cache, history and cookies,
 * and picks the login or register page from the "type" extra and the current language. When the
 * page reports success with an access token, login fetches the profile on a worker thread and
 * posts to loginHandler. On the main thread, loginHandler saves the card number and calls
 * showCard, which routes by type to the next screen. The type extra is shared state read by
 * onCreate, showCard and showBackPage.
 */
package com.melvovia.app.card;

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

public class LoginActivity extends BaseActivity 
{
	/**
	 * Page chosen in onCreate; fpwdTap reloads this same address.
	 */
	private String url;
	private WebView webView;
	private ProgressDialog pDialog = null;
	private AlertDialog.Builder alert;
	/**
	 * Raw "type" extra, possibly null: "1000" selects the register page in onCreate, and other
	 * values pick the destination in showCard.
	 */
	private String type;
	/**
	 * Token stored by login so the worker thread it starts can read it.
	 */
	private String input_accesstoken;
    private Tracker mTracker;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_page);

        MelvoviaApplication application = (MelvoviaApplication) getApplication();
        mTracker = application.getDefaultTracker();	
		
		alert = new AlertDialog.Builder(this);
		alert.setIcon(android.R.drawable.ic_dialog_info);
		
		Intent i = getIntent();
		// A missing extra leaves type null, which showCard handles by just closing this screen.
		type = (String) i.getSerializableExtra("type");
		
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		webView = findViewById(R.id.web_view);
		// Initial scale 1 together with overview mode and a wide viewport lets the page be zoomed
		// out to fit the screen width when it first loads.
		webView.setInitialScale(1);
		webView.getSettings().setJavaScriptEnabled(true);  	
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); 
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// setDisplayZoomControls exists only from API 11, hence the version check.
		if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			webView.getSettings().setDisplayZoomControls(true);
		}	
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setBackgroundColor(getResources().getColor(R.color.bg_transparent));
		// Callback sees every navigation, which is how the page's js-call URLs reach the native
		// methods below.
		webView.setWebViewClient(new Callback());

		// Cache, history and cookies are cleared before loading, so the page starts without any
		// earlier web session.
		webView.clearCache(true);
	    webView.clearHistory();
		clearCookies(this);

		String lang = "zh";
		if (Language.getLang() == Global.LANG_EN)
		{
			lang = "en";
		}
		// Example: with English selected this builds WEB_LR_DOMAIN + WEB_LR_LOGIN +
		// "&language=en"; any other language gives "&language=zh".
		url = Global.WEB_LR_DOMAIN + Global.WEB_LR_LOGIN + "&language=" + lang;
		if (type != null && type.equals("1000"))
		{
			url = Global.WEB_LR_DOMAIN + Global.WEB_LR_REGISTER + "&language=" + lang;
		}
		loadWeb(url);
		
		// Shows the login error once after entry through a URL scheme without a login, then clears
		// url_scheme so it is not shown again.
		if (DataManager.url_scheme && !DataManager.url_login)
		{
			alert.setPositiveButton(getResources().getText(R.string.alert_ok), null);
			alert.setMessage(getResources().getText(R.string.card_login_error));
			alert.show();
			DataManager.url_scheme = false;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// A screen view is sent on every resume, so returning to this screen counts again.
		mTracker.setScreenName("Login");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) 
	{
	}
	
	private void loadWeb(String url)
	{
		webView.loadUrl(url);
	}

	/**
	 * From API 22 the asynchronous removeAllCookies is followed by flush to persist the removal;
	 * older versions go through CookieSyncManager to write the change to storage.
	 */
	public static void clearCookies(Context context) 
	{
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
	    {
	        CookieManager.getInstance().removeAllCookies(null);
	        CookieManager.getInstance().flush();
	    } 
	    else 
	    {
	        CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(context);
	        cookieSyncMngr.startSync();
	        CookieManager cookieManager=CookieManager.getInstance();
	        cookieManager.removeAllCookie();
	        cookieManager.removeSessionCookie();
	        cookieSyncMngr.stopSync();
	        cookieSyncMngr.sync();
	    }
	}
	
	/**
	 * Without network only the no-network screen opens. Otherwise a modal, non-cancelable progress
	 * dialog is shown while the profile is fetched off the main thread, using "C" or "E" as the
	 * language code.
	 */
	private void login(String accesstoken)
	{
    	if(DataManager.checkNetwork(this)) 
		{	
    		input_accesstoken = accesstoken;
	        pDialog = ProgressDialog.show(LoginActivity.this, null, getResources().getText(R.string.card_login_loading), true, false);
	        
	        new Thread()
	    	{ 
	    		@Override 
	    		public void run()
	    		{  	    			
	    			try 
	    			{
	    				String lang = "C";
	    				if (Language.getLang() == Global.LANG_EN)
	    				{
	    					lang = "E";
	    				}
	    				
	    	    		// isLogin is written here on the worker thread and read by loginHandler
	    	    		// after the message below arrives.
	    	    		isLogin = DataManager.fetchProfileListByToken(lang, input_accesstoken);
	    			} 
	    			catch (Exception e) 
	    			{
	    				e.printStackTrace();
	    			} 
	    			finally 
	    			{
	    				// The message is sent in finally, so the dialog is dismissed even if the
	    				// fetch throws. isLogin then keeps its previous value, which starts as
	    				// false.
	    				loginHandler.sendEmptyMessage(0);
	    			}
	    		}
	        }.start();
		}
		else
		{ 
			General.openNoNetworkActivity(LoginActivity.this);
		}
	}
	
	// login finish action
    private Handler loginHandler = new Handler()
    {  
        // The Handler is built with no Looper argument, so it uses the looper of the thread that
        // creates the activity and runs on the main thread. Either branch dismisses the progress
        // dialog that login opened.
        @Override  
        public void handleMessage(Message msg)
        {               
            if(isLogin)
            {				
    			pDialog.dismiss();
    			
    			if(DataManager.checkNetwork(LoginActivity.this))
    			{
           			// setLoginDevice runs in a separate thread that nobody waits for, so showCard
           			// runs before it completes.
           			new Thread()
        	    	{ 
        	    		@Override 
        	    		public void run()
        	    		{
        	    			try 
        	    			{
        	    				DataManager.setLoginDevice();
        	    			} 
        	    			catch (Exception e) 
        	    			{
        	    				e.printStackTrace();
        	    			} 
        	    		}
        	        }.start();
    			}
    			
    			// save server updated info to preference
    	    	User u = DataManager.getUser();
            	// When no user is available, nothing is saved, but showCard still runs.
            	if(u != null)
            	{
            		String aCardno = u.card_id;    
            		
                	//save card_no to preference
            		SharedPreferences preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
            		SharedPreferences.Editor editor = preferences.edit();
            	    editor.putString("cardno", aCardno); 
            	    // commit writes to storage synchronously, on the main thread.
            	    editor.commit();
            	}
            	
    			showCard();
            }
            else
            { 
				pDialog.dismiss();
				
				alert.setPositiveButton(getResources().getText(R.string.alert_ok), null);
				alert.setMessage(getResources().getText(R.string.card_login_error));
				alert.show();
            }
        }                 
    };	
	
	private boolean isLogin;
	/**
	 * Example: type "3" opens the clock screen, then this activity finishes. Type null, "1", "5"
	 * or any value not listed just finishes.
	 */
	private void showCard()
	{
		if (type == null)
		{
			finish();
			return;
		}
		if (type.equals("0"))
		{
			General.openCardActivity(this);
		}
		else
		if (type.equals("1"))
		{
		}
		else
		if (type.equals("3"))
		{
			General.openClockActivity(this);
		}
		else
		if (type.equals("4"))
		{
			General.openStoreActivity(this);
		}
		else
		if (type.equals("5"))
		{
		}
		else
		if (type.equals("6"))
		{
			General.openNearbyActivity(this);
		}
		else
		if (type.equals("7"))
		{
			General.openOfferActivity(this);
		}
		else
		if (type.equals("8"))
		{
			General.openPointActivity(this);
		}
		else
		if (type.equals("9"))
		{
			General.openEcouponWebActivity(this);
		}
		else
		if (type.equals("10"))
		{
			General.openMainActivityWithCard(this);
		}
		else 
		if (type.equals("11"))
		{
			General.openCheckloginWebActivity(this);
		}
		else 
		if (type.equals("12"))
		{
			General.openCheckloginWebActivity(this, true);
		}			
		finish();	
	}
	
	private void goHome()
	{
		General.openMainActivityByWeb(this);
	}

	private void closeTap()
    {
		finish();
	}
	
	/**
	 * Expects type to be non-null. "9" reopens the e-coupon page, and "11" or "12" reopens the
	 * check-login page without the extra flag used by showCard for "12".
	 */
	private void showBackPage()
    {
		if (type.equals("9"))
		{
			General.openEcouponWebActivity(this);
		}
		else 
		if (type.equals("11") || type.equals("12"))
		{
			General.openCheckloginWebActivity(this);
		}
	}

	/**
	 * Any value other than "en" selects Traditional Chinese (zh, TW).
	 */
	private void langTap(String lang)
    {
		if (lang.equals("en"))
		{
			setLanguage("en", "");
		}
		else
		{
			setLanguage("zh", "TW");
		}
	}
	
	/**
	 * The language is set and saved before any network check, so it changes even when offline.
	 * Only with network is the device re-registered and the page reopened.
	 */
	private void setLanguage(String lang, String country)
	{
		DataManager.update_lang = -1;
		Locale locale = new Locale(lang, country);
		Locale.setDefault(locale);
	    
		// load preference or create preference
		SharedPreferences preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		if (lang.equals("en"))
		{
			Language.setLang(Global.LANG_EN);
			editor.putInt("lang", Global.LANG_EN); 
		}
		else
		{
			Language.setLang(Global.LANG_ZHT);
			editor.putInt("lang", Global.LANG_ZHT); 
		}
		editor.commit();
	    
    	if(DataManager.checkNetwork(this)) 
		{
	    	new Thread()
	    	{ 
	    		@Override 
	    		public void run()
	    		{   
	    			try 
	    			{
	    				DataManager.regDevice(LoginActivity.this.getBaseContext(), "reg");
	    			} 
	    			catch (Exception e) 
	    			{
	    				e.printStackTrace();
	    			} 
	    			finally 
	    			{	    				
	    				// Runs in finally, whether or not regDevice throws, and is called from the
	    				// worker thread.
	    				General.updateLangWebActivity(LoginActivity.this, "login");
	    			}
	    		}
	        }.start();
    	}
	}
	
	private void loginTap(String accesstoken)
    {
		login(accesstoken);
	}
	
	private void regTap(String accesstoken)
    {
		login(accesstoken);
	}
	
	private void ftimeTap(String accesstoken)
    {
	}
	
	/**
	 * The token is ignored; the original login or register page is loaded again.
	 */
	private void fpwdTap(String accesstoken)
    {
		loadWeb(url);
	}
	
	/**
	 * After a successful password change the returned token is used to log in, the same as a
	 * sign-in.
	 */
	private void cpwdTap(String accesstoken)
    {
		login(accesstoken);
	}
	
	private class Callback extends WebViewClient 
	{  
		@Override  
	    public boolean shouldOverrideUrlLoading(WebView view, String url) 
	    { 
			// Expected form "js-call::function::value::token". Example:
			// "js-call::signTap::success::abc" gives jsfunction "signTap", jsvalue "success" and
			// token "abc", which leads to loginHandler via loginTap("abc"). Missing parts stay "".
			if (url.startsWith("js-call"))
			{
				String[] urlArray = url.split("::");
				String jsfunction = "";
				String jsvalue = "";
				String accesstoken = "";
				if (urlArray.length > 1)
				{
					jsfunction = urlArray[1];
				}
				if (urlArray.length > 2)
				{
					jsvalue = urlArray[2];
				}
				if (urlArray.length > 3)
				{
					accesstoken = urlArray[3];
				}
				
				// Reads the same first field as above, so jsfunction keeps the same value.
				if (url.contains("::"))
				{
					String[] arr1 = url.split("::");
					if (arr1.length > 1)
					{
						jsfunction = arr1[1];
					}
				}
				
				// signTap, regContinueTap, fpwdContinueTap and cpwdSaveTap act only when the value
				// is "success", and langTap only when the value is non-empty. Otherwise the URL is
				// dropped.
				if (jsfunction.equals("langTap"))
				{
					if (!jsvalue.equals(""))
					{
						langTap(jsvalue);
					}
				}
				else 
				if (jsfunction.equals("closeTap"))
				{
					closeTap();
				}
				else 
				if (jsfunction.equals("signTap"))
				{
					if (jsvalue.equals("success"))
					{
						loginTap(accesstoken);
					}
				}
				else 
				if (jsfunction.equals("regContinueTap"))
				{
					if (jsvalue.equals("success"))
					{
						regTap(accesstoken);
					}
				}
				else
				if (jsfunction.equals("ftimeContinueTap"))
				{
					ftimeTap(accesstoken);
				}
				else
				if (jsfunction.equals("fpwdContinueTap"))
				{
					if (jsvalue.equals("success"))
					{
						fpwdTap(accesstoken);
					}
				}
				else
				if (jsfunction.equals("cpwdSaveTap"))
				{
					if (jsvalue.equals("success"))
					{
						cpwdTap(accesstoken);
					}
				}
				else
				{
					// unknown js-call: load it like any other url
					view.loadUrl(url);
				}
				// Returning true stops the WebView's default handling of the js-call URL.
				return true;
			}

	    	// load url
	    	view.loadUrl(url); 
	    	
	        // Every other URL is loaded into this same WebView, so links never leave for an
	        // outside browser.
	        return true;
	    }
		
	    @Override
	    public void onLoadResource(WebView view, String url) 
	    {
	    	super.onLoadResource(view, url);
	    }
	    
		@Override  
	    public void onPageFinished(WebView view, String url) 
	    {
		}   

		// tell the user of a certificate error; the page is not loaded over it
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
			builder.setTitle(getString(R.string.ssl_error_title));
			builder.setMessage(getString(R.string.ssl_error_msg));
			// Both buttons call cancel, so which one the user presses makes no difference to the
			// load.
			builder.setPositiveButton(getString(R.string.ssl_error_pos), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					handler.cancel();
				}
			});
			builder.setNegativeButton(getString(R.string.ssl_error_neg), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					handler.cancel();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};	
}
