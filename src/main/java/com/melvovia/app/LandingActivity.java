/*
 * Runs the app's launch sequence. onCreate does quick setup on the main thread, then a background
 * thread makes the four DataManager calls in order and always posts to fetchHandler. On the main
 * thread the handler checks, in turn, for maintenance, changed permissions and missing
 * permissions. With everything granted it calls openNext directly; otherwise the answer to the
 * permission request arrives in onRequestPermissionsResult, which calls openNext. Every exit that
 * opens another screen then calls finish().
 */
package com.melvovia.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.melvovia.app.include.Language;
import com.melvovia.app.session.CommonUnit;
import com.melvovia.app.session.DataManager;

import java.util.Locale;
import java.util.UUID;

/**
 * Start screen, without a layout. Opens the database, restores the saved language, sets the device
 * id and, with a network, fetches the server links, config and notice and registers the push
 * token. Then opens maintenance, no-permission, terms or home, and finishes. A push's
 * "type", "extra" and "msgid" extras are handed on to MainActivity.
 */
public class LandingActivity extends Activity {

	/**
	 * Must be the same value passed to requestPermissions and tested in
	 * onRequestPermissionsResult; an answer carrying any other code is ignored.
	 */
	private static final int REQUEST_PERMISSIONS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DataManager.createDB(getApplicationContext());

		Language.init(getApplicationContext(), "", "");
		SharedPreferences preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
		// -1 means no language was ever saved, so nothing is applied on top of Language.init.
		int lang = preferences.getInt("lang", -1);
		if (lang != -1) {
			setLanguage(lang);
		}

		String uuid = preferences.getString("uuid", "");
		// The id is generated only on the first launch and saved with commit(), which writes
		// synchronously, so every later launch reuses the same value.
		if (uuid.equals("")) {
			uuid = UUID.randomUUID().toString();
			preferences.edit().putString("uuid", uuid).commit();
		}
		DataManager.setUUID(uuid);

		DataManager.firstOpenApp = true;

		if (DataManager.checkNetwork(this)) {
			// Stays "" if the package lookup fails, and fetchConfig then receives an empty
			// version.
			String version = "";
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// The anonymous Thread below can only capture a final local, so the value is copied
			// here.
			final String versionName = version;
			new Thread() {
				public void run() {
					// All four calls share one try block, so the first exception skips the rest;
					// for example, if fetchDefaultLink throws, no config, notice or token request
					// is made.
					try {
						DataManager.fetchDefaultLink();
						DataManager.fetchConfig(versionName);
						DataManager.fetchNotice();
						DataManager.setDeviceToken(getApplicationContext(), FirebaseInstanceId.getInstance().getToken());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Sent after the catch, so the handler runs and the launch continues whether
					// or not the fetches succeeded.
					fetchHandler.sendEmptyMessage(0);
				}
			}.start();
		} else {
			General.openNoNetworkActivity(this);
			finish();
		}
	}

	/**
	 * Bound to the main looper, so the checks and the activity starts below run on the UI thread,
	 * not on the fetch thread.
	 */
	private Handler fetchHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Only LANG_EN selects the English text; both Chinese codes use the ZH text.
			String maintenance = Global.MAINTENANCE_MSG_ZH;
			if (Language.getLang() == Global.LANG_EN) {
				maintenance = Global.MAINTENANCE_MSG_EN;
			}
			if (!maintenance.equals("")) {
				General.openMaintenanceActivity(LandingActivity.this);
				finish();
				return;
			}

			// Checked before asking for permissions, so a changed permission state goes to its own
			// screen without prompting the user.
			if (CommonUnit.isPermissionChanged(LandingActivity.this)) {
				General.openNoPermissionActivity(LandingActivity.this);
				finish();
				return;
			}

			// ask only for what is not granted yet; the answer comes to onRequestPermissionsResult
			for (String permission : Global.PERMISSIONS) {
				if (ContextCompat.checkSelfPermission(LandingActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(LandingActivity.this, Global.PERMISSIONS, REQUEST_PERMISSIONS);
					return;
				}
			}
			// Reached only when every entry in Global.PERMISSIONS is already granted.
			openNext();
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// openNext runs whatever the user answered, so denied permissions do not stop the launch
		// here.
		if (requestCode == REQUEST_PERMISSIONS) {
			openNext();
		}
	}

	/**
	 * Records the permissions as they are now, then opens the terms until they are agreed to, else
	 * home.
	 */
	private void openNext() {
		CommonUnit.savePermission(this);

		SharedPreferences preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
		// The terms count as agreed only when "agree" is exactly 1; a missing key reads as 0.
		if (preferences.getInt("agree", 0) != 1) {
			General.openAgreeActivity(this);
		} else {
			CharSequence type = getIntent().getCharSequenceExtra("type");
			// A non-null "type" marks a push launch; "extra" and "msgid" may be absent and are
			// then passed on as null strings.
			if (type != null) {
				CharSequence extra = getIntent().getCharSequenceExtra("extra");
				CharSequence msgid = getIntent().getCharSequenceExtra("msgid");
				Intent it = new Intent(getApplicationContext(), MainActivity.class);
				it.putExtra("type", type.toString());
				it.putExtra("extra", extra == null ? null : extra.toString());
				it.putExtra("msgid", msgid == null ? null : msgid.toString());
				startActivity(it);
			} else {
				General.openMainActivity(this);
			}
		}
		// Reached after either branch, so the landing screen never stays in the back stack.
		finish();
	}

	private void setLanguage(int lang) {
		Language.setLang(lang);
		Locale locale = new Locale("zh", "TW");
		// Every code other than LANG_EN falls through to the zh-TW locale set just above.
		if (lang == Global.LANG_EN) {
			locale = new Locale("en", "");
		}
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// Changes the default locale and this activity's base-context resources, so later string
		// lookups use the chosen language.
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}
}
