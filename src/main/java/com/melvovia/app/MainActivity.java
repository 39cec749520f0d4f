/*
 * Runs the app's home screen: a banner carousel that advances by itself, a set of shortcut
 * buttons, and a dialog to pick the language. onCreate routes push-notification extras through
 * showView, builds the carousel from cached DataManager data, and starts worker threads that
 * refresh the banners and check the login device; their results come back to the main thread
 * through fetchHandler and LoginDeviceHandler. The auto-scroll is a loop of delayed SCROLL_WHAT
 * messages on MyHandler, and each one schedules the next. Choosing a language saves it, broadcasts
 * a locale action, and the receiver registered in onResume answers by restarting the activity.
 */
package com.melvovia.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.melvovia.app.include.ImageLoader;
import com.melvovia.app.include.Language;
import com.melvovia.app.include.MyImageButton;
import com.melvovia.app.session.Banner;
import com.melvovia.app.session.Config;
import com.melvovia.app.session.DataManager;
import com.melvovia.app.session.User;
import com.melvovia.app.sticker.StickerPack;
import com.melvovia.app.sticker.StickerPackDetailsActivity;
import com.melvovia.app.sticker.StickerPackLoader;
import com.melvovia.app.sticker.StickerPackValidator;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BaseActivity {

	/**
	 * Receiver for the broadcast sent by setLanguage; it is registered in onResume and
	 * unregistered in onPause, so it restarts this screen only while the screen is in the
	 * foreground.
	 */
	private LocaleBroadcastReceiver br = new LocaleBroadcastReceiver();
    /**
     * Login button whose image is swapped in onResume and after logout to match the login state,
     * the language and the layout flag.
     */
    private ImageButton btn_login;

	/**
	 * Banners shown in the carousel. They are loaded from DataManager in onCreate and again by
	 * fetchHandler after the background refresh, and MyHandler uses the list size to wrap the page
	 * index.
	 */
	private ArrayList<Banner> bannerList = new ArrayList<Banner>();
	/**
	 * Language dialog, built once in onCreate and shown from the settings menu item.
	 */
	private AlertDialog.Builder alert;
	
    private ViewPager myViewPager;
    private CirclePageIndicator myIndicator;
	private LayoutInflater mInflater;
    private MyPagerAdapter myAdapter;
    
	private int phscPage;
	
	/**
	 * Delay between automatic banner advances, passed to sendScrollMessage when scrolling starts
	 * and again after each advance.
	 */
	private long interval=10000;  // 10秒
	public static long sleep_time = 0;
	/**
	 * Message code that MyHandler treats as "advance one banner"; onDestroy removes pending
	 * messages with this code.
	 */
	private final int SCROLL_WHAT=100;
	/**
	 * Runs the auto-scroll loop on the main thread.
	 */
	private MyHandler handler = new MyHandler();
	
	private ImageLoader imageLoader;   

	/**
	 * One inflated banner view per bannerList entry, in the same order; the pager adapter serves
	 * its pages from this list.
	 */
	private List<View> mListViews;
	
	/**
	 * Analytics tracker from the application object; each navigation sets a screen name and sends
	 * a screen-view hit.
	 */
	private Tracker mTracker;
	
	private ArrayList<StickerPack> stickerPackList;

    /**
     * Sets up the screen in this order: the dialog and intent routing, then the buttons, then the
     * carousel from cached data, then the background refreshes, and last any web page the
     * launching intent asked for.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialises the Fresco image pipeline that its drawee views rely on to load images.
        Fresco.initialize(this);
        
        MelvoviaApplication application = (MelvoviaApplication) getApplication();
		mTracker = application.getDefaultTracker();
        
		// Both buttons go through setLanguage, which saves the choice and restarts the screen:
		// English uses locale "en" with an empty country, and the other button uses "zh" with
		// "TW".
		alert = new AlertDialog.Builder(this);
        alert.setIcon(android.R.drawable.ic_dialog_info);
        alert.setPositiveButton(getResources().getText(R.string.agree_alert_english),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	setLanguage("en","");
            }
		});
        alert.setNegativeButton(getResources().getText(R.string.agree_alert_chinese),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	setLanguage("zh","TW");
            }
		}); 
        
        alert.setMessage(getResources().getText(R.string.agree_alert_content));        

        Intent i = getIntent();
        // A non-null keepInHome keeps the user on this screen. A URL-scheme launch whose url_home
        // is "1" forces it, so the automatic jump to the card screen below is skipped.
        String keepInHome = (String) i.getSerializableExtra("keepInHome");
        // When the app was opened through its URL scheme and the link is not marked as logged in,
        // the login screen opens first.
        if(DataManager.url_scheme == true){
        	if(DataManager.url_login == false) {
        		General.openLoginActivity(this, "0");
        	}
        	if(DataManager.url_home.equals("1"))
        		keepInHome = "yes";
        }
        // Push payload fields; a non-null type means the activity was launched from a
        // notification.
        String type  = (String) i.getSerializableExtra("type");
        String extra = (String) i.getSerializableExtra("extra");
        String msgid = (String) i.getSerializableExtra("msgid");
        String ftype = (String) i.getSerializableExtra("ftype");
        
        
        // A notification launch goes straight to showView. Otherwise, a logged-in user without
        // keepInHome is sent on to the card screen, except right after a language change, when
        // update_lang is 0. In that case the flag is set to -1, so only the restart caused by
        // setLanguage stays on this screen and later launches redirect again.
        if(type != null){
        	showView(type,extra,msgid,ftype);
        }else{
	        if(DataManager.update_lang != 0) {
		        if(keepInHome == null) {
		        	if(DataManager.checkLogin()) {
			        	General.openCardActivityNoAnimation(MainActivity.this);
		        	}
		        }
	        } else {
	        	DataManager.update_lang = -1;
	        }
        }

        btn_login = findViewById(R.id.btn_home_login);
        btn_login.setOnClickListener(new loginButtonListener());

        ImageButton btn_clock = findViewById(R.id.btn_clock);
        btn_clock.setOnClickListener(new clockButtonListener());
        // When LAYOUT_TIMER_BTN is 1, the clock button is hidden and given a transparent image,
        // but its listener stays attached.
        if( Global.LAYOUT_TIMER_BTN == 1 ) {
        	btn_clock.setVisibility(View.INVISIBLE);
        	btn_clock.setImageResource(R.drawable.transparent);
        }
        
        ImageButton btn_home1 = findViewById(R.id.btn_home1);
        btn_home1.setOnClickListener(new home1ButtonListener());
        
        ImageButton btn_home2 = findViewById(R.id.btn_home2);
        btn_home2.setOnClickListener(new home2ButtonListener());
        
        ImageButton btn_home3 = findViewById(R.id.btn_home3);
        btn_home3.setOnClickListener(new home3ButtonListener());
        
        ImageButton btn_home4 = findViewById(R.id.btn_home4);
        btn_home4.setOnClickListener(new home4ButtonListener());
        
        // Two alternative button tables. The four-button table shows by default, and
        // LAYOUT_HOME_BTN 1 switches to the two-button table. The default table is then made
        // INVISIBLE rather than GONE, so it still takes up its layout space.
        TableLayout table_layout     = findViewById(R.id.table_layout);
        TableLayout table_layout_new = findViewById(R.id.table_layout_new);
      
        // The buttons in the alternative table reuse the listeners of btn_home1 and btn_home2, so
        // both layouts do the same thing.
        ImageButton btn_home1_new = findViewById(R.id.btn_home1_new);
        btn_home1_new.setOnClickListener(new home1ButtonListener());
        
        ImageButton btn_home2_new = findViewById(R.id.btn_home2_new);
        btn_home2_new.setOnClickListener(new home2ButtonListener());
        
        table_layout.setVisibility(View.VISIBLE);
        table_layout_new.setVisibility(View.GONE);
        if(Global.LAYOUT_HOME_BTN == 1) {
	        table_layout.setVisibility(View.INVISIBLE);
	        table_layout_new.setVisibility(View.VISIBLE);	        
        }
        
        ImageButton btn_tou = findViewById(R.id.btn_tou);
        btn_tou.setOnClickListener(new touButtonListener());
        
        ImageButton btn_tnc = findViewById(R.id.btn_tnc);
        btn_tnc.setOnClickListener(new tncButtonListener());
        
        ImageButton btn_pics = findViewById(R.id.btn_pics);
        btn_pics.setOnClickListener(new picsButtonListener());
        
        ImageButton btn_privacy = findViewById(R.id.btn_privacy);
        btn_privacy.setOnClickListener(new privacyButtonListener());
        
		// The carousel is built first from the banners DataManager already holds, so something
		// shows before the refresh ends; setScrollBanner does nothing when the list is empty.
		bannerList = DataManager.getBannerList();
		myViewPager = findViewById(R.id.scroll_layout);
		myIndicator = findViewById(R.id.indicator);
		setScrollBanner();

		// With no network, the no-network screen opens and neither background request starts.
		if(DataManager.checkNetwork(this)) {
			// Fetches banners off the main thread. The finally block posts to fetchHandler even
			// when the fetch throws, so the carousel is always rebuilt from the current list.
			new Thread(){ 
		        public void run() { 
		            try{ 
		            	DataManager.fetchBannerList();
		            }catch(Exception e){ 
		                e.printStackTrace(); 
		            }finally {
		            	fetchHandler.sendEmptyMessage(0);
		            }
		        } 
		    }.start(); 
			
		    // The login-device check runs only when DataManager holds no user. The worker thread
		    // writes its result to ldResult, and LoginDeviceHandler reads it after the message
		    // arrives.
		    if( DataManager.getUser() == null ) {
		    	new Thread(){ 
			        public void run() { 
			            try{ 
			            	ldResult = DataManager.getLoginDevice();
			            	
			            }catch(Exception e){ 
			                e.printStackTrace(); 
			            }finally {
			            	LoginDeviceHandler.sendEmptyMessage(0);
			            }
			        } 
			    }.start(); 
		    }
		} else {
			General.openNoNetworkActivity(this);
		}

		// Intent extras can ask for the e-coupon page or the check-login page at once; both are
		// off by default (0 and false).
		int openEcouponWeb = i.getIntExtra("openEcouponWeb", 0);
		if( openEcouponWeb == 1 ) {
			goEcoupon();
		}
		
		int openCheckloginWeb = i.getIntExtra("openCheckloginWeb", 0);
		Boolean isOpenUrl     = i. getBooleanExtra("isOpenUrl", false);
		
		if( openCheckloginWeb == 1) {
			// Uses the URL stored in DataManager.url_checklogin, which the banner listener also
			// sets when a check-login banner is tapped.
			goCheckLogin(DataManager.url_checklogin, isOpenUrl);
		}		
    }
	
	/**
	 * Handler created on the main thread, so the carousel rebuild after the banner fetch touches
	 * views on the right thread.
	 */
	private Handler fetchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 更新Banner
			bannerList = DataManager.getBannerList();
			setScrollBanner();
		}
	};
	
	/**
	 * Status and message from getLoginDevice, replaced by the worker thread.
	 */
	private ArrayList<String> ldResult = new ArrayList<String>();
	/**
	 * When the status is "no", shows a dialog with the returned message, and OK opens the login
	 * screen; any other status does nothing.
	 */
	private Handler LoginDeviceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// The result holds the status and the message; it stays empty when the request failed
			if( ldResult != null && ldResult.size() >= 2 ) {
				String result = ldResult.get(0);
				String alMsg  = ldResult.get(1);
				
				if( result.equals("no") ) {
	        		AlertDialog.Builder ldAlert = new AlertDialog.Builder(MainActivity.this);
	                ldAlert.setIcon(android.R.drawable.ic_dialog_info);
	                ldAlert.setPositiveButton(getResources().getText(R.string.alert_ok),new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                		General.openLoginActivity(MainActivity.this, "0");
	                    }
	        		});
	                ldAlert.setMessage(alMsg);
	                ldAlert.show();
				}
			}
		}
	};
	
	/**
	 * Each time the screen comes back to the foreground, it logs a Home screen view, may hand over
	 * to the landing screen, refreshes the login button, resizes the banner pager and registers
	 * the locale receiver.
	 */
	@Override
	protected  void onResume() { 
	     super .onResume();   		
			mTracker.setScreenName("Home");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    
	    // When DataManager.checkNull reports true, the landing screen starts and this activity
	    // finishes. The rest of onResume still runs, including registering the receiver, which
	    // onPause undoes.
	    if(DataManager.checkNull(getApplicationContext()) == true){
			Intent it = new Intent(getApplicationContext(),LandingActivity.class);
			startActivity(it);
			this.finish();
		}
	    
		// A logged-in user gets the logout image. Otherwise the image depends on the language, and
		// LAYOUT_LOGIN_BTN 1 replaces the default with the alternate image.
		if(DataManager.checkLogin()) {
			btn_login.setImageResource(R.drawable.btn_home_logout_selector);
		} else {
			if( Language.getLang() == Global.LANG_EN ) {
				btn_login.setImageResource(R.drawable.btn_home_login_new);
				if( Global.LAYOUT_LOGIN_BTN == 1 )
					btn_login.setImageResource(R.drawable.btn_home_login_new2);
			} else {
				btn_login.setImageResource(R.drawable.btn_home_login_new_zh);
				if( Global.LAYOUT_LOGIN_BTN == 1 )
					btn_login.setImageResource(R.drawable.btn_home_login_new_zh2);
			}
		}	
		
		if( bannerList.size() > 0 ) {
		
	        // The pager's width is known only after layout, so a one-shot global-layout listener
	        // sets its height from that width.
	        ViewTreeObserver viewTreeObserver = myViewPager.getViewTreeObserver();
	        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	        	@SuppressWarnings("deprecation")
				@SuppressLint("NewApi")
				@Override
	        	public void onGlobalLayout() {
	        		float w = 0;
	        		float h = 0;

	        		// Banners keep a 640:600 width-to-height ratio. For a pager 1080 pixels wide,
	        		// h = 1080 * 600 / 640 = 1012.5, which the int cast truncates to 1012.
	        		float x = 640;
	        		float y = 600;

	        		w = myViewPager.getWidth();
	        		h = w * y / x;

	        		// The pager gets explicit pixel width and height through new RelativeLayout
	        		// params.
	        		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        		layoutParams.width = (int) w;
	        		layoutParams.height = (int) h;
	        		myViewPager.setLayoutParams(layoutParams);

	        		// The listener removes itself after the first pass. Setting the params
	        		// triggers another layout, and without removal the listener would run on every
	        		// pass. Before Jelly Bean only the older removal method name exists.
	        		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	        			myViewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        		} else {
	        			myViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	        		}
	        	}
	        });
		}
		
		// Registered here and unregistered in onPause, so each resume and pause pair registers the
		// receiver once.
		IntentFilter filter = new IntentFilter();  
		filter.addAction("com.melvovia.app.locale"); 
		registerReceiver(br, filter);	    
	}
	
	@Override
	protected  void onPause() { 
	     super. onPause();     
	     unregisterReceiver(br);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending scroll message so the handler does not keep advancing the pager of a
		// destroyed activity.
		handler.removeMessages(SCROLL_WHAT);
	}
	
    /**
     * Back does not finish this activity. It starts the home screen as a new task, which sends the
     * app to the background and keeps this activity alive; returning false reports the key as not
     * handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			ret = false;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the settings item is handled here; it shows the language dialog built in onCreate.
        if(id == R.id.action_settings){
        	alert.show();
        	return true;
        }
        return super.onOptionsItemSelected(item);
    };
	
    
	/**
	 * Click handler tied to one banner. It picks the Chinese or English URL for the current
	 * language and dispatches on it: "sticker" opens sticker packs; "register" or the fixed
	 * online-submission prefix opens login with code "1000"; "goecoupon" opens the e-coupon page;
	 * anything containing "checklogin" is stored and opened by goCheckLogin; everything else opens
	 * as web content. A null or empty URL does nothing.
	 */
	private class imageButtonListener implements View.OnClickListener {
		private Banner banner;
		public imageButtonListener(Banner obj){
			this.banner = obj;
		}
		
		public void onClick(View v) {
			String url = banner.url_ct;
			if(Language.getLang() == Global.LANG_EN)
				url = banner.url_en;
			if(url != null){
				if(!url.equals("")){					
					if(url.equals("sticker")){
						showSticker();    
						mTracker.setScreenName("Web - Banner -  Sticker");
						mTracker.send(new HitBuilders.ScreenViewBuilder().build());
					} else if(url.startsWith("https://app2.shopapp.example/MNS_OnlineReg/index.aspx") || 
							  url.equals("register")) {        // Online submission
						General.openLoginActivity(MainActivity.this, "1000");
					} else if(url.equals("goecoupon")) {
						goEcoupon();
						mTracker.setScreenName("Web - Banner - Ecoupon");
						mTracker.send(new HitBuilders.ScreenViewBuilder().build());
					} else if(url.contains("checklogin")) {
						DataManager.url_checklogin = url;
						goCheckLogin(url);										
					} else {					
						
						// A URL containing mann-card-dollars is replaced with the fixed page for
						// the current language and forced to open in the app. Because popup is
						// changed on the Banner itself, later taps take the same path.
						if ( url.contains("mann-card-dollars")) {
							banner.popup = "N";
							
							url = Global.URL_MANNCAD_ZH;
							if( Language.getLang() == Global.LANG_EN )
								url = Global.URL_MANNCAD_EN;
						} 

						// When popup is "Y", the URL goes to General.openWeb. Otherwise it is
						// handled in the app, and the route depends on the text after its last
						// dot.
						if(banner.popup.equals("Y")){
							General.openWeb(MainActivity.this, url);
						}else{
							if(url.contains(".")){     // 內開或外開
                           
								// The extension is everything from the last dot, lowercased. For
								// a/b/file.PDF it is ".pdf", which opens in the PDF screen. For
								// a/b.html?x=1 it is ".html?x=1", which matches no listed type, so
								// the page opens in the web screen.
								String extension = url.substring(url.lastIndexOf("."));
								extension = extension.toLowerCase();
								
								if(extension.equals(".pdf") || extension.equals(".doc") || extension.equals(".docx") || extension.equals(".csv")
										|| extension.equals(".xls") || extension.equals(".xlsx") || extension.equals(".ppt") || extension.equals(".pptx")){
									if( extension.equals(".pdf") ) {   // pdf 內開
										General.openPdfActivity(MainActivity.this, url, 0);
									} else {
										General.openWeb(MainActivity.this, url);   // 其他關檔 外開
									}
								} else {	    				
									// Login state is added as an isLogin query parameter, joined
									// with & when a query already exists. For a logged-in user,
									// b.html?x=1 becomes b.html?x=1&isLogin=yes; for a logged-out
									// user, b.html becomes b.html?isLogin=no.
									url = url + (url.contains("?") ? "&isLogin=" : "?isLogin=");
									if(DataManager.checkLogin())
										url += "yes";
									else
										url += "no";
									
									General.openWebActivity(MainActivity.this, url, 0);
								}
							} else {
								
					    		// A URL with no dot opens in the web screen as it is, except that
					    		// a mann-card-dollars URL gets ?isLogin= and the login state
					    		// appended.
					    		if ( url.contains("mann-card-dollars")) {
									url = url + "?isLogin=";
									if(DataManager.checkLogin())
										url += "yes";
									else
										url += "no";								
					    		}

								General.openWebActivity(MainActivity.this, url, 0);
							}
						}					
						// Every URL that reaches this branch logs the same generic banner screen
						// view, however it was opened.
						mTracker.setScreenName("Web - Banner");
						mTracker.send(new HitBuilders.ScreenViewBuilder().build());
					}
				}
			}
		}
	}

    /**
     * Opens the privacy page for the current language in the web screen and skips a null or empty
     * URL; the screen view is sent in every case.
     */
    private class privacyButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			String url = Global.URL_PRIVACY_ZH;
	        if(Language.getLang() == Global.LANG_EN)
	        	url = Global.URL_PRIVACY_EN;
	        
	        if(url != null){
		    	if(!url.equals("")){
		    		General.openWebActivity(MainActivity.this, url, 0);
		    	}
		    }
	        mTracker.setScreenName("Web - PRIVACY");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

    /**
     * Same pattern as the privacy button, using the PICS URLs.
     */
    private class picsButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			String url = Global.URL_PICS_ZH;
	        if(Language.getLang() == Global.LANG_EN)
	        	url = Global.URL_PICS_EN;
	        
	        if(url != null){
		    	if(!url.equals("")){
		    		General.openWebActivity(MainActivity.this, url, 0);
		    	}
		    }
	        mTracker.setScreenName("Web - PICS");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

    /**
     * Same pattern, using the URL_TOU constants.
     */
    private class tncButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			String url = Global.URL_TOU_ZH;
	        if(Language.getLang() == Global.LANG_EN)
	        	url = Global.URL_TOU_EN;
	        
	        if(url != null){
		    	if(!url.equals("")){
		    		General.openWebActivity(MainActivity.this, url, 0);
		    	}
		    }
	        mTracker.setScreenName("Web - TNC");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
    
    /**
     * Takes the terms URL from the server config instead of a constant. With no config loaded,
     * nothing opens, but the screen view is still sent.
     */
    private class touButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			Config c = DataManager.getConfig();
			if(c != null){
			    String url = c.android_tnc_url_ct;
			    if(Language.getLang() == Global.LANG_EN)
			    	url = c.android_tnc_url_en;
			    
			    if(url != null){
			    	if(!url.equals("")){
			    		General.openWebActivity(MainActivity.this, url, 0);
			    	}
			    }
			}
			mTracker.setScreenName("Web - TOU");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
    
    private class clockButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			General.openClockActivity(MainActivity.this);
		}
	}
    
    /**
     * Asks for confirmation before calling the hotline from the config. The message fills the
     * rx_call_alert format with the number, and OK dials it; nothing happens when no config is
     * loaded.
     */
    private class home1ButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			Config c = DataManager.getConfig();
			
			if(c != null){
				String phone = c.rx_hotline;
				String strFormat = getResources().getString(R.string.rx_call_alert);
				String msg = String.format(strFormat, phone);
				
				AlertDialog.Builder rxAlert = new AlertDialog.Builder(MainActivity.this);
				rxAlert.setIcon(android.R.drawable.ic_dialog_info);
				rxAlert.setPositiveButton(getResources().getText(R.string.alert_ok),new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	// The config is read again when OK is pressed, so the number dialled is
		            	// the one held at that moment.
		            	Config c = DataManager.getConfig();
		    		    String  phone = c.rx_hotline;
		    			General.openTel(MainActivity.this, phone);
		            }
				});
				rxAlert.setNegativeButton(getResources().getText(R.string.rx_alret_cancel), null);
				rxAlert.setMessage(msg);
				rxAlert.show();
			}			
		}
	}

    /**
     * Opens the same e-coupon post as a banner with "goecoupon".
     */
    private class home4ButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			goEcoupon();				
		}
    }    
    
    /**
     * A logged-in user goes to the card screen; anyone else goes to login with code "0".
     */
    private class home3ButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			if(DataManager.checkLogin() == true) {
				General.openCardActivity(MainActivity.this);
			} else{
				General.openLoginActivity(MainActivity.this, "0");			
			}
		}
    }

    private class home2ButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			// Opens the store-finder page in an external browser through an ACTION_VIEW intent.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shopapp.example/store-finder"));
            startActivity(browserIntent);
		}
    }
    
    /**
     * Behaves the same as home3ButtonListener; only the button image shows the login state.
     */
    private class loginButtonListener implements View.OnClickListener {
    	public void onClick(View v) {
        	if(DataManager.checkLogin() == true){
				General.openCardActivity(MainActivity.this);
					
        	} else{
        		General.openLoginActivity(MainActivity.this, "0");        		
			}
    	}
	}
	
    /**
     * Handles a two-item dialog choice: index 0 opens offers, and index 1 logs out through
     * DataManager, then resets the login button with the same language and layout rules as
     * onResume.
     */
    private class logoutAlertButtonListener implements DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch(which){
				
						case 0:
								General.openOfferActivity(MainActivity.this);
	
						
								break;
			        	
			        	
			        	case 1:
			        		
			        		DataManager.logout(MainActivity.this.getBaseContext());

							if( Language.getLang() == Global.LANG_EN ) {
								btn_login.setImageResource(R.drawable.btn_home_login_new);
								if( Global.LAYOUT_LOGIN_BTN == 1 )
									btn_login.setImageResource(R.drawable.btn_home_login_new2);
							} else {
								btn_login.setImageResource(R.drawable.btn_home_login_new_zh);
								if( Global.LAYOUT_LOGIN_BTN == 1 )
									btn_login.setImageResource(R.drawable.btn_home_login_new_zh2);
							}
	            			break;
	        	}
		}
	}
	
	/**
	 * Each SCROLL_WHAT message moves one page forward and schedules the next after interval, so
	 * the carousel cycles until the messages are removed. With 3 banners the pages go 0, 1, 2,
	 * then 3 >= 3 wraps back to 0.
	 */
	private class MyHandler extends Handler {
		public void handleMessage(Message msg) {
           super.handleMessage(msg);
           switch (msg.what) {
               case SCROLL_WHAT:
            	   /**
            	    * 當发现当前页是最后一張時， setCurrentItem(index) index為0，重新由第一張開始
            	    */
            	   int cPage = myViewPager.getCurrentItem();
            	   int newPage = cPage+1;

            	   if(newPage >= bannerList.size())
            		   newPage = 0;
            	   
            	   myViewPager.setCurrentItem(newPage);
            	   sendScrollMessage(interval);
                   break;
            }
		} 
	}
	
	/**
	 * Adapter over mListViews that uses the older View-based PagerAdapter callbacks. Each page key
	 * is the prebuilt view itself, so isViewFromObject is an identity check.
	 */
	private class MyPagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
               // The bounds check skips removal when the list has been rebuilt shorter than the
               // position being destroyed.
               if (mListViews.size() > 0 && arg1 < mListViews.size()) {
                      ((ViewPager) arg0).removeView(mListViews.get(arg1));
               }
        }
		
		/**
		 * Records the pager's current page in phscPage after each update.
		 */
		public void finishUpdate(View container) {
			int tPage = myViewPager.getCurrentItem();
			if (tPage != phscPage) {
				phscPage = tPage;
			}
		}

        @Override
        public int getCount() {
               return mListViews.size();
        }

        @Override
        public Object instantiateItem(View arg0, int arg1) {
               ((ViewPager) arg0).addView(mListViews.get(arg1), 0);
               return mListViews.get(arg1);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
               return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * No pager state is saved or restored.
         */
        @Override
        public Parcelable saveState() {
               return null;
        }
		
		public void startUpdate(View container) {
		}
	}

    /**
     * Rebuilds the whole carousel from bannerList: one main_image view per banner, a fresh
     * ImageLoader and adapter, page 0, and auto-scroll restarted. It runs from onCreate and again
     * after the fetch, and the second call replaces the first views. An empty list leaves the
     * pager as it was.
     */
    private void setScrollBanner() {

		if( bannerList.size() > 0 ) {
			
	        // 載入每個panel的內容
			this.mListViews = new ArrayList<View>();
	        this.mInflater = getLayoutInflater();
	        this.imageLoader = new ImageLoader(this);
	        
	        for (int bannerIndex = 0; bannerIndex < this.bannerList.size(); bannerIndex ++) {
	            View contentView = this.mInflater.inflate(R.layout.main_image, null);
	            Banner obj = this.bannerList.get(bannerIndex);
	            setPhotosContent(contentView, obj);
	            this.mListViews.add(contentView);
	        }
	        
	        myAdapter = new MyPagerAdapter();
	        myViewPager.setAdapter(myAdapter);
	        myIndicator.setViewPager(myViewPager);
	        myViewPager.setCurrentItem(0);
	        // sendScrollMessage clears any pending scroll message first, so calling this again
	        // after a refresh does not start a second loop.
	        startAutoScroll();	  // 設定自動捲動
	
	        myIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				public void onPageSelected(int arg0) {
				}
				  
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
				
				public void onPageScrollStateChanged(int arg0) {
				} 
			});
		}
	}

    /**
     * Binds one banner view: the click listener is tied to this Banner, and the image URL is
     * chosen by language. An empty URL shows a transparent image instead of starting a load.
     */
    private void setPhotosContent(View view, Banner obj) {
    	MyImageButton btn_image = view.findViewById(R.id.btn_image);  
    	btn_image.setOnClickListener(new imageButtonListener(obj));
    	
    	String imgLink = obj.image_ct;
		if(Language.getLang() == Global.LANG_EN)
			imgLink = obj.image_en;
		Log.d("ShopApp", "banner:" + imgLink);
		
		if(imgLink.equals("")){
			btn_image.setImageResource(android.R.color.transparent);
		}else{
			imageLoader.DisplayImage(imgLink, btn_image);
		}
	}

    /**
     * The first advance happens one interval after this call, not at once.
     */
    public void startAutoScroll() {
		sendScrollMessage(interval);
	}
	
	private void sendScrollMessage(long delayTimeInMills) {
		// Removing before sending keeps at most one scroll message queued.
		handler.removeMessages(SCROLL_WHAT);
		handler.sendEmptyMessageDelayed(SCROLL_WHAT, delayTimeInMills);
	}
	
	/**
	 * Opens the check-login page with isOpenUrl false.
	 */
	private void goCheckLogin(String url) {
		goCheckLogin(url, false);
	}
	
	/**
	 * Appends isLogin (Y or N), cardNo and lang (ch or en) to the URL and opens it through
	 * openWebActivityPost with an empty post body. The card number stays empty unless the user is
	 * logged in and a User is held. For example, a logged-in English user with card 123 gets
	 * url?isLogin=Y&cardNo=123&lang=en.
	 */
	private void goCheckLogin(String url, Boolean isOpenUrl) {
		String is_login = "N";
		String card_id  = "";

	 	if(DataManager.checkLogin()) {
			User u = DataManager.getUser();
			if( u != null ) {
				is_login = "Y";
				card_id  = u.card_id;
			}
		}
				
		String lang = "ch";
		if(Language.getLang() == Global.LANG_EN)
			lang = "en";
		
		General.openWebActivityPost(MainActivity.this, url+"?isLogin="+is_login+"&cardNo="+card_id+"&lang="+lang, "", isOpenUrl);
		
		mTracker.setScreenName("Web - Banner - Check login");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	/**
	 * Posts the device id, card number and a checksum to the e-coupon page. The checksum is
	 * DataManager.md5 of "Mann-" + device id + "-" + plain card number, computed before
	 * genBase64Str encodes the number, so s covers the plain value while mno carries the encoded
	 * one. For a logged-out user, the hashed text ends in "-" and mno is empty.
	 */
	private void goEcoupon() {
		String deviceid = DataManager.uuid;
		String card_id  = "";
		
		if( DataManager.checkLogin() ) {
			User u = DataManager.getUser();
			if( u != null )
				card_id = u.card_id;
		}
		
		String tmp = "Mann-"+deviceid+"-"+card_id;
		String checksum = DataManager.md5(tmp);
		
		if( !card_id.equals("") )
			card_id = DataManager.genBase64Str(card_id);
		
		String url = Global.WEB_ECOUPON;
		
    	String lang = "ch";
		if(Language.getLang() == Global.LANG_EN)
			lang = "en";
		
		String postBody = "uid="+deviceid+"&mno="+card_id+"&s="+checksum+"&lang="+lang;
		General.openWebActivityPost(MainActivity.this, url, postBody);
    	
		mTracker.setScreenName("Web - Banner - Ecoupon");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
	
	/**
	 * Resets update_lang to 0 so the restarted onCreate skips the card redirect, then sets the
	 * default Locale and saves the choice. The broadcast makes LocaleBroadcastReceiver restart
	 * this activity, and the device is registered again in the background.
	 */
	private void setLanguage(String lang , String country){
		DataManager.update_lang = 0;
		
    	Locale locale = new Locale(lang , country );
    	Locale.setDefault(locale);

    	//儲存語系
    	SharedPreferences preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();

    	// Any language other than "en" is stored as LANG_ZHT.
    	if(lang.equals("en")){
    		Language.setLang(Global.LANG_EN);
    		editor.putInt("lang", Global.LANG_EN);
    	}else{
    		Language.setLang(Global.LANG_ZHT);
    		editor.putInt("lang", Global.LANG_ZHT);
    	}
    	// commit writes synchronously, so the saved language is stored before the broadcast
    	// triggers the restart.
    	editor.commit();
    	
    	Intent it = new Intent("com.melvovia.app.locale");
    	sendBroadcast(it);

    	
    	// 語系更新，對api傳至後台
    	if(DataManager.checkNetwork(this)) {
			new Thread() {        // 要把網路取資料的程式碼放在子執行緒上！
		        public void run() { 
		        	try{ 
		                DataManager.regDevice(getBaseContext(), "reg");	
		        	}catch(Exception e){ 
		                e.printStackTrace();
		            }
		        }
			}.start();
		}
	}

	/**
	 * Restarts the activity with its original intent so the views and resources reload in the new
	 * language. The same extras, a push type included, are delivered again.
	 */
	private class LocaleBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Intent it = getIntent();
			finish();
			startActivity(it);
		}
	}

	/**
	 * Routes a notification by its type code. Types 1 and 2 open extra as a URL, outside or inside
	 * the app. Type 3 opens the clock. Types 4, 6 and 7 need login, each with its own login code,
	 * and 5, 8 and 9 open their screens directly. Type 10 stores extra as the current coupon
	 * first. "0" and unknown codes open nothing. In every case, msgid and ftype go to
	 * DataManager.setPush in the background when online.
	 */
	private void showView(String type,String extra,String msgid,String ftype){
		
		if(type.equals("0")){
			
		}else if(type.equals("1")){
			// 開啟網頁 (外部)
			General.openWeb(MainActivity.this, extra);
			
		}else if(type.equals("2")){
			// 開啟網頁 (內部)
			General.openWebActivity(MainActivity.this, extra, 0);
			
			mTracker.setScreenName("Web - Push");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
			
		}else if(type.equals("3")){
	    	General.openClockActivity(MainActivity.this);
		}else if(type.equals("4")){
			// 身份證優惠 (需先登入)
			if(DataManager.checkLogin()) {
				General.openCardActivity(MainActivity.this);
			} else {
				General.openLoginActivity(MainActivity.this, "0");			
			}			
		}else if(type.equals("5")){
			// 身份證卡兌換
			General.openRedeemActivity(MainActivity.this);
		}else if(type.equals("6")){
			// 會員專享優惠
			if(DataManager.checkLogin()){					
				General.openOfferActivity(MainActivity.this);
			}else{					
				General.openLoginActivity(MainActivity.this, "7");
			}
		}else if(type.equals("7")){
			// 我的賞心錢
			if(DataManager.checkLogin()){			
				General.openPointActivity(MainActivity.this);
			}else{					
				General.openLoginActivity(MainActivity.this, "8");
			}
		}else if(type.equals("8")){
			// 最新積分
			General.openBonusPointActivity(MainActivity.this);
		}else if(type.equals("9")){
			// 查找門店
			General.openStoreActivity(MainActivity.this);
		}else if(type.equals("10")){
			// E 賞券
			
			DataManager.cCoupon = extra; 
			
			if(DataManager.checkLogin()) {
				General.openEcouponActivity(MainActivity.this);
			} else {
				General.openLoginActivity(MainActivity.this, "9");					
			}
		}
		
		// Copied into final locals so the anonymous thread can capture them.
		final String prid = msgid;
		final String nftype = ftype;
		if(DataManager.checkNetwork(this)) {
			new Thread() {        // 要把網路取資料的程式碼放在子執行緒上！
		        public void run() { 
		        	try{ 
		                DataManager.setPush(prid,nftype);	
		        	}catch(Exception e){ 
		                e.printStackTrace();
		            }
		        }
			}.start();
		}
	}
	
	/**
	 * Loads the sticker packs, runs the validator on each, and opens the details screen for the
	 * first pack with the up button hidden. An empty list opens nothing, and any exception from
	 * loading or validation is printed, so nothing opens then either.
	 */
	public void showSticker(){
		try {
			Context context = this.getBaseContext();
			if(context != null){
				stickerPackList = StickerPackLoader.fetchStickerPacks(context);
				if(stickerPackList.size() == 0){
				}
				
				for (StickerPack stickerPack : stickerPackList) {
					StickerPackValidator.verifyStickerPackValidity(context, stickerPack);
				}
				
				if(stickerPackList.size() > 0){
					Intent intent = new Intent(MainActivity.this, StickerPackDetailsActivity.class);
				    intent.putExtra("show_up_button", false);
				    intent.putExtra("sticker_pack", stickerPackList.get(0));
				    startActivity(intent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
