/*
 * Shows the terms page for the user to accept before the main screen. The page is loaded in a
 * WebView from the config URL that matches the current language. A sliding bottom panel holds the
 * agree and disagree buttons. On first entry a dialog asks for English or Traditional Chinese;
 * picking one saves the language and sends the "com.melvovia.app.locale" broadcast. The receiver,
 * registered only between onResume and onPause, then restarts this screen with "pass" set to 1 so
 * the dialog is not shown again. Agreeing stores "agree" = 1 in "MyPreferences" and moves on to
 * MainActivity.
 */
package com.melvovia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.melvovia.app.include.Language;
import com.melvovia.app.session.Config;
import com.melvovia.app.session.DataManager;

import java.util.Locale;

public class AgreeActivity extends Activity {

    /**
     * Created once with the activity and registered again on every resume, so it only hears locale
     * broadcasts while this screen is in the foreground.
     */
    private AgreeLocaleBroadcastReceiver br = new AgreeLocaleBroadcastReceiver();

    private ImageButton btn_bottom_arrow;
    private ImageButton btn_bottom_agree;
    private ImageButton btn_bottom_disagree;

    private RelativeLayout sliding;
    private float startY;
    /**
     * True while the bottom panel is fully shown. The arrow button reads it to decide whether to
     * open or close.
     */
    private boolean bottomShow;
    /**
     * Lets the global layout listener open the panel on the first layout pass only; later layout
     * passes still call the listener but do nothing.
     */
    private boolean firstLoad;

    /**
     * The only URL allowed to load inside the WebView. It stays "" when the config has no URL, and
     * then every link is sent to the external browser.
     */
    private String current_url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agree_page);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setIcon(android.R.drawable.ic_dialog_info);
        alert.setPositiveButton(getResources().getText(R.string.agree_alert_english),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        setLanguage("en", "");
                    }
                });
        alert.setNegativeButton(
                getResources().getText(R.string.agree_alert_chinese),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setLanguage("zh", "TW");
                    }
                });
        alert.setMessage(getResources().getText(R.string.agree_alert_content));

        // Set to 0 by General.openAgreeActivity and to 1 by this screen's own relaunch after a
        // language change, so the language dialog appears only on the first entry.
        int pass = (Integer) getIntent().getSerializableExtra("pass");
        if (pass == 0) {
            alert.show();
        }

        WebView webView = findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The transparent background lets the layout behind the WebView show through while the
        // page is loading.
        webView.setBackgroundColor(getResources().getColor(R.color.bg_transparent));

        webView.setWebViewClient(new Callback());

        Config c = DataManager.getConfig();
        if (c != null) {
            // The Traditional Chinese URL is the default; the English one replaces it only when
            // the current language is LANG_EN.
            String url = c.android_tnc_url_ct;
            if (Language.getLang() == Global.LANG_EN) {
                url = c.android_tnc_url_en;
            }
            if (!url.equals("")) {
                current_url = url;
            }
            webView.loadUrl(url);
        }

        sliding = findViewById(R.id.bottom_layout);
        btn_bottom_arrow = findViewById(R.id.btn_bottom_arrow);
        btn_bottom_arrow.setOnClickListener(new bottomArrowButtonListener());

        btn_bottom_agree = findViewById(R.id.btn_bottom_agree);
        btn_bottom_agree.setOnClickListener(new bottomAgreeButtonListener());

        btn_bottom_disagree = findViewById(R.id.btn_bottom_disagree);
        btn_bottom_disagree.setOnClickListener(new bottomDisagreeButtonListener());

        firstLoad = true;
        // Opening the panel waits until the views have been laid out.
        ViewTreeObserver viewTreeObserver = btn_bottom_arrow.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (firstLoad) {
                    bottomViewOpen();
                    firstLoad = false;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melvovia.app.locale");
        registerReceiver(br, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(br);
    }

    private class AgreeLocaleBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reuses the intent that started this screen with "pass" changed to 1. Starting it and
            // then finishing rebuilds the screen with the new locale resources and without the
            // language dialog.
            Intent it = getIntent();
            it.putExtra("pass", 1);
            startActivity(it);
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch that reaches the activity and is not handled by a
        // child view.
        return true;
    }

    private class Callback extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (current_url.equals(url) || (current_url.replace("http", "https").equals(url))) {
                view.loadUrl(url);
            } else {
                General.openWeb(AgreeActivity.this, url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
    }

    /**
     * A zero bottom margin places the whole panel on screen. The buttons are enabled again because
     * closing the panel disables them.
     */
    private void bottomViewOpen() {
        FrameLayout.LayoutParams relativeParams = (FrameLayout.LayoutParams) sliding.getLayoutParams();
        relativeParams.setMargins(0, 0, 0, 0);
        sliding.setLayoutParams(relativeParams);

        bottomShow = true;
        btn_bottom_arrow.setImageResource(R.drawable.store_downarrow);
        btn_bottom_agree.setEnabled(true);
        btn_bottom_disagree.setEnabled(true);
    }

    private void bottomViewClose() {
        // Pushes the panel below the screen edge by everything except the arrow. For example, a
        // 400 px panel with an 80 px arrow gets a -320 bottom margin, so only the arrow stays
        // visible to reopen it. The hidden buttons are disabled so they cannot be tapped.
        int h = sliding.getHeight() - btn_bottom_arrow.getHeight();

        FrameLayout.LayoutParams relativeParams = (FrameLayout.LayoutParams) sliding.getLayoutParams();
        relativeParams.setMargins(0, 0, 0, -h);
        sliding.setLayoutParams(relativeParams);

        bottomShow = false;
        btn_bottom_arrow.setImageResource(R.drawable.store_downarrow_up);
        btn_bottom_agree.setEnabled(false);
        btn_bottom_disagree.setEnabled(false);
    }

    private class bottomArrowButtonListener implements View.OnClickListener {
        public void onClick(View v) {
            if (bottomShow) {
                bottomViewClose();
            } else {
                bottomViewOpen();
            }
        }
    }

    private class bottomAgreeButtonListener implements View.OnClickListener {
        public void onClick(View v) {
            // commit() writes the flag synchronously, so it is stored before MainActivity starts.
            // Finishing afterwards keeps Back from returning to the terms page.
            SharedPreferences p = getSharedPreferences("MyPreferences", MODE_PRIVATE);
            SharedPreferences.Editor e = p.edit();
            e.putInt("agree", 1);
            e.commit();

            Intent it = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(it);
            finish();
        }
    }

    private class bottomDisagreeButtonListener implements View.OnClickListener {
        public void onClick(View v) {

            // Sends the user to the launcher home screen without finishing this activity, so the
            // terms page is still there when the app is opened again.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Switches the process default locale and the base resources, saves "lang", then broadcasts
     * "com.melvovia.app.locale". This screen's receiver catches that broadcast and relaunches it.
     * The preference is committed before the broadcast, so the relaunched screen reads the new
     * language.
     */
    private void setLanguage(String language, String country) {
        Locale locale;
        locale = new Locale(language, country);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(
                config, getBaseContext().getResources().getDisplayMetrics());

        SharedPreferences preferences = getSharedPreferences("MyPreferences",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if (language.equals("en")) {
            Language.setLang(Global.LANG_EN);
            editor.putInt("lang", Global.LANG_EN);

        } else {
            Language.setLang(Global.LANG_ZHT);
            editor.putInt("lang", Global.LANG_ZHT);
        }
        editor.commit();

        Intent it = new Intent("com.melvovia.app.locale");
        sendBroadcast(it);
    }
}
