/*
 * Shows the member's card screen: a CODE_39 barcode of the card id, a card-id line that slides
 * back and forth, the point balance and expiry rows, a sub-club grid, a notice shown at most once
 * a day, and a slide-up panel of page shortcuts. onCreate wires the views from the user and
 * sub-club list cached in DataManager. onResume sends an analytics screen view, sends the user to
 * the landing page when DataManager reports missing data, then lets loadDataManager choose between
 * a password prompt and a profile refresh. Token refreshes and profile fetches run on plain
 * threads and report back through refreshTokenHandler and fetchHandler. Those handlers re-enable
 * the profile, address and setting buttons and redraw the points. The fields u, isError,
 * refreshTokenType and input_accesstoken carry state between these steps.
 */
package com.melvovia.app.card;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.melvovia.app.BaseActivity;
import com.melvovia.app.General;
import com.melvovia.app.Global;
import com.melvovia.app.LandingActivity;
import com.melvovia.app.MelvoviaApplication;
import com.melvovia.app.R;
import com.melvovia.app.include.Formatter;
import com.melvovia.app.include.ImageLoader;
import com.melvovia.app.include.Language;
import com.melvovia.app.session.Config;
import com.melvovia.app.session.DataManager;
import com.melvovia.app.session.DateTimeManager;
import com.melvovia.app.session.Subclub;
import com.melvovia.app.session.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CardActivity extends BaseActivity {
    /**
     * Analytics tracker taken from the application in onCreate; onResume and the listeners that
     * open web pages use it to send a screen view.
     */
    private Tracker mTracker;
    /**
     * One builder shared by the whole screen; askResetPwd sets its message and both buttons again
     * each time before showing it.
     */
    private AlertDialog.Builder alert;

    /**
     * Cached signed-in user, read again from DataManager in goProfile, goAddress, loadDataManager
     * and fetchHandler; while it is null, setBarcode and setPointView leave their views untouched.
     */
    private User u;
    private ImageButton btn_login;
    private ImageView btn_profile, btn_address, btn_logout, btn_logout_new, btn_logout_new1, btn_manncard, btn_redeem, btn_extra, btn_pbhistory_new;
    private ImageButton btn_notice_skip;
    private ImageButton btn_subclub_question;
    /**
     * txt_cardid is the visible id that MyHandler slides; tmp_txt_cardid holds the same text, and
     * its width sets how far the slide may go.
     */
    private TextView txt_barcode, txt_cardid, tmp_txt_cardid, point_str, point_around, point_date;

    /**
     * Loading dialog shown while goProfile or goAddress refreshes a token; onPause dismisses it if
     * it is still up.
     */
    private ProgressDialog pDialog = null;

    /**
     * Replaced in onCreate by DataManager.getSubclubList(); the same list backs the grid adapter,
     * so a grid position indexes straight into it.
     */
    private ArrayList<Subclub> scList = new ArrayList<Subclub>();
    private GridView subclub_table;
    private SubclubListAdapter adapter;
    private HorizontalScrollView sc_layout;

    private ImageLoader imageLoader;
    /**
     * sliding is the bottom shortcut panel, hidden by a negative bottom margin rather than by
     * visibility; bg_notice is the notice overlay.
     */
    private RelativeLayout sliding, bg_notice;

    private RelativeLayout barcode_layout;
    private ImageView img_barcode;
    private TextView point_str_1, point_str_2, point_date_1, point_date_2;
    /**
     * True while the bottom panel is fully open; only bottomViewOpen and bottomViewClose change
     * it, and the arrow listener reads it to choose between them.
     */
    private boolean bottomShow;

    private LayoutInflater mInflater;
    private MyPagerAdapter myAdapter;
    private ViewPager myViewPager;
    /**
     * One inflated page per label in phscList1, in the same order, served by MyPagerAdapter.
     */
    private List<View> mListViews;

    /**
     * Pager index captured when Apply is tapped, then mapped to a destination screen.
     */
    private int cPage;
    /**
     * Shortcut labels whose order must match the cases in bottomApplyButtonListener. Three labels
     * are always added, two more when URL_SHOW_BOTTOM_REDEEM is non-zero and one more when
     * LAYOUT_TIMER_BTN is 0. With both on, that gives six labels at indexes 0 to 5.
     */
    private ArrayList<String> phscList1 = new ArrayList<String>();
    private LinearLayout btn_view, btn_view1;

    /**
     * Delay in milliseconds between two steps of the card-id slide.
     */
    private long interval = 100;
    /**
     * Message code for the slide loop; onDestroy removes pending messages with this code to stop
     * the loop.
     */
    private final int SCROLL_WHAT = 100;
    private MyHandler handler = new MyHandler();
    /**
     * bcOffset is the current horizontal scroll of txt_cardid in pixels, and movePos is the change
     * applied per tick. movePos starts at 0, so the first tick leaves the offset at 0 and only
     * sets the direction.
     */
    private int bcOffset = 0;
    private int movePos = 0;
    /**
     * Makes the global layout listener do its sizing once, on the first pass after views have real
     * sizes.
     */
    private boolean firstLoad;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to retry
     * setBrightness.
     */
    private final int PERMISSION_BRIGHTNESS_CODE = 111;
    /**
     * Last system brightness value read by setBrightness; it is only stored.
     */
    private int brightness;
    private Activity mActivity;

    /**
     * refreshTokenType names the action to resume after a token refresh ("login", "profileTap" or
     * "addressTap"). input_accesstoken hands the token to the refresh thread. isError holds the
     * refresh result: "Y" stops a second refresh, so the resumed action goes on with the stored
     * token and cannot loop.
     */
    private String refreshTokenType, input_accesstoken, isError = "";
    /**
     * Wires every view, starts device registration, builds the barcode, sub-club grid, shortcut
     * pager and notice, and registers a layout pass for the work that needs measured sizes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_page);
        mActivity = this;
        // The "MyPreferences" file also holds the notice skip and time keys and the
        // password-prompt times used further down.
        final SharedPreferences preferences1 = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // Stays 0 until the user confirms in the second dialog that they do not want to be asked;
        // after that, onCreate shows no permission dialog.
        int brightness_permission_ask = 0 ;
        if(preferences1.contains("brightness_permission_ask")){
            brightness_permission_ask = preferences1.getInt("brightness_permission_ask",0);
        }


        // From API level M the app may write system settings only after the user grants it on a
        // settings page; earlier levels go straight to setBrightness. Any exception in this block
        // is swallowed, so brightness handling never stops the screen from building.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(getBaseContext()))
                    setBrightness();
                else {
                    //ask permission
                    if(brightness_permission_ask==0){
                        // The first button opens the grant page; the second opens a follow-up
                        // dialog that asks whether to stop asking.
                        General.openAlert(this, getString(R.string.app_name), getString(R.string.permission_in_brightness), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Opens the write-settings page for this package; returning from
                                // it arrives in onActivityResult with PERMISSION_BRIGHTNESS_CODE.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS)
                                        .setData(Uri.parse("package:" + mActivity.getPackageName()))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivityForResult(intent, PERMISSION_BRIGHTNESS_CODE);
                            }
                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Confirming stores 1 under brightness_permission_ask so later
                                // launches skip the request; the empty negative handler leaves 0,
                                // so the request comes back on the next onCreate.
                                General.openAlert(mActivity, getString(R.string.app_name), getString(R.string.permission_in_brightness_ask_again), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        SharedPreferences.Editor editor = preferences1.edit();
                                        editor.putInt("brightness_permission_ask",1);
                                        editor.apply();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });
                            }
                        });
                    }
                }
            }else{
                setBrightness();
            }
        }catch(Exception e){
        }



        MelvoviaApplication application = (MelvoviaApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // The info icon is set once here; askResetPwd adds the message and buttons later.
        alert = new AlertDialog.Builder(this);
        alert.setIcon(android.R.drawable.ic_dialog_info);

        // The icon follows the login state, but the button is hidden right after.
        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new loginButtonListener());
        if (DataManager.checkLogin()) {
            btn_login.setImageResource(R.drawable.btn_logout_selector);
        } else {
            btn_login.setImageResource(R.drawable.btn_login_selector);
        }
        btn_login.setVisibility(View.GONE);


        ImageButton btn_home = findViewById(R.id.btn_home);
        btn_home.setOnClickListener(new homeButtonListener());

        ImageButton btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new backButtonListener());

        barcode_layout = findViewById(R.id.barcode_layout);
        barcode_layout.setOnClickListener(new barcodeLayoutListener());

        findViewById(R.id.total_point_layout).setOnClickListener(new totalPointLayoutListener());

        txt_barcode = findViewById(R.id.txt_barcode);
        img_barcode = findViewById(R.id.img_barcode);
        sc_layout = findViewById(R.id.sc_layout);
        txt_cardid = findViewById(R.id.txt_cardid);
        tmp_txt_cardid = findViewById(R.id.tmp_txt_cardid);
        point_str = findViewById(R.id.point_str);
        point_around = findViewById(R.id.point_around);
        point_date = findViewById(R.id.point_date);

        point_str_1 = findViewById(R.id.point_str_1);
        point_str_2 = findViewById(R.id.point_str_2);
        point_date_1 = findViewById(R.id.point_date_1);
        point_date_2 = findViewById(R.id.point_date_2);

        btn_redeem = findViewById(R.id.btn_redeem);
        btn_redeem.setOnClickListener(new redeemButtonListener());

        btn_extra = findViewById(R.id.btn_extra);
        btn_extra.setOnClickListener(new extraButtonListener());

        btn_profile = findViewById(R.id.btn_profile);
        btn_profile.setOnClickListener(new profileButtonListener());
        // Profile, address and setting buttons start disabled at 0.7 alpha. loadDataManager or
        // fetchHandler enables them once the profile check has settled.
        btn_profile.setEnabled(false);
        btn_profile.setAlpha(0.7f);

        btn_address = findViewById(R.id.btn_address);
        btn_address.setOnClickListener(new addressButtonListener());
        btn_address.setEnabled(false);
        btn_address.setAlpha(0.7f);

        btn_logout = findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(new logoutButtonListener());
        btn_logout.setEnabled(false);
        btn_logout.setAlpha(0.7f);

        btn_view = findViewById(R.id.btn_view);
        btn_view.setVisibility(View.GONE);
        btn_pbhistory_new = findViewById(R.id.btn_pbhistory_new);
        // The point-history button shares the barcode area's listener, so both open the points
        // page under the same LAYOUT_CARD_BTN rule.
        btn_pbhistory_new.setOnClickListener(new barcodeLayoutListener());
        btn_logout_new = findViewById(R.id.btn_logout_new);
        btn_logout_new.setOnClickListener(new logoutButtonListener());

        btn_view1 = findViewById(R.id.btn_view1);
        btn_view1.setVisibility(View.GONE);
        btn_logout_new1 = findViewById(R.id.btn_logout_new1);
        btn_logout_new1.setOnClickListener(new logoutButtonListener());

        btn_manncard = findViewById(R.id.btn_manncard);
        btn_manncard.setOnClickListener(new manncardButtonListener());

        btn_subclub_question = findViewById(R.id.btn_subclub_question);
        btn_subclub_question.setOnClickListener(new questionButtonListener());

        subclub_table = findViewById(R.id.subclub_table);

        imageLoader = new ImageLoader(this);

        // u must be set before setDetails and setPointView, which read the card id and point
        // fields from it.
        u = DataManager.getUser();
        // Device registration runs off the main thread only when a user exists and the network is
        // up; a failure is only printed.
        if ((u != null) && DataManager.checkNetwork(this)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        DataManager.regDevice(getBaseContext(), "reg");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
        // Must come before setDetails, because setSubClub builds the grid adapter from this list.
        scList = DataManager.getSubclubList();

        setDetails();

        sliding = findViewById(R.id.bottom_layout);
        btn_bottom_arrow = findViewById(R.id.btn_bottom_arrow);
        btn_bottom_arrow.setOnClickListener(new bottomArrowButtonListener());
        ImageButton btn_bottom_apply = findViewById(R.id.btn_bottom_apply);
        btn_bottom_apply.setOnClickListener(new bottomApplyButtonListener());
        ImageButton btn_bottom_cancel = findViewById(R.id.btn_bottom_cancel);
        btn_bottom_cancel.setOnClickListener(new bottomCancelButtonListener());

        // Labels are added in the order bottomApplyButtonListener expects; for example, with
        // redeem off and the timer label on, index 3 is the clock page.
        phscList1 = new ArrayList<String>();
        phscList1.add(getResources().getString(R.string.card_sc0));
        phscList1.add(getResources().getString(R.string.card_sc1));
        phscList1.add(getResources().getString(R.string.card_sc2));
        if (Global.URL_SHOW_BOTTOM_REDEEM != 0) {
            phscList1.add(getResources().getString(R.string.card_sc3));
            phscList1.add(getResources().getString(R.string.card_sc4));
        }
        if (Global.LAYOUT_TIMER_BTN == 0) {
            phscList1.add(getResources().getString(R.string.card_sc6));
        }

        myViewPager = findViewById(R.id.scroll_layout);
        // Needs phscList1 filled first, since one pager page is inflated per label.
        setScrollView();

        this.firstLoad = true;
        // Global layout callbacks fire after every layout pass; only the first pass with firstLoad
        // set does the sizing, when widths and heights are no longer zero.
        ViewTreeObserver viewTreeObserver = btn_bottom_arrow.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (firstLoad) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) barcode_layout.getLayoutParams();

                    // width * 263 / 480 is integer math before it becomes a float. A width of 480
                    // gives 263, and a width of 1000 gives 263000 / 480 = 547, with the fraction
                    // dropped.
                    final int width = barcode_layout.getWidth();
                    final float height = width * 263 / 480;

                    layoutParams.width = width;
                    layoutParams.height = (int) height;

                    barcode_layout.setLayoutParams(layoutParams);

                    // The slide starts here because MyHandler reads the measured right edge of
                    // sc_layout and the width of tmp_txt_cardid.
                    startAutoScroll();
                    // Closing needs the measured heights of the panel and its arrow; before layout
                    // both are 0 and the panel would stay fully open.
                    bottomViewClose();

                    firstLoad = false;

                    // The extra button's measured size is reused for the other buttons. Mode 1
                    // hides profile and resizes address and setting. Modes 2 and 3 hide all six
                    // card buttons and show btn_view or btn_view1. Any other value resizes
                    // profile, address and setting.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(btn_extra.getWidth(), btn_extra.getHeight());
                    if (Global.LAYOUT_CARD_BTN == 1) {
                        btn_profile.setVisibility(View.GONE);
                        btn_address.setLayoutParams(params);
                        btn_logout.setLayoutParams(params);
                    } else if (Global.LAYOUT_CARD_BTN == 2) {
                        btn_extra.setVisibility(View.GONE);
                        btn_manncard.setVisibility(View.GONE);
                        btn_redeem.setVisibility(View.GONE);
                        btn_profile.setVisibility(View.GONE);
                        btn_address.setVisibility(View.GONE);
                        btn_logout.setVisibility(View.GONE);

                        btn_view.setVisibility(View.VISIBLE);
                    } else if (Global.LAYOUT_CARD_BTN == 3) {
                        btn_extra.setVisibility(View.GONE);
                        btn_manncard.setVisibility(View.GONE);
                        btn_redeem.setVisibility(View.GONE);
                        btn_profile.setVisibility(View.GONE);
                        btn_address.setVisibility(View.GONE);
                        btn_logout.setVisibility(View.GONE);

                        btn_view1.setVisibility(View.VISIBLE);
                    } else {
                        btn_profile.setLayoutParams(params);
                        btn_address.setLayoutParams(params);
                        btn_logout.setLayoutParams(params);
                    }
                }
            }
        });

        // Draws the points from the cached user now; loadDataManager redraws them in onResume.
        setPointView();
        // update_lang equal to 1 opens settings once, and the reset to -1 keeps later creations
        // from repeating it.
        if (DataManager.update_lang == 1) {
            General.openSettingActivity(this);
            DataManager.update_lang = -1;
        }

        Intent i = getIntent();
        // The extra "profile" opens the profile page straight away; loadDataManager reads
        // "showCardNoAnimation" from the same extra.
        String inputType = (String) i.getSerializableExtra("inputType");

        if (inputType != null && inputType.equals("profile")) {
            goProfile();
        }

        bg_notice = findViewById(R.id.bg_notice);
        TextView txt_notice_title = findViewById(R.id.txt_notice_title);
        TextView txt_notice_desc = findViewById(R.id.txt_notice_desc);
        Button btn_notice_close = findViewById(R.id.btn_notice_close);
        btn_notice_close.setOnClickListener(new mCloseButtonListener());
        btn_notice_skip = findViewById(R.id.btn_notice_skip);
        btn_notice_skip.setOnClickListener(new mSkipButtonListener());
        btn_notice_skip.setImageResource(R.drawable.tick_off);

        // Notice text defaults to the tc fields, and English is used only when the app language is
        // English.
        String title = DataManager.notice_title_tc;
        String msg = DataManager.notice_msg_tc;
        String notice_id = DataManager.notice_id;
        if (Language.getLang() == Global.LANG_EN) {
            title = DataManager.notice_title_en;
            msg = DataManager.notice_msg_en;
        }

        // The notice stays hidden unless its title is non-empty, it was not skipped, and it was
        // last closed more than a day ago. Keys include notice_id, so a new id starts with no
        // stored state.
        bg_notice.setVisibility(View.GONE);
        if (title != null && !title.equals("")) {
            final SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            String skip_key = "notice_" + notice_id + "_skip";
            String time_key = "notice_" + notice_id + "_time";
            String skip = preferences.getString(skip_key, "");
            String time = preferences.getString(time_key, "");

            if (!skip.equals("yes")) {
                Date curDate = new Date();
                Date oldDate = new Date();
                // With no stored time, oldDate equals now, so the difference is 0 and the notice
                // shows.
                if (time != null && !time.equals("")) {
                    oldDate = Formatter.formatDateTimeWithString(time);
                }

                long diffInMs = curDate.getTime() - oldDate.getTime();
                long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
                // Differences over 86400 seconds or at most 0 show the notice. Closed 25 hours ago
                // gives 90000 seconds and shows; closed 2 hours ago gives 7200 and stays hidden; a
                // stored time in the future gives a negative value and shows.
                if (diffInSec > 24 * 60 * 60 || diffInSec <= 0) {
                    bg_notice.setVisibility(View.VISIBLE);
                    txt_notice_title.setText(title);
                    // A literal backslash-n in the message becomes <br> before HTML parsing, so
                    // line breaks survive.
                    Spannable s = (Spannable) Html.fromHtml(msg.replace("\\n", "<br>"));
                    for (URLSpan u : s.getSpans(0, s.length(), URLSpan.class)) {
                        // Each link range gets an extra span that turns underlining off;
                        // LinkMovementMethod below keeps the links clickable.
                        s.setSpan(new UnderlineSpan() {
                            public void updateDrawState(TextPaint tp) {
                                tp.setUnderlineText(false);
                            }
                        }, s.getSpanStart(u), s.getSpanEnd(u), 0);
                    }

                    txt_notice_desc.setText(s);
                    txt_notice_desc.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }

        TextView txt_point_notice = findViewById(R.id.txt_point_notice);
        txt_point_notice.setVisibility(View.VISIBLE);
        // LAYOUT_CARD_NOTICE, LAYOUT_CARD_REMARK and LAYOUT_CARD_LOGO equal to 1 switch the point
        // notice, the remarks and the top image to their alternate forms; any other value keeps
        // the defaults set first.
        if (Global.LAYOUT_CARD_NOTICE == 1) {
            txt_point_notice.setVisibility(View.GONE);
        }

        TextView txt_remark_title = findViewById(R.id.txt_remark_title);
        LinearLayout layout_remark1 = findViewById(R.id.layout_remark1);
        LinearLayout layout_remark2 = findViewById(R.id.layout_remark2);

        txt_remark_title.setVisibility(View.VISIBLE);
        layout_remark1.setVisibility(View.VISIBLE);
        layout_remark2.setVisibility(View.VISIBLE);
        if (Global.LAYOUT_CARD_REMARK == 1) {
            txt_remark_title.setVisibility(View.GONE);
            layout_remark1.setVisibility(View.GONE);
            layout_remark2.setVisibility(View.GONE);
        }

        ImageView card_top_image = findViewById(R.id.card_top_image);
        card_top_image.setImageResource(R.drawable.card_top);
        if (Global.LAYOUT_CARD_LOGO == 1) {
            card_top_image.setImageResource(R.drawable.card_top_new);
        }

    }

    /**
     * Dismisses a loading dialog still showing when the screen leaves the foreground, so its
     * window is not left attached to a stopped activity.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // MyHandler reschedules itself every tick, so without this removal it would keep running
        // after the activity is destroyed.
        handler.removeMessages(SCROLL_WHAT);
    }

    /**
     * Retries setBrightness whatever the result code; setBrightness itself checks canWrite again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PERMISSION_BRIGHTNESS_CODE) {
            setBrightness();
        }
    }

    /**
     * Reads the system brightness, writes that value back, sets this window's screenBrightness to
     * 1.0f (full for this window only), then reads the system value again. From API level M all of
     * this runs only when write permission is granted. A SettingNotFoundException is printed and
     * the window stays as it was. Called from onCreate, onResume and onActivityResult.
     */
    private void setBrightness() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                brightness = android.provider.Settings.System.getInt(
                        getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS);
                android.provider.Settings.System.putInt(getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS,
                        brightness);
                // The window attribute affects only this activity while it is in front; the system
                // setting is not raised.
                WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
                layoutpars.screenBrightness = 1.0f;
                getWindow().setAttributes(layoutpars);
                brightness = android.provider.Settings.System.getInt(
                        getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS);
            }else{
                if (Settings.System.canWrite(getBaseContext())) {
                    brightness = android.provider.Settings.System.getInt(
                            getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS);
                    android.provider.Settings.System.putInt(getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS,
                            brightness);
                    WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
                    layoutpars.screenBrightness = 1.0f;
                    getWindow().setAttributes(layoutpars);
                    brightness = android.provider.Settings.System.getInt(
                            getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS);
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the balance, value estimate and expiry rows from u, then applies the layout
     * description and message from DataManager. A non-empty message replaces the whole point area.
     */
    private void setPointView() {
        if (u != null) {
            if (u.bonus_point_balance != null) {
                String points;
                // bonus_point_balance must be an integer string, since parseInt throws otherwise.
                // For a negative balance the sign is removed before formatting and put back in
                // front: "-1200" is formatted as 1200 and shown with a leading "-".
                if (Integer.parseInt(u.bonus_point_balance) < 0) {
                    int new_bonus_point = Integer.parseInt(u.bonus_point_balance) * -1;
                    points = Formatter.formatPriceString(new_bonus_point + "");
                    point_str.setText("-" + points);

                } else {
                    points = Formatter.formatPriceString(u.bonus_point_balance);
                    point_str.setText(points);
                }

                // The value estimate shows only for a positive balance with a non-null pointvalue;
                // zero or negative balances hide it.
                if (Integer.parseInt(u.bonus_point_balance) > 0 && u.pointvalue != null) {
                    point_around.setVisibility(View.VISIBLE);
                    point_around.setText(String.format(getResources().getString(R.string.card_point_arround), u.pointvalue));
                } else {
                    point_around.setVisibility(View.GONE);
                }
            }

            String data_1, data_2, data_str;
            int current_year_point = 0;
            int next_year_point = 0;

            // Null or empty year points count as 0 and are not parsed.
            if (u.current_year_point != null && !u.current_year_point.equals("")) {
                current_year_point = Integer.parseInt(u.current_year_point);
            }

            if (u.next_year_point != null && !u.next_year_point.equals("")) {
                next_year_point = Integer.parseInt(u.next_year_point);
            }

            // When both years have points, the two sub rows show and the single date line hides.
            // Only the current-year date can be hidden, by an empty date or by LAYOUT_CARD_EXPDATE
            // equal to 1.
            if (current_year_point > 0 && next_year_point > 0) {
                findViewById(R.id.laySubPoint).setVisibility(View.VISIBLE);

                findViewById(R.id.point_line_1).setVisibility(View.VISIBLE);

                findViewById(R.id.point_date).setVisibility(View.GONE);

                point_str_1.setText(Formatter.formatPriceString(u.current_year_point));
                point_str_2.setText(Formatter.formatPriceString(u.next_year_point));

                data_1 = DateTimeManager.reFormat(u.current_year_expiry_date, "yyyy-MM-dd", getString(R.string.card_point_date_format));
                data_2 = DateTimeManager.reFormat(u.next_year_expiry_date, "yyyy-MM-dd", getString(R.string.card_point_date_format));
                point_date_1.setText(String.format(getResources().getString(R.string.card_point_date), data_1));
                point_date_2.setText(String.format(getResources().getString(R.string.card_point_date), data_2));
                point_date_1.setVisibility(View.VISIBLE);
                if (u.current_year_expiry_date == null || u.current_year_expiry_date.equals("") || Global.LAYOUT_CARD_EXPDATE == 1) {
                    point_date_1.setVisibility(View.GONE);
                }
            } else {
                // One year or none: for example, current 0 and next 150 skip the current-year
                // branch and show the next-year expiry on the single date line.
                findViewById(R.id.laySubPoint).setVisibility(View.GONE);
                findViewById(R.id.point_line_1).setVisibility(View.GONE);

                point_date.setVisibility(View.VISIBLE);

                if (current_year_point + next_year_point <= 0) {
                    //2个积分有期限日=0时，隐藏积分欄位
                    findViewById(R.id.point_date).setVisibility(View.GONE);
                } else if (current_year_point > 0) {
                    data_str = DateTimeManager.reFormat(u.current_year_expiry_date, "yyyy-MM-dd", getString(R.string.card_point_date_format));
                    point_date.setText(String.format(getResources().getString(R.string.card_point_date), data_str));
                    point_date.setVisibility(View.VISIBLE);
                    if (u.current_year_expiry_date == null || u.current_year_expiry_date.equals("") || Global.LAYOUT_CARD_EXPDATE == 1) {
                        point_date.setVisibility(View.GONE);
                    }
                } else if (next_year_point > 0) {
                    data_str = DateTimeManager.reFormat(u.next_year_expiry_date, "yyyy-MM-dd", getString(R.string.card_point_date_format));
                    point_date.setText(String.format(getResources().getString(R.string.card_point_date), data_str));
                    point_date.setVisibility(View.VISIBLE);
                    if (u.next_year_expiry_date == null || u.next_year_expiry_date.equals("") || Global.LAYOUT_CARD_EXPDATE == 1) {
                        point_date.setVisibility(View.GONE);
                    }
                } else {
                    findViewById(R.id.point_date).setVisibility(View.GONE);
                }
            }
        }

        // The description is hidden by default; when non-empty it gets 10dp side and 20dp top and
        // bottom padding, converted to pixels (at density 2.0 that is 20 and 40 px).
        TextView txt_point_desc = findViewById(R.id.txt_point_desc);
        txt_point_desc.setVisibility(View.GONE);

        // getLayoutCardDesc and getLayoutCardMsg must not return null, since equals is called on
        // the result.
        String card_desc = DataManager.getLayoutCardDesc();
        if (!card_desc.equals("")) {
            txt_point_desc.setVisibility(View.VISIBLE);
            txt_point_desc.setText(card_desc);
            float paddingleft = 10;
            float paddingTb = 20;
            int paddingLeftPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingleft, getResources().getDisplayMetrics());
            int paddingTopPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingTb, getResources().getDisplayMetrics());

            txt_point_desc.setPadding(paddingLeftPx, paddingTopPx, paddingLeftPx, paddingTopPx);
        }

        LinearLayout layout_point = findViewById(R.id.layout_point);
        TextView point_title = findViewById(R.id.point_title);
        TextView point_line_1 = findViewById(R.id.point_line_1);
        LinearLayout laySubPoint = findViewById(R.id.laySubPoint);

        // Runs after the description, so a non-empty message wins: the point rows hide and the
        // message replaces the description text in the same view.
        String card_msg = DataManager.getLayoutCardMsg();
        if (!card_msg.equals("")) {
            layout_point.setVisibility(View.GONE);
            point_title.setVisibility(View.GONE);
            point_around.setVisibility(View.GONE);
            point_date.setVisibility(View.GONE);
            point_line_1.setVisibility(View.GONE);
            laySubPoint.setVisibility(View.GONE);

            txt_point_desc.setVisibility(View.VISIBLE);
            txt_point_desc.setText(card_msg);
        }
    }

    /**
     * Sends the screen view, reroutes to the landing page when checkNull reports missing data,
     * then refreshes data and brightness.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mTracker.setScreenName("Mann Card");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // finish only schedules the close, so loadDataManager and setBrightness below still run on
        // this pass.
        if (DataManager.checkNull(getApplicationContext())) {
            Intent it = new Intent(getApplicationContext(), LandingActivity.class);
            startActivity(it);
            finish();
        }

        loadDataManager();
        setBrightness();
    }

    /**
     * firstLogin "2" gives a password prompt once per app open, or opens the change-password
     * screen once when goChangePwd is set. "3" always opens change-password. Both leave the
     * buttons disabled. Any other value redraws the points and either enables the buttons or
     * starts a profile refresh.
     */
    private void loadDataManager() {
        Intent i = getIntent();
        String inputType = (String) i.getSerializableExtra("inputType");

        String firstLogin = DataManager.firstLogin;
        if (firstLogin != null && firstLogin.equals("2")) {
            if (DataManager.firstOpenApp) {
                askResetPwd();
                DataManager.firstOpenApp = false;
            } else if (DataManager.goChangePwd) {
                General.openChangePwdActivity(this);
                DataManager.goChangePwd = false;
            }
        } else if (firstLogin != null && firstLogin.equals("3")) {
            // For "3" there is no flag to clear, so every resume opens the change-password screen.
            General.openChangePwdActivity(this);
        } else {

            // Redraws from the current u, which may be stale until a fetch completes and
            // fetchHandler redraws.
            setPointView();

            // Only the "showCardNoAnimation" entry refreshes the profile; any other entry enables
            // the buttons at once.
            if (inputType != null && inputType.equals("showCardNoAnimation")) {
                if (DataManager.update_lang == 1) {
                    btn_profile.setEnabled(true);
                    btn_profile.setAlpha(1.0f);
                    btn_address.setEnabled(true);
                    btn_address.setAlpha(1.0f);
                    btn_logout.setEnabled(true);
                    btn_logout.setAlpha(1.0f);
                }else{
                    // A stored access token goes through autoLoginWithLR; without one, the profile
                    // is fetched with card id and password.
                    u = DataManager.getUser();
                    if (u!=null){
                        String accesstoken = u.accesstoken;
                        if((accesstoken!=null && !accesstoken.equals(""))){
                            isError = "";
                            autoLoginWithLR();
                        }else{
                            if(DataManager.checkNetwork(this)){
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            String card_id = u.card_id;
                                            String password = u.password;
                                            // The language code sent is "C" by default and "E" for
                                            // English.
                                            String lang = "C";
                                            if (Language.getLang() == Global.LANG_EN)
                                                lang = "E";
                                            DataManager.fetchProfileList(lang, card_id, password);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            // The finally block posts to fetchHandler whether or
                                            // not the fetch threw, so the buttons are enabled
                                            // either way.
                                            fetchHandler.sendEmptyMessage(0);
                                        }

                                    }
                                }.start();
                            }else{
                                // Without a network the no-network screen opens and the three
                                // buttons stay disabled.
                                General.openNoNetworkActivity(this);
                            }

                        }
                    }else{
                        btn_profile.setEnabled(true);
                        btn_profile.setAlpha(1.0f);
                        btn_address.setEnabled(true);
                        btn_address.setAlpha(1.0f);
                        btn_logout.setEnabled(true);
                        btn_logout.setAlpha(1.0f);
                    }
                }
            } else {
                btn_profile.setEnabled(true);
                btn_profile.setAlpha(1.0f);
                btn_address.setEnabled(true);
                btn_address.setAlpha(1.0f);
                btn_logout.setEnabled(true);
                btn_logout.setAlpha(1.0f);
            }
        }
    }

    /**
     * Both steps read state set earlier in onCreate: setBarcode uses u and setSubClub uses scList.
     */
    private void setDetails() {
        setBarcode();
        setSubClub();
    }

    /**
     * Encodes the card id as a CODE_39 image at a requested 900 by 130 pixels. On a
     * WriterException it falls back to the barcode font from assets. A null bitmap clears the
     * image and does not use the font fallback.
     */
    private void setBarcode() {

        if (u != null) {
            String cardid = u.card_id;

            txt_barcode.setVisibility(View.GONE);
            img_barcode.setVisibility(View.VISIBLE);

            try {
                Bitmap bitmap = encodeAsBitmap(cardid, BarcodeFormat.CODE_39, 900, 130);
                img_barcode.setImageBitmap(bitmap);

            } catch (WriterException e) {
                Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fre3of9x.ttf");
                txt_barcode.setTypeface(myTypeface);
                // Code 39 starts and stops with an asterisk, so the font fallback wraps the id in
                // them.
                txt_barcode.setText("*" + cardid + "*");

                txt_barcode.setVisibility(View.VISIBLE);
                img_barcode.setVisibility(View.GONE);

                e.printStackTrace();
            }

            txt_cardid.setText(cardid);
            // getDimension returns pixels, so the size is applied in COMPLEX_UNIT_PX to avoid
            // scaling it twice.
            txt_cardid.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.card_pointvalue_font_size));
            // Same text as the visible id; MyHandler reads its width to bound the slide.
            tmp_txt_cardid.setText(cardid);
        }
    }

    /**
     * Public entry point for the slide; the first tick comes after interval milliseconds.
     */
    public void startAutoScroll() {
        sendScrollMessage(interval);
    }

    /**
     * Removing pending ticks first keeps at most one in the queue, so repeated starts do not speed
     * up the slide.
     */
    private void sendScrollMessage(long delayTimeInMills) {
        handler.removeMessages(SCROLL_WHAT);
        handler.sendEmptyMessageDelayed(SCROLL_WHAT, delayTimeInMills);
    }

    /**
     * Slides txt_cardid between offset 0 and a negative bound, ten pixels every tick. With
     * sc_layout's right edge at 1000, tmp_txt_cardid 600 wide and the count width 100, the bound
     * is -(1000-600-100) = -300. The offset runs 0, -10, ... -300, then turns back to 0.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCROLL_WHAT:
                    // The step is applied before the direction checks, so an offset can pass a
                    // bound by one step before turning.
                    bcOffset = bcOffset + movePos;

                    if (bcOffset >= 0) {
                        movePos = -10;
                    }

                    // The bound is recomputed on every tick from live view sizes, so it follows
                    // later layout changes.
                    int size = -(sc_layout.getRight() - tmp_txt_cardid.getWidth() - (int) getResources().getDimension(R.dimen.card_barcode_count_width));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        size = -(sc_layout.getRight() - tmp_txt_cardid.getWidth() - (int) getResources().getDimension(R.dimen.card_barcode_count_width));
                    }

                    if (bcOffset <= size) {
                        movePos = 10;
                    }

                    // A negative scroll x shifts the text to the right within its view.
                    txt_cardid.scrollTo(bcOffset, 0);

                    // Rescheduling keeps the loop going until onDestroy removes the message.
                    sendScrollMessage(interval);
                    break;
            }
        }

    }

    /**
     * A null list leaves the grid without an adapter or click listener.
     */
    private void setSubClub() {
        if (scList != null) {
            adapter = new SubclubListAdapter(this, scList);
            subclub_table.setAdapter(adapter);
            subclub_table.setOnItemClickListener(new subclubClickListener());
        }
    }

    /**
     * Touches not handled by a child view are consumed here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    private ImageButton btn_bottom_arrow;

    /**
     * Zero margins show the whole panel; the arrow switches to the down icon.
     */
    private void bottomViewOpen() {
        FrameLayout.LayoutParams relativeParams = (FrameLayout.LayoutParams) sliding.getLayoutParams();
        relativeParams.setMargins(0, 0, 0, 0);

        sliding.setLayoutParams(relativeParams);
        bottomShow = true;
        btn_bottom_arrow.setImageResource(R.drawable.store_downarrow);
    }

    private void bottomViewClose() {
        // The panel height minus the arrow height is moved below the edge, leaving the arrow strip
        // visible. A 400 px panel with a 60 px arrow gets a -340 margin.
        int h = sliding.getHeight() - btn_bottom_arrow.getHeight();
        FrameLayout.LayoutParams relativeParams = (FrameLayout.LayoutParams) sliding.getLayoutParams();
        relativeParams.setMargins(0, 0, 0, -h);

        sliding.setLayoutParams(relativeParams);
        bottomShow = false;
        btn_bottom_arrow.setImageResource(R.drawable.store_downarrow_up);
    }


    /**
     * Inflates one page per label in phscList1 and shows the first page.
     */
    private void setScrollView() {
        mListViews = new ArrayList<View>();

        mInflater = getLayoutInflater();

        mInflater.inflate(R.layout.sc_dummy_text, null);

        for (int i = 0; i < phscList1.size(); i++) {
            View view = mInflater.inflate(R.layout.sc_text, null);

            String name = phscList1.get(i);

            TextView name1 = view.findViewById(R.id.txt_name);
            name1.setText(name);
            mListViews.add(view);
        }

        myAdapter = new MyPagerAdapter();

        myViewPager.setAdapter(myAdapter);
        myViewPager.setCurrentItem(0);
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    private void onBack() {
        finish();
    }

    private class backButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onBack();
        }
    }

    private class homeButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            General.openReMainActivity(CardActivity.this);
        }
    }

    /**
     * which 0 opens offers; 1 logs out, opens the main screen and finishes this one; any other
     * index only dismisses the dialog.
     */
    private class logoutAlertButtonListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            switch (which) {
                case 0:
                    General.openOfferActivity(CardActivity.this);
                    break;
                case 1:
                    DataManager.logout(getBaseContext());
                    General.openMainActivity(CardActivity.this);
                    finish();
                    break;
            }
        }
    }

    private class loginButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // When logged in, the card screen is opened again; otherwise the login screen opens
            // with "0".
            if (DataManager.checkLogin()) {    // Check Login
                General.openCardActivity(CardActivity.this);
            } else {
                General.openLoginActivity(CardActivity.this, "0");
            }
        }
    }

    /**
     * Runs after a profile fetch, whether it succeeded or not. It enables the three buttons,
     * repeats the first-login checks, then reloads u and redraws the points.
     */
    private Handler fetchHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            btn_profile.setEnabled(true);
            btn_profile.setAlpha(1.0f);
            btn_address.setEnabled(true);
            btn_address.setAlpha(1.0f);
            btn_logout.setEnabled(true);
            btn_logout.setAlpha(1.0f);

            String firstLogin = DataManager.firstLogin;
            if (firstLogin != null && firstLogin.equals("2")) {
                // The fetch may end after the screen started closing; this check keeps the prompt
                // and change-password screen from opening on a finishing activity.
                if (!isFinishing()) {
                    if (DataManager.firstOpenApp) {
                        askResetPwd();
                        DataManager.firstOpenApp = false;
                    } else if (DataManager.goChangePwd) {
                        General.openChangePwdActivity(CardActivity.this);
                        DataManager.goChangePwd = false;
                    }
                }
            } else if (firstLogin != null && firstLogin.equals("3")) {
                General.openChangePwdActivity(CardActivity.this);
            }

            // Reloads u because the fetch may have replaced the cached user.
            u = DataManager.getUser();
            setPointView();
        }
    };


    private class profileButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Clears the last refresh result so a new tap may try a refresh again.
            isError = "";
            goProfile();
        }
    }

    /**
     * With an expired token and no earlier failure, it refreshes on a thread and comes back here
     * through refreshTokenHandler. Otherwise it opens the profile web page with the token. After a
     * failed refresh isError is "Y", so the second pass opens the page with the old token.
     */
    private void goProfile(){
        u = DataManager.getUser();
        if (u!=null){
            String accesstoken = u.accesstoken;
            String token_expire = u.token_expire;
            if((DataManager.isTokenExpire(token_expire) && !isError.equals("Y")) ){
                refreshTokenType="profileTap";
                if(DataManager.checkNetwork(this)){
                    input_accesstoken=accesstoken;
                    // The dialog cannot be cancelled by the user; the refresh thread dismisses it
                    // when done.
                    pDialog = ProgressDialog.show(this,null, getResources().getText(R.string.hud_loading), true, false);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Only the value "Y" is checked. Any other result lets the next
                                // pass refresh again if the token still looks expired.
                                isError = DataManager.refreshToken(input_accesstoken);
                            } catch (Exception e) {
                                isError = "Y";
                                e.printStackTrace();
                            }finally{
                                // Runs on success and on failure, so the dialog always closes and
                                // the action always resumes.
                                pDialog.dismiss();
                                refreshTokenHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }else{
                    General.openNoNetworkActivity(this);
                }
            }else{
                String url = DataManager.formLRProfileLink(Global.WEB_LR_PROFILE, accesstoken);
                General.openFullWebActivity(CardActivity.this, url,"profileTap");

                mTracker.setScreenName("Web - Member Profile");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    /**
     * Despite its name, this listener opens the setting screen.
     */
    private class logoutButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            General.openSettingActivity(CardActivity.this);
        }
    }

    private class addressButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            isError = "";
            goAddress();
        }
    }

    /**
     * Same steps as goProfile, with the address link and the "addressTap" resume type.
     */
    private void goAddress(){
        u = DataManager.getUser();
        if (u!=null){
            String accesstoken = u.accesstoken;
            String token_expire = u.token_expire;
            if((DataManager.isTokenExpire(token_expire) && !isError.equals("Y"))){
                refreshTokenType="addressTap";
                if(DataManager.checkNetwork(this)){
                    input_accesstoken=accesstoken;
                    pDialog = ProgressDialog.show(this,null, getResources().getText(R.string.hud_loading), true, false);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                isError = DataManager.refreshToken(input_accesstoken);
                            } catch (Exception e) {
                                isError = "Y";
                                e.printStackTrace();
                            }finally{
                                pDialog.dismiss();
                                refreshTokenHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }else{
                    General.openNoNetworkActivity(this);
                }
            }else{
                String url = DataManager.formLRProfileLink(Global.WEB_LR_ADDRESS, accesstoken);
                General.openFullWebActivity(CardActivity.this, url,"addressTap");
                mTracker.setScreenName("Web - Member Address");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    /**
     * Resumes the action that started the refresh; any other value of refreshTokenType does
     * nothing.
     */
    private Handler refreshTokenHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (refreshTokenType.equals("login")) {
                autoLoginWithLR();
            } else if(refreshTokenType.equals("profileTap")){
                goProfile();
            }else if(refreshTokenType.equals("addressTap")){
                goAddress();
            }
        }
    };

    private class extraButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String s = Global.API_DOMAIN + Global.WEB_EXTRA;
            String url = Global.URL_EARNPOINT_ZH;
            if (Language.getLang() == Global.LANG_EN) {
                url = Global.URL_EARNPOINT_EN;
            }

            // Mode 0 is passed to openWebActivity, with the page chosen by language.
            General.openWebActivity(CardActivity.this, url, 0);

            mTracker.setScreenName("Web - Extra Points");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    private class redeemButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String s = Global.API_DOMAIN + Global.WEB_REDEEM;
            String url = Global.URL_USEPOINT_ZH;
            if (Language.getLang() == Global.LANG_EN) {
                url = Global.URL_USEPOINT_EN;
            }

            General.openWebActivity(CardActivity.this, url, 0);

            mTracker.setScreenName("Web - Redeem with Points");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    private class manncardButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String url = Global.URL_MANNCAD_ZH;
            if (Language.getLang() == Global.LANG_EN) {
                url = Global.URL_MANNCAD_EN;
            }
            // The query is added with "?", so the configured URL is expected to have no query of
            // its own.
            url += "?isLogin=yes";

            General.openWebActivity(CardActivity.this, url, 0);

            mTracker.setScreenName("Web - Mann Card Dollars");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    private class questionButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Config c = DataManager.getConfig();
            // With no config no page opens, but the screen view below is still sent.
            if (c != null) {
                String url = c.subclub_url_ct;
                if (Language.getLang() == Global.LANG_EN) {
                    url = c.subclub_url_en;
                }

                General.openWebActivity(CardActivity.this, url, 0);
            }

            mTracker.setScreenName("Web - Subclub Question");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    private class subclubClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Grid positions match scList indexes because the adapter is built from this same
            // list; null entries are ignored.
            Subclub obj = scList.get(position);
            if (obj != null) {
                General.openSubclubActivity(CardActivity.this, obj);
            }
        }
    }

    private class bottomArrowButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (bottomShow) {
                bottomViewClose();
            } else {
                bottomViewOpen();
            }
        }
    }

    /**
     * Maps the current page to a screen, then closes the panel. With redeem on, index 4 opens
     * redeem and 5 opens the clock; with redeem off, index 3 opens the clock. When the timer label
     * is absent, the clock case has no page and cannot be reached.
     */
    private class bottomApplyButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            cPage = myViewPager.getCurrentItem();

            if (Global.URL_SHOW_BOTTOM_REDEEM != 0) {
                switch (cPage) {
                    case 0:
                        General.openMainActivity(CardActivity.this);
                        break;
                    case 1:
                        General.openStoreActivity(CardActivity.this);
                        break;
                    case 2:
                        General.openPointActivity(CardActivity.this);
                        break;
                    case 3:
                        General.openBonusPointActivity(CardActivity.this);
                        break;
                    case 4:
                        General.openRedeemActivity(CardActivity.this);
                        break;
                    case 5:
                        General.openClockActivity(CardActivity.this);
                        break;
                }
            } else {
                switch (cPage) {
                    case 0:
                        General.openMainActivity(CardActivity.this);
                        break;
                    case 1:
                        General.openStoreActivity(CardActivity.this);
                        break;
                    case 2:
                        General.openPointActivity(CardActivity.this);
                        break;
                    case 3:
                        General.openClockActivity(CardActivity.this);
                        break;
                }
            }
            // The panel closes after navigation, so it is closed when the user returns.
            bottomViewClose();
        }
    }

    private class bottomCancelButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            bottomViewClose();

        }
    }

    /**
     * Serves the pre-built views in mListViews instead of inflating pages. Each view acts as its
     * own page key, which lets isViewFromObject compare by identity.
     */
    private class MyPagerAdapter extends PagerAdapter {
        @Override
        public float getPageWidth(int position) {
            return 1f;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Removing a page only detaches its view; the view stays in mListViews and is added
            // again when needed.
            if (mListViews.size() > 0) {
                ((ViewPager) container).removeView(mListViews.get(position));
            }
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        /**
         * Adds the stored view at index 0 of the container and returns that view as the page key.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * Nothing is saved, so the pager keeps no page state of its own across recreation.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    /**
     * Hides the notice and stores the close time under this notice's key. When the tick is on, it
     * also stores skip "yes", so onCreate never shows that notice id again.
     */
    private class mCloseButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            bg_notice.setVisibility(View.GONE);

            String notice_id = DataManager.notice_id;
            final SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            String skip_key = "notice_" + notice_id + "_skip";
            String time_key = "notice_" + notice_id + "_time";

            Date curDate = new Date();
            String curDateStr = Formatter.formatDateTimeToString(curDate);

            editor.putString(time_key, curDateStr);
            if (btn_notice_skip.isSelected()) {
                editor.putString(skip_key, "yes");
            }
            // commit writes before returning, so a quick relaunch sees the new time.
            editor.commit();
        }
    }

    /**
     * Toggles the tick's selected state and icon; the state starts off and is read only when the
     * notice closes.
     */
    private class mSkipButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (btn_notice_skip.isSelected()) {
                btn_notice_skip.setSelected(false);
                btn_notice_skip.setImageResource(R.drawable.tick_off);
            } else {
                btn_notice_skip.setSelected(true);
                btn_notice_skip.setImageResource(R.drawable.tick_on);
            }
        }
    }

    private class barcodeLayoutListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Mode 3 disables this shortcut, for both the barcode area and the point-history
            // button.
            if (Global.LAYOUT_CARD_BTN != 3) {
                General.openPointActivity(CardActivity.this);
            }

        }
    }

    private class totalPointLayoutListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String card_msg = DataManager.getLayoutCardMsg();
            String card_mlink = DataManager.getLayoutCardMlink();
            // With a card message set, a tap opens its link only when the link is non-empty, and
            // otherwise does nothing. With no message, the points page opens.
            if (!card_msg.equals("")) {
                if (!card_mlink.equals("")) {
                    General.openWeb(CardActivity.this, card_mlink);
                }
            } else
                General.openPointActivity(CardActivity.this);
        }
    }

    /**
     * Needs u to be non-null, because the key includes its card id. The prompt shows at most once
     * per day per card, using the same difference rule as the notice. The time is stored before
     * showing, so a dismissed prompt also counts.
     */
    private void askResetPwd() {
        final SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        String time_key = "askcpwd_" + u.card_id + "_time";
        String time = preferences.getString(time_key, "");

        Date curDate = new Date();
        Date oldDate = new Date();
        if (time != null && !time.equals("")) {
            oldDate = Formatter.formatDateTimeWithString(time);
        }

        long diffInMs = curDate.getTime() - oldDate.getTime();
        long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
        if (diffInSec > 24 * 60 * 60 || diffInSec <= 0) {
            SharedPreferences.Editor editor = preferences.edit();

            String curDateStr = Formatter.formatDateTimeToString(curDate);
            editor.putString(time_key, curDateStr);
            editor.commit();

            // The buttons are set again on every call, so the shared builder never keeps listeners
            // from an earlier prompt.
            alert.setMessage(getResources().getText(R.string.cpwd_ask_cpwd_alert));
            alert.setPositiveButton(getResources().getText(R.string.cpwd_ask_cpwd_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            General.openChangePwdActivity(CardActivity.this);
                            dialog.dismiss();
                        }
                    });
            alert.setNegativeButton(getResources().getText(R.string.cpwd_ask_cpwd_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            alert.show();
        }

    }

    /**
     * An expired token with no earlier failure is refreshed, and refreshTokenHandler comes back
     * here with "login". Otherwise the profile is fetched by token and fetchHandler finishes. No
     * loading dialog is shown on either path.
     */
    public void autoLoginWithLR() {
        // This local u hides the field; the field is updated only when fetchHandler runs.
        User u = DataManager.getUser();
        if (u != null) {
            String accesstoken = u.accesstoken;
            String token_expire = u.token_expire;

            if ((DataManager.isTokenExpire(token_expire) && !isError.equals("Y"))) {
                refreshTokenType = "login";
                if (DataManager.checkNetwork(this)) {
                    input_accesstoken = accesstoken;
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                isError = DataManager.refreshToken(input_accesstoken);
                            } catch (Exception e) {
                                isError = "Y";
                                e.printStackTrace();
                            } finally {
                                refreshTokenHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                } else {
                    General.openNoNetworkActivity(this);
                }
            } else {
                if (DataManager.checkNetwork(this)) {
                    input_accesstoken = accesstoken;
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                String lang = "C";
                                if (Language.getLang() == Global.LANG_EN)
                                    lang = "E";
                                // The language code is "C" or "E", as in the card-id fetch.
                                DataManager.fetchProfileListByToken(lang, input_accesstoken);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                fetchHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                } else {
                    General.openNoNetworkActivity(this);
                }
            }
        }
    }

    /**
     * Opaque white and black in ARGB, used for empty and filled barcode modules.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    /**
     * Returns null for null contents or a format the writer rejects; WriterException goes to the
     * caller. The bitmap takes its size from the encoded matrix.
     */
    Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
        String contentsToEncode = contents;
        if (contentsToEncode == null) {
            return null;
        }
        // A null hint map lets the writer use its default character set; a set is named only when
        // non-Latin-1 text is found.
        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(contentsToEncode);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contentsToEncode, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        // Pixels are stored row by row: in a 900-wide matrix, module (5, 2) lands at index 2 * 900
        // + 5 = 1805.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        // ARGB_8888 holds the full opaque values written above.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Any character above 0xFF returns "UTF-8"; text within Latin-1, such as "A123" or an empty
     * string, returns null.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }
}
