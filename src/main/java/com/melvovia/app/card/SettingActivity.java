/*
 * Settings screen that applies the stored language to the process and resources before inflating
 * its layout, then wires a notification switch, a language chooser, a change-password link, logout
 * and a version label. The notification switch and a language change both call
 * DataManager.regDevice on a background thread, with a state string of "active", "unreg" or "reg".
 * A language change updates Language and saves "lang" in "MyPreferences"; when the network is up
 * it then reopens the screen through General.updateLangSettingActivity and finishes. Change
 * password refreshes an expired token on a worker thread, and refreshTokenHandler then reruns
 * goChangePwd on the main thread. The logout and language dialogs share one AlertDialog.Builder,
 * so each listener sets its own message and buttons before show().
 */
package com.melvovia.app.card;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.melvovia.app.General;
import com.melvovia.app.Global;
import com.melvovia.app.MelvoviaApplication;
import com.melvovia.app.R;
import com.melvovia.app.include.Language;
import com.melvovia.app.session.DataManager;
import com.melvovia.app.session.User;

import java.util.Locale;

public class SettingActivity extends Activity {

	private Tracker mTracker;
	private Switch swNotification_set;
	private TextView txtChangePwd_set,txtLang,txtLang_set,txtLogout,txtVersion_set;
	/**
	 * Shared by the logout and language dialogs; each listener overwrites the message and both
	 * buttons, so no dialog keeps the other's buttons.
	 */
	private AlertDialog.Builder alert;
	private	String versionName;
	private String regMsg;
	private ProgressDialog pDialog = null;
	/**
	 * Holds the refreshToken result, or "Y" when the refresh threw; while it is "Y", goChangePwd
	 * skips the expiry check and opens the web page instead of refreshing again.
	 */
	private String isError = "";
	/**
	 * Copy of the access token kept in a field so the refresh thread can read it.
	 */
	private String input_accesstoken;
	/**
	 * Tells refreshTokenHandler which action to resume; only "changePwdTap" is handled.
	 */
	private String refreshTokenType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Defaults to Traditional Chinese (zh_TW) and switches to English only when Language
		// reports LANG_EN.
		Locale locale = new Locale("zh", "TW");

		/*
		 * check current language.
		 */
		if (Language.getLang() == Global.LANG_EN) {
			locale = new Locale("en","");
		}

		// Done before super.onCreate and setContentView so the layout and strings inflated below
		// resolve in the chosen language.
		Locale.setDefault(locale);
		Configuration config = new Configuration();

