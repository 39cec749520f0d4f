/*
 * Shows the detail page for one store, which arrives in the launching Intent under "store".
 * onCreate sets up the header buttons, reads the store and calls setDetails, which fills the name,
 * logo, address, hours, notes and service-category rows in either the default (_ct) text or
 * English. When a network is available, a background thread records a statistic, and onResume
 * reports a screen view to the analytics tracker. The isClose chain parses the English hour
 * strings, such as "Monday-Friday & Sunday" with "09:00-18:30", and decides whether the device's
 * current time falls inside any open window.
 */
package com.melvovia.app.store;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.melvovia.app.BaseActivity;
import com.melvovia.app.General;
import com.melvovia.app.Global;
import com.melvovia.app.MelvoviaApplication;
import com.melvovia.app.R;
import com.melvovia.app.include.Formatter;
import com.melvovia.app.include.Language;
import com.melvovia.app.session.DataManager;
import com.melvovia.app.session.Store;
import com.melvovia.app.session.Store_service_cat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Deprecation warnings are suppressed for the one-argument getResources().getDrawable and the
 * legacy Html.fromHtml used below.
 */
@SuppressWarnings("deprecation")
public class StoreDetailActivity extends BaseActivity {

    /**
     * Read from the Intent in onCreate before setDetails runs; setDetails, addTypes, the hour
     * checks, the map listener and the statistic thread all read it.
     */
    private Store store;

    /**
     * Assigned in addTypes and used only there to inflate the category rows.
     */
    private LayoutInflater mInflater;

    private Tracker mTracker;

