/*
 * Base activity that tracks whether the app as a whole is in the foreground, using static flags
 * shared by every subclass. onStart and onStop tell a switch between two of the app's screens
 * apart from the app leaving or entering the foreground. Only a real leave records the time, and
 * only a real return can send the user back to the landing screen. attachBaseContext applies the
 * saved language to each screen's context.
 */
package com.melvovia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.melvovia.app.include.Language;

import java.util.Locale;

public class BaseActivity extends Activity {


    /**
     * The static flags are shared by all subclasses, so every screen sees the same foreground
     * state. sleep_time is in seconds, and 0 means the app has not gone to the background since
     * the process started.
     */
    public static boolean firstLoad = true;
    public static boolean isAppInFg = false;
    public static boolean isScrInFg = false;
    public static boolean isChangeScrFg = false;
    public static long sleep_time = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        Locale locale = new Locale("zh", "TW");
        if (Language.getLang() == Global.LANG_EN) {
            locale = new Locale("en", "");
        }

        // Only on API levels above N_MR1 is the base context passed through Language.updateLocale.
        // Older levels get the context unchanged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            super.attachBaseContext(Language.updateLocale(newBase, locale));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    protected void onStart() {
        // When the next screen starts, the previous one has not stopped yet, so isAppInFg is still
        // true. That case is marked as a screen change instead of an app start.
        if (!isAppInFg) {
            isAppInFg = true;
            isChangeScrFg = false;
            onAppStart();

        } else {
            isChangeScrFg = true;
        }

        isScrInFg = true;
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // For A→B, B's onStart sets isChangeScrFg, so A's onStop does not pause the app and then
        // clears isScrInFg. When B later stops after leaving the app, isScrInFg is already false,
        // so the else branch records the pause.
        if (isScrInFg) {

            if (!isChangeScrFg) {
                isAppInFg = false;
                onAppPause();
            }
        } else {

            isAppInFg = false;
            onAppPause();
        }

        isScrInFg = false;

    }

    @Override
    protected void onRestart() {

        super.onRestart();
    }

    public void onAppStart() {

        long wake_time = System.currentTimeMillis() / 1000;
        // restart from the landing screen after more than 1200 seconds in the background
        if (sleep_time != 0 && (wake_time - sleep_time) > 1200L) {
            // For example, sleep_time 1000 and wake_time 2300 give 1300 seconds, so this screen
            // finishes and the landing screen starts fresh.
            finish();
            Intent it = new Intent(getApplicationContext(), LandingActivity.class);
            startActivity(it);
        }
    }

    public void onAppPause() {
        sleep_time = System.currentTimeMillis() / 1000;
    }
}