		// API 24 and later also get a default LocaleList; older versions set a single locale
		// through updateConfiguration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			config.setLocale(locale);
			LocaleList localeList = new LocaleList(locale);
			LocaleList.setDefault(localeList);
			config.setLocales(localeList);
			getBaseContext().createConfigurationContext(config);
		} else {
			config.setLocale(locale);
			getResources().updateConfiguration(config,
					getResources().getDisplayMetrics());
		}

		// The same configuration is also pushed to system resources and base-context resources.
		Resources.getSystem().getConfiguration();
		Resources.getSystem().updateConfiguration(config,
				getResources().getDisplayMetrics());
		getBaseContext()
				.getResources()
				.updateConfiguration(config,
						getBaseContext().getResources().getDisplayMetrics());
		// The application context's resources get the locale too, so strings fetched through it
		// match this screen.
		Resources resources = getApplicationContext().getResources();
		Configuration overrideConfiguration = resources.getConfiguration();
		overrideConfiguration.setLocale(locale);

		resources.updateConfiguration(overrideConfiguration,
				resources.getDisplayMetrics());

		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_page);
		
		MelvoviaApplication application = (MelvoviaApplication) getApplication();
		mTracker = application.getDefaultTracker();
		alert = new AlertDialog.Builder(this);
		alert.setIcon(android.R.drawable.ic_dialog_info);
		
		ImageButton btn_back = findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new backButtonListener());
		
		swNotification_set = findViewById(R.id.swNotification_set);
		
		SharedPreferences preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
		String noti=preferences.getString("notification","");
		
		// Only "0" shows the switch off; an empty (never saved) value or any other value shows it
		// on.
		if(noti.equals("0")) swNotification_set.setChecked(false);
		else swNotification_set.setChecked(true);
		
		
		swNotification_set.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                
            	
                if(isChecked){
                    regMsg = "active";
                }else{
                    regMsg = "unreg";
                }
                
        		// With no network nothing is sent and the switch simply stays toggled.
        		if(DataManager.checkNetwork(SettingActivity.this)){
        			// Copied into a final local because the thread needs a fixed value, while the
        			// regMsg field can change on the next toggle.
        			final String state = regMsg;
        			new Thread(){
        				@Override
        				public void run() {
        					try {
        						
        						// A failed registration is only logged; the switch is not
        						// reverted.
        						DataManager.regDevice(getBaseContext(),state);
        						
        					} catch (Exception e) {
        						e.printStackTrace();
        					}
        				}
        			}.start();
        		}
                
                
            }
        });
		
		// Both the label and the value text open the same language dialog.
		txtLang_set = findViewById(R.id.txtChangeLang_set);
		txtLang_set.setOnClickListener(new langButtonListener());
		
		txtLang = findViewById(R.id.txtLang_set);
		txtLang.setOnClickListener(new langButtonListener());
		txtLang.setText(getResources().getString(R.string.agree_alert_chinese));
		if(Language.getLang()==Global.LANG_EN){
			txtLang.setText(getResources().getString(R.string.agree_alert_english));
		}
		
		txtChangePwd_set = findViewById(R.id.txtChangePwd_set);
		txtChangePwd_set.setOnClickListener(new changePwdButtonListener());
		txtLogout = findViewById(R.id.txtLogout_set);
		txtLogout.setOnClickListener(new logoutButtonListener());

		String sPackName = getBaseContext().getPackageName();
		// Stays "" if the package lookup fails, so the label then shows only the version prefix.
		versionName = "";
		try {
			versionName = getBaseContext().getPackageManager().getPackageInfo(sPackName, 0).versionName;
		}catch(PackageManager.NameNotFoundException e) {	
			e.printStackTrace();
		}
		txtVersion_set = findViewById(R.id.txtVersion_set);
		txtVersion_set.setText(getString(R.string.setting_version)+versionName);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// A screen-view hit is sent on every resume, not just the first.
		mTracker.setScreenName("Setting");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	private class backButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			finish();
		}
	}
	private class logoutButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			alert.setMessage(getResources().getText(R.string.logout_alert));
					alert.setPositiveButton(getResources().getText(R.string.logout_ok), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
							// The current user's card number is saved under "cardno" before
							// DataManager.logout, so it is still there after logout; commit writes
							// synchronously.
							User u = DataManager.getUser();
							if(u!=null){
								String aCardno = u.card_id;
								
								SharedPreferences preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
								SharedPreferences.Editor editor = preferences.edit();
								
								editor.putString("cardno", aCardno);
								editor.commit();
							}
							DataManager.logout(getBaseContext());
							// Main screen opens and this one finishes; the "Logout" hit is still
							// sent because finish() does not end this method.
							General.openMainActivity(SettingActivity.this);
							finish();
							mTracker.setScreenName("Logout");
						    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
					        dialog.dismiss();
				        }
				   });
				   alert.setNegativeButton(getResources().getText(R.string.logout_no), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
				        	dialog.dismiss();
				        }
				   });
				   alert.show();
		}
	}
	private class langButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The positive button always names the current language and the negative button the
			// other one; for English, positive calls setLanguage("en","") and negative
			// setLanguage("zh","TW").
			if(Language.getLang() == Global.LANG_EN){
				alert.setPositiveButton(getResources().getText(R.string.agree_alert_english), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setLanguage("en","");
					}
				});
				alert.setNegativeButton(getResources().getText(R.string.agree_alert_chinese), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setLanguage("zh","TW");
					}
				});
			}else{
				alert.setPositiveButton(getResources().getText(R.string.agree_alert_chinese), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setLanguage("zh","TW");
					}
				});
				alert.setNegativeButton(getResources().getText(R.string.agree_alert_english), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setLanguage("en","");
					}
				});
			}
			alert.setMessage(getResources().getText(R.string.agree_alert_content));
			alert.show();
		}
	}
	private void setLanguage(final String lang,String country) {
		
		// Sets DataManager.update_lang to 1 before the locale is applied.
		DataManager.update_lang = 1;
		Locale locale = new Locale(lang,country);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.setLocale(locale);
		getBaseContext()
				.getResources()
				.updateConfiguration(config,
						getBaseContext().getResources().getDisplayMetrics());
		Resources resources = getApplicationContext().getResources();
		Configuration overrideConfiguration = resources.getConfiguration();
		overrideConfiguration.setLocale(locale);

		resources.updateConfiguration(overrideConfiguration,
				resources.getDisplayMetrics());

		SharedPreferences preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Only "en" maps to LANG_EN; any other code is stored as LANG_ZHT.
		if (lang.equals("en")) {
			Language.setLang(Global.LANG_EN);
			editor.putInt("lang", Global.LANG_EN);
		} else {
			Language.setLang(Global.LANG_ZHT);
			editor.putInt("lang", Global.LANG_ZHT);
		}
		editor.commit();
		
		txtLang.setText(getResources().getString(R.string.agree_alert_chinese));
		if(Language.getLang()==Global.LANG_EN){
			txtLang.setText(getResources().getString(R.string.agree_alert_english));
		}
		
		// The screen is reopened and finished only inside this thread, so offline the new locale
		// is saved but the screen stays as it is.
		if(DataManager.checkNetwork(this)){
			new Thread(){
				@Override
				public void run() {
					try {
						
						DataManager.regDevice(getBaseContext(),"reg");
						
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Runs in finally, so the screen is reopened even when the registration
						// throws.
						General.updateLangSettingActivity(SettingActivity.this);
						finish();
					}
				}
			}.start();
		}
	}
	private class changePwdButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Cleared on each tap so an earlier failed refresh does not block a new refresh
			// attempt.
			isError = "";
			goChangePwd();
		}
	}
	private void goChangePwd(){
		User u = DataManager.getUser();
		if(u!=null){
			String accesstoken = u.accesstoken;
			String token_expire = u.token_expire;
			// An expired token with no failed refresh is refreshed first; otherwise the web page
			// opens with the current token.
			if(DataManager.isTokenExpire(token_expire) && !isError.equals("Y")){
				refreshTokenType = "changePwdTap";
				if(DataManager.checkNetwork(this)){
					input_accesstoken = accesstoken;
					// The progress dialog cannot be cancelled, so input is blocked until the
					// refresh ends.
					pDialog = ProgressDialog.show(this, null, getResources().getText(R.string.hud_loading), true, false);
					new Thread(){
						@Override
						public void run() {
							try {
								isError = DataManager.refreshToken(input_accesstoken);
							}catch (Exception e) {
								isError = "Y";
								e.printStackTrace();
							}finally {
								pDialog.dismiss();
								// In finally, so the retry runs on both success and failure.
								refreshTokenHandler.sendEmptyMessage(0);
							}
						}
					}.start();
				}else{
					General.openNoNetworkActivity(this);
				}
			}else{
				// Builds the change-password link from the access token and opens it in the
				// full-screen web activity tagged "changePwdTap".
				String url = DataManager.formLRProfileLink(Global.WEB_LR_CPWD, accesstoken);
				General.openFullWebActivity(this,url,"changePwdTap");
				mTracker.setScreenName("Web - Change Password");
		    	mTracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
		}
	}
	/**
	 * Built with the no-argument constructor during activity construction, so messages are handled
	 * on the main thread's looper.
	 */
	private Handler refreshTokenHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(refreshTokenType.equals("changePwdTap")){
				// On this second pass, isError "Y" leads to the web page; any other result
				// rechecks expiry against DataManager.getUser().
				goChangePwd();
			}
		}
	};
}