    /**
     * Kept as a field so the logout dialog listener can switch its image back to the login look
     * after logging out.
     */
    private ImageButton btn_login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.store_detail_page);

        MelvoviaApplication application = (MelvoviaApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // The icon reflects the login state at creation only; the click listener checks
        // DataManager.checkLogin() again when tapped, so the action stays correct even if the
        // state changes later.
        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new loginButtonListener());
        if (DataManager.checkLogin()) {
            btn_login.setImageResource(R.drawable.btn_logout_selector);
        } else {
            btn_login.setImageResource(R.drawable.btn_login_selector);
        }

        ImageButton btn_clock = findViewById(R.id.btn_clock);
        btn_clock.setOnClickListener(new clockButtonListener());
        // When Global.LAYOUT_TIMER_BTN is 1 the clock button is removed from the layout entirely
        // (GONE), so it takes no space.
        if (Global.LAYOUT_TIMER_BTN == 1) {
            btn_clock.setVisibility(View.GONE);
        }

        ImageButton btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new backButtonListener());

        // This must come before setDetails, because every field that setDetails reads comes from
        // this object; if the extra is missing, store is null and setDetails fails on its first
        // field access.
        this.store = (Store) getIntent().getSerializableExtra("store");

        //extract store details here
        setDetails();

        // The statistic call runs on its own thread so the UI thread never waits on it; the
        // anonymous class reads the store field, which is already set at this point.
        if (DataManager.checkNetwork(this)) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        DataManager.setStatistic("4", store.location_en);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            t.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, not just on creation, so returning to this screen from the
        // map or login page sends another screen view.
        mTracker.setScreenName("Store Detail");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Every section is hidden first and shown again only when its built text is non-empty. Because
     * of that, a store with no address or hours shows just its name and logo, and nothing from an
     * earlier layout state leaks through.
     */
    private void setDetails() {
        ImageView img_logo = findViewById(R.id.img_logo);
        ImageButton btn_map = findViewById(R.id.btn_map);
        btn_map.setOnClickListener(new mapButtonListener());
        TextView txt_name = findViewById(R.id.txt_name);
        LinearLayout addr_layout = findViewById(R.id.addr_layout);
        TextView txt_addr = findViewById(R.id.txt_addr);
        ImageView addr_dot = findViewById(R.id.addr_dot);
        LinearLayout business_layout = findViewById(R.id.business_layout);
        TextView txt_business = findViewById(R.id.txt_business);
        ImageView business_dot = findViewById(R.id.business_dot);
        LinearLayout pm_layout = findViewById(R.id.pm_layout);
        TextView txt_pm = findViewById(R.id.txt_pm);
        TextView txt_pm_title = findViewById(R.id.txt_pm_title);
        ImageView pm_dot = findViewById(R.id.pm_dot);
        LinearLayout dt_layout = findViewById(R.id.dt_layout);
        TextView txt_dt = findViewById(R.id.txt_dt);
        TextView txt_dt_title = findViewById(R.id.txt_dt_title);
        ImageView dt_dot = findViewById(R.id.dt_dot);
        LinearLayout tp_layout = findViewById(R.id.tp_layout);
        TextView txt_tp_title = findViewById(R.id.txt_tp_title);
        TextView txt_tp = findViewById(R.id.txt_tp);
        ImageView tp_dot = findViewById(R.id.tp_dot);
        TextView txt_detail = findViewById(R.id.txt_detail);
        ImageView detail_dot = findViewById(R.id.detail_dot);

        addr_layout.setVisibility(View.GONE);
        addr_dot.setVisibility(View.GONE);
        business_layout.setVisibility(View.GONE);
        business_dot.setVisibility(View.GONE);
        pm_layout.setVisibility(View.GONE);
        pm_dot.setVisibility(View.GONE);
        dt_layout.setVisibility(View.GONE);
        dt_dot.setVisibility(View.GONE);
        tp_layout.setVisibility(View.GONE);
        tp_dot.setVisibility(View.GONE);
        txt_detail.setVisibility(View.GONE);
        detail_dot.setVisibility(View.GONE);

        // The default (_ct) strings are built first and then fully replaced by the _en strings
        // when English is selected, so both branches must produce the same set of values.
        String name = store.location_ct;
        String address = store.address_ct;
        String business_time = "";
        // A business-hours line is added only when both its day part and its time part are
        // non-empty; the two are joined directly, so any separator must already sit inside the
        // stored text. Lines are separated by "\n", which makes each slot a separate line in the
        // TextView.
        if (!store.time1_ct.equals("") && !store.timetime1_ct.equals("")) {
            business_time = business_time + "" + store.time1_ct + store.timetime1_ct;
        }
        if (!store.time2_ct.equals("") && !store.timetime2_ct.equals("")) {
            business_time = business_time + "\n" + store.time2_ct + store.timetime2_ct;
        }
        if (!store.time3_ct.equals("") && !store.timetime3_ct.equals("")) {
            business_time = business_time + "\n" + store.time3_ct + store.timetime3_ct;
        }
        String pm_title = store.pm_title_ct;
        String pm_time = "";
        if (!store.pm_time1_ct.equals("") && !store.pm_timetime1_ct.equals("")) {
            pm_time = pm_time + "" + store.pm_time1_ct + store.pm_timetime1_ct;
        }
        // Unlike the time slots, a lunchtime line needs only its own field and is appended even
        // when the matching time slot was skipped.
        if (!store.pm_lunchtime1_ct.equals("")) {
            pm_time = pm_time + "\n" + store.pm_lunchtime1_ct;
        }
        if (!store.pm_time2_ct.equals("") && !store.pm_timetime2_ct.equals("")) {
            pm_time = pm_time + "\n" + store.pm_time2_ct + store.pm_timetime2_ct;
        }
        if (!store.pm_lunchtime2_ct.equals("")) {
            pm_time = pm_time + "\n" + store.pm_lunchtime2_ct;
        }
        if (!store.pm_time3_ct.equals("") && !store.pm_timetime3_ct.equals("")) {
            pm_time = pm_time + "\n" + store.pm_time3_ct + store.pm_timetime3_ct;
        }
        if (!store.pm_lunchtime3_ct.equals("")) {
            pm_time = pm_time + "\n" + store.pm_lunchtime3_ct;
        }
        String dt_title = store.dt_title_ct;
        String dt_time = "";
        if (!store.dt_time1_ct.equals("") && !store.dt_timetime1_ct.equals("")) {
            dt_time = dt_time + "" + store.dt_time1_ct + store.dt_timetime1_ct;
        }
        if (!store.dt_lunchtime1_ct.equals("")) {
            dt_time = dt_time + "\n" + store.dt_lunchtime1_ct;
        }
        if (!store.dt_time2_ct.equals("") && !store.dt_timetime2_ct.equals("")) {
            dt_time = dt_time + "\n" + store.dt_time2_ct + store.dt_timetime2_ct;
        }
        if (!store.dt_lunchtime2_ct.equals("")) {
            dt_time = dt_time + "\n" + store.dt_lunchtime2_ct;
        }
        if (!store.dt_time3_ct.equals("") && !store.dt_timetime3_ct.equals("")) {
            dt_time = dt_time + "\n" + store.dt_time3_ct + store.dt_timetime3_ct;
        }
        if (!store.dt_lunchtime3_ct.equals("")) {
            dt_time = dt_time + "\n" + store.dt_lunchtime3_ct;
        }
        String tp_title = store.tp_title_ct;
        String tp_time = "";
        if (!store.tp_time1_ct.equals("") && !store.tp_timetime1_ct.equals("")) {
            tp_time = tp_time + "" + store.tp_time1_ct + store.tp_timetime1_ct;
        }
        if (!store.tp_lunchtime1_ct.equals("")) {
            tp_time = tp_time + "\n" + store.tp_lunchtime1_ct;
        }
        if (!store.tp_time2_ct.equals("") && !store.tp_timetime2_ct.equals("")) {
            tp_time = tp_time + "\n" + store.tp_time2_ct + store.tp_timetime2_ct;
        }
        if (!store.tp_lunchtime2_ct.equals("")) {
            tp_time = tp_time + "\n" + store.tp_lunchtime2_ct;
        }
        if (!store.tp_time3_ct.equals("") && !store.tp_timetime3_ct.equals("")) {
            tp_time = tp_time + "\n" + store.tp_time3_ct + store.tp_timetime3_ct;
        }
        if (!store.tp_lunchtime3_ct.equals("")) {
            tp_time = tp_time + "\n" + store.tp_lunchtime3_ct;
        }
        String detail = store.detail_ct;
        // English mode rebuilds every string from scratch; the resets to "" below drop the
        // default-language text that was already concatenated.
        if (Language.getLang() == Global.LANG_EN) {
            name = store.location_en;
            address = store.address_en;
            business_time = "";
            if (!store.time1_en.equals("") && !store.timetime1_en.equals("")) {
                business_time = business_time + "" + store.time1_en + store.timetime1_en;
            }
            if (!store.time2_en.equals("") && !store.timetime2_en.equals("")) {
                business_time = business_time + "\n" + store.time2_en + store.timetime2_en;
            }
            if (!store.time3_en.equals("") && !store.timetime3_en.equals("")) {
                business_time = business_time + "\n" + store.time3_en + store.timetime3_en;
            }
            pm_title = store.pm_title_en;
            pm_time = "";
            if (!store.pm_time1_en.equals("") && !store.pm_timetime1_en.equals("")) {
                pm_time = pm_time + "" + store.pm_time1_en + store.pm_timetime1_en;
            }
            if (!store.pm_lunchtime1_en.equals("")) {
                pm_time = pm_time + "\n" + store.pm_lunchtime1_en;
            }
            if (!store.pm_time2_en.equals("") && !store.pm_timetime2_en.equals("")) {
                pm_time = pm_time + "\n" + store.pm_time2_en + store.pm_timetime2_en;
            }
            if (!store.pm_lunchtime2_en.equals("")) {
                pm_time = pm_time + "\n" + store.pm_lunchtime2_en;
            }
            if (!store.pm_time3_en.equals("") && !store.pm_timetime3_en.equals("")) {
                pm_time = pm_time + "\n" + store.pm_time3_en + store.pm_timetime3_en;
            }
            if (!store.pm_lunchtime3_en.equals("")) {
                pm_time = pm_time + "\n" + store.pm_lunchtime3_en;
            }
            dt_title = store.dt_title_en;
            dt_time = "";
            if (!store.dt_time1_en.equals("") && !store.dt_timetime1_en.equals("")) {
                dt_time = dt_time + "" + store.dt_time1_en + store.dt_timetime1_en;
            }
            if (!store.dt_lunchtime1_en.equals("")) {
                dt_time = dt_time + "\n" + store.dt_lunchtime1_en;
            }
            if (!store.dt_time2_en.equals("") && !store.dt_timetime2_en.equals("")) {
                dt_time = dt_time + "\n" + store.dt_time2_en + store.dt_timetime2_en;
            }
            if (!store.dt_lunchtime2_en.equals("")) {
                dt_time = dt_time + "\n" + store.dt_lunchtime2_en;
            }
            if (!store.dt_time3_en.equals("") && !store.dt_timetime3_en.equals("")) {
                dt_time = dt_time + "\n" + store.dt_time3_en + store.dt_timetime3_en;
            }
            if (!store.dt_lunchtime3_en.equals("")) {
                dt_time = dt_time + "\n" + store.dt_lunchtime3_en;
            }
            tp_title = store.tp_title_en;
            tp_time = "";
            if (!store.tp_time1_en.equals("") && !store.tp_timetime1_en.equals("")) {
                tp_time = tp_time + "" + store.tp_time1_en + store.tp_timetime1_en;
            }
            if (!store.tp_lunchtime1_en.equals("")) {
                tp_time = tp_time + "\n" + store.tp_lunchtime1_en;
            }
            if (!store.tp_time2_en.equals("") && !store.tp_timetime2_en.equals("")) {
                tp_time = tp_time + "\n" + store.tp_time2_en + store.tp_timetime2_en;
            }
            if (!store.tp_lunchtime2_en.equals("")) {
                tp_time = tp_time + "\n" + store.tp_lunchtime2_en;
            }
            if (!store.tp_time3_en.equals("") && !store.tp_timetime3_en.equals("")) {
                tp_time = tp_time + "\n" + store.tp_time3_en + store.tp_timetime3_en;
            }
            if (!store.tp_lunchtime3_en.equals("")) {
                tp_time = tp_time + "\n" + store.tp_lunchtime3_en;
            }

            detail = store.detail_en;
        }

        // Only these three icon names map to bundled drawables; any other value leaves img_logo
        // with whatever image the layout gives it.
        if (store.icon.equals("ban1.png")) {
            img_logo.setImageDrawable(getResources().getDrawable(R.drawable.ban1_1));
        } else if (store.icon.equals("ban2.png")) {
            img_logo.setImageDrawable(getResources().getDrawable(R.drawable.ban2_1));
        } else if (store.icon.equals("ban3.png")) {
            img_logo.setImageDrawable(getResources().getDrawable(R.drawable.ban3_1));
        }

        txt_name.setText(name);

        if (!address.equals("")) {
            addr_layout.setVisibility(View.VISIBLE);
            addr_dot.setVisibility(View.VISIBLE);
            txt_addr.setText(address);
        }
        if (!business_time.equals("")) {
            business_layout.setVisibility(View.VISIBLE);
            business_dot.setVisibility(View.VISIBLE);
            txt_business.setText(business_time);
        }
        // The section title is set only together with its times, so a title with no times never
        // appears.
        if (!pm_time.equals("")) {
            pm_layout.setVisibility(View.VISIBLE);
            pm_dot.setVisibility(View.VISIBLE);
            txt_pm_title.setText(pm_title);
            txt_pm.setText(pm_time);
        }
        if (!dt_time.equals("")) {
            dt_layout.setVisibility(View.VISIBLE);
            dt_dot.setVisibility(View.VISIBLE);
            txt_dt_title.setText(dt_title);
            txt_dt.setText(dt_time);
        }
        if (!tp_time.equals("")) {
            tp_layout.setVisibility(View.VISIBLE);
            tp_dot.setVisibility(View.VISIBLE);
            txt_tp_title.setText(tp_title);
            txt_tp.setText(tp_time);
        }
        if (!detail.equals("")) {
            txt_detail.setVisibility(View.VISIBLE);
            detail_dot.setVisibility(View.VISIBLE);
            // On API 24 and above the flag-taking fromHtml is used with compact mode, which puts
            // less spacing between block elements; older devices fall back to the single-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                txt_detail.setText(Html.fromHtml(detail, Html.FROM_HTML_MODE_COMPACT));
            } else {
                txt_detail.setText(Html.fromHtml(detail));
            }
        }

        // Runs last, so the category rows are appended after all the text sections have been
        // filled.
        addTypes();
    }

    /**
     * For each category from DataManager.getStoreServiceCatList(), this inflates a row, picks the
     * on or off icon depending on whether DataManager.checkStoreService reports that this store's
     * code offers the category's sscid, and labels it in the current language. An empty list adds
     * no rows.
     */
    private void addTypes() {
        ImageView img_close = findViewById(R.id.img_close);
        LinearLayout service_cat_layout = findViewById(R.id.service_cat_layout);

        mInflater = getLayoutInflater();
        ArrayList<Store_service_cat> list = DataManager.getStoreServiceCatList();
        for (int i = 0; i < list.size(); i++) {
            // The row is inflated with a null parent, so its root layout params are not applied
            // from service_cat_layout; addView below attaches it.
            View contentView = mInflater.inflate(R.layout.store_detail_service_cat, null);
            Store_service_cat obj = list.get(i);
            ImageView cat_image = contentView.findViewById(R.id.cat_image);
            TextView cat_name = contentView.findViewById(R.id.cat_name);

            if (DataManager.checkStoreService(store.code, obj.sscid)) {
                cat_image.setImageDrawable(getResources().getDrawable(R.drawable.store_cat_on));
            } else {
                cat_image.setImageDrawable(getResources().getDrawable(R.drawable.store_cat_off));
            }

            String title = obj.name_ct;
            if (Language.getLang() == Global.LANG_EN) {
                title = obj.name_en;
            }
            cat_name.setText(title);
            service_cat_layout.addView(contentView);
        }

        // INVISIBLE hides the close image but keeps its space, unlike GONE.
        img_close.setVisibility(View.INVISIBLE);
    }

    /**
     * Checks the three English business-hour slots in order and stops at the first one that
     * reports open. It returns true (closed) when every filled slot is closed or when all slots
     * are empty. The _en fields are used regardless of the display language, because the parsing
     * expects English weekday names.
     */
    private boolean isClose() {
        boolean isClose = true;

        Date today = new Date();

        // Starting from true, a slot that is skipped because of empty fields leaves the current
        // result unchanged.
        if (!store.time1_en.equals("") && !store.timetime1_en.equals("")) {
            isClose = checkCloseTime(today, store.time1_en, store.timetime1_en);
        }
        if (isClose) {
            if (!store.time2_en.equals("") && !store.timetime2_en.equals("")) {
                isClose = checkCloseTime(today, store.time2_en, store.timetime2_en);
            }
        }
        if (isClose) {
            if (!store.time3_en.equals("") && !store.timetime3_en.equals("")) {
                isClose = checkCloseTime(today, store.time3_en, store.timetime3_en);
            }
        }

        return isClose;
    }

    /**
     * iWeekday may hold up to two day specs joined by "&", and both share the same iTime window.
     * For example, "Monday-Friday & Sunday" tests "Monday-Friday" as a range and, if that says
     * closed, tests "Sunday" as a single day. Any text after a second "&" is ignored.
     */
    private boolean checkCloseTime(Date iToday, String iWeekday, String iTime) {
        boolean isClose = true;

        String[] weekArr = iWeekday.split("&");
        if (weekArr.length > 0) {
            String week1 = weekArr[0];
            // Spaces are removed so that " Sunday" matches a weekday name, and so that "Public
            // Holiday" becomes "publicholiday" for the single-day check.
            week1 = week1.replace(" ", "");
            // A spec with "-" is a weekday range; any other spec is a single weekday or the
            // public-holiday keyword.
            if (!week1.contains("-")) {
                isClose = checkCloseTimeSingleDate(iToday, week1, iTime);
            } else {
                isClose = checkCloseTimeWeekRange(iToday, week1, iTime);
            }
        }
        if (isClose) {
            if (weekArr.length > 1) {
                String week2 = weekArr[1];
                week2 = week2.replace(" ", "");
                if (!week2.contains("-")) {
                    isClose = checkCloseTimeSingleDate(iToday, week2, iTime);
                } else {
                    isClose = checkCloseTimeWeekRange(iToday, week2, iTime);
                }
            }
        }

        return isClose;
    }

    /**
     * Returns false (open) only when the spec matches today and the current hour and minute lie
     * inside the iTime window. Today's weekday, hour (0–23) and minute are read from the device
     * clock with US-locale patterns, so the weekday names match mapWeek's English names.
     */
    private boolean checkCloseTimeSingleDate(Date iToday, String iWeekday, String iTime) {
        boolean isClose = true;

        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.US);
        String weekday = sdf.format(iToday);
        int cWeekday = mapWeek(weekday);
        sdf = new SimpleDateFormat("H", Locale.US);
        int cHour = Integer.parseInt(sdf.format(iToday));
        sdf = new SimpleDateFormat("m", Locale.US);
        int cMinute = Integer.parseInt(sdf.format(iToday));

        if (!iWeekday.equals("") && !iTime.equals("")) {
            String[] weekArr = iWeekday.split("-");

            int hourFrom = -1;
            int hourTo = -1;
            int minFrom = -1;
            int minTo = -1;
            boolean dayTrue = true;

            // The public-holiday keyword matches today only when DataManager.checkStorePH reports
            // today's date, formatted by Formatter.formatUpdatetimeToString, as a holiday.
            if (iWeekday.toLowerCase().equals("publicholiday")) {
                dayTrue = DataManager.checkStorePH(Formatter.formatUpdatetimeToString(iToday));
            } else {
                // An unrecognised day name maps to 0, which never equals today's value of 1–7, so
                // that slot counts as closed.
                int week = mapWeek(iWeekday);
                if (week != cWeekday) {
                    dayTrue = false;
                }
            }

            // iTime has the form "HH:mm-HH:mm". A side written as "closed" (in any case) leaves
            // its hour and minute at -1; Integer.parseInt throws on any other text that is not
            // numeric.
            String[] timeArr = iTime.split("-");
            if (timeArr.length > 0) {
                String time = timeArr[0];
                if (!time.toLowerCase().equals("closed")) {
                    String[] arr = time.split(":");
                    if (arr.length > 0) {
                        hourFrom = Integer.parseInt(arr[0]);
                    }
                    if (arr.length > 1) {
                        minFrom = Integer.parseInt(arr[1]);
                    }
                }
            }
            if (timeArr.length > 1) {
                String time = timeArr[1];
                if (!time.toLowerCase().equals("closed")) {
                    String[] arr = time.split(":");
                    if (arr.length > 0) {
                        hourTo = Integer.parseInt(arr[0]);
                    }
                    if (arr.length > 1) {
                        minTo = Integer.parseInt(arr[1]);
                    }
                }
            }

            // Hours strictly between the bounds are open regardless of minutes; on the boundary
            // hours the minutes decide. For example, with "09:00-18:30": 13:05 is open, 09:00 is
            // open (9 equals hourFrom and 0 >= 0), 18:30 is open, and 18:31 is closed. With
            // "closed" on both sides, every bound is -1 and no hour from 0 to 23 matches, so the
            // result stays closed.
            if (dayTrue) {
                if (cHour > hourFrom && cHour < hourTo) {
                    isClose = false;
                } else if (cHour == hourFrom) {
                    if (cMinute >= minFrom) {
                        isClose = false;
                    }
                } else if (cHour == hourTo) {
                    if (cMinute <= minTo) {
                        isClose = false;
                    }
                }
            }
        }


        return isClose;
    }

    /**
     * Works like the single-day check, except that the day part is a "From-To" weekday range such
     * as "Monday-Friday". dayTrue starts false, so a range whose ends are not both found stays
     * closed.
     */
    private boolean checkCloseTimeWeekRange(Date iToday, String iWeekday, String iTime) {
        boolean isClose = true;

        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.US);
        String weekday = sdf.format(iToday);
        int cWeekday = mapWeek(weekday);
        sdf = new SimpleDateFormat("H", Locale.US);
        int cHour = Integer.parseInt(sdf.format(iToday));
        sdf = new SimpleDateFormat("m", Locale.US);
        int cMinute = Integer.parseInt(sdf.format(iToday));

        if (!iWeekday.equals("") && !iTime.equals("")) {
            String[] weekArr = iWeekday.split("-");

            int weekFrom = -1;
            int weekTo = -1;
            int hourFrom = -1;
            int hourTo = -1;
            int minFrom = -1;
            int minTo = -1;
            boolean dayTrue = false;

            // Splitting on "-" gives the two ends; a trailing "-" with nothing after it leaves
            // weekTo at -1, which fails the check below.
            if (weekArr.length > 0) {
                String day = weekArr[0];
                weekFrom = mapWeek(day);
            }
            if (weekArr.length > 1) {
                String day = weekArr[1];
                weekTo = mapWeek(day);
            }

            String[] timeArr = iTime.split("-");
            if (timeArr.length > 0) {
                String time = timeArr[0];
                if (!time.toLowerCase().equals("closed")) {
                    String[] arr = time.split(":");
                    if (arr.length > 0) {
                        hourFrom = Integer.parseInt(arr[0]);
                    }
                    if (arr.length > 1) {
                        minFrom = Integer.parseInt(arr[1]);
                    }
                }
            }
            if (timeArr.length > 1) {
                String time = timeArr[1];
                if (!time.toLowerCase().equals("closed")) {
                    String[] arr = time.split(":");
                    if (arr.length > 0) {
                        hourTo = Integer.parseInt(arr[0]);
                    }
                    if (arr.length > 1) {
                        minTo = Integer.parseInt(arr[1]);
                    }
                }
            }

            // Weekdays are numbered Monday=1 to Saturday=6 and Sunday=7, so a range starting on
            // Sunday would wrap. The branches below handle that: "Sunday-Friday" (7 to 5) matches
            // Sunday through the first branch and Monday to Friday (1–5) through the second, while
            // Saturday (6) fails. Ranges that start on another day use a plain inclusive compare,
            // e.g. "Monday-Saturday" covers 1 to 6.
            if (weekFrom > -1 && weekTo > -1) {
                if (weekFrom == 7 && cWeekday == 7) {
                    dayTrue = true;
                } else if (weekFrom == 7) {
                    if (cWeekday >= 1 && cWeekday <= weekTo) {
                        dayTrue = true;
                    }
                } else {
                    if (cWeekday >= weekFrom && cWeekday <= weekTo) {
                        dayTrue = true;
                    }
                }
            }

            // Uses the same hour and minute window test as the single-day check; for example,
            // "10:00-22:00" at 22:00 is open and at 22:01 is closed.
            if (dayTrue) {
                if (cHour > hourFrom && cHour < hourTo) {
                    isClose = false;
                } else if (cHour == hourFrom) {
                    if (cMinute >= minFrom) {
                        isClose = false;
                    }
                } else if (cHour == hourTo) {
                    if (cMinute <= minTo) {
                        isClose = false;
                    }
                }
            }
        }

        return isClose;
    }

    /**
     * Maps an English weekday name, in any letter case, to Monday=1 through Sunday=7; any other
     * text, including "", gives 0.
     */
    private int mapWeek(String week) {
        int day = 0;

        String s = week.toLowerCase();
        if (s.equals("sunday")) {
            day = 7;
        } else if (s.equals("monday")) {
            day = 1;
        } else if (s.equals("tuesday")) {
            day = 2;
        } else if (s.equals("wednesday")) {
            day = 3;
        } else if (s.equals("thursday")) {
            day = 4;
        } else if (s.equals("friday")) {
            day = 5;
        } else if (s.equals("saturday")) {
            day = 6;
        }

        return day;
    }

    /**
     * Passes the same Store object to MapActivity under the same "store" key this activity reads.
     */
    private class mapButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent it = new Intent(getApplicationContext(), MapActivity.class);
            it.putExtra("store", store);
            startActivity(it);
        }
    }

    private class loginButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The login state is checked at click time: a logged-in user goes to the card screen,
            // otherwise the login screen opens with the argument "0".
            if (DataManager.checkLogin()) {
                General.openCardActivity(StoreDetailActivity.this);
            } else {
                General.openLoginActivity(StoreDetailActivity.this, "0");
            }
        }
    }

    private class backButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Closes only this activity and returns to whichever screen started it.
            finish();
        }
    }

    private class clockButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            General.openClockActivity(StoreDetailActivity.this);
        }
    }

    /**
     * Handles a two-item dialog chosen by index: 0 opens the offer screen; 1 logs out, resets the
     * login icon, opens the main screen and finishes this page. Any other index only dismisses the
     * dialog.
     */
    private class logoutAlertButtonListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            switch (which) {
                case 0:
                    General.openOfferActivity(StoreDetailActivity.this);
                    break;
                case 1:
                    // The icon is reset after logout so that, if this view is still drawn before
                    // finish takes effect, it already shows the login state.
                    DataManager.logout(getBaseContext());
                    btn_login.setImageResource(R.drawable.btn_login_selector);
                    General.openMainActivity(StoreDetailActivity.this);
                    finish();
                    break;
            }
        }
    }
}
