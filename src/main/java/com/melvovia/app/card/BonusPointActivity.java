/*
 * Shows the bonus point entries as swipeable image pages with a page indicator, plus a title and
 * description for the current page. Cached entries are read from DataManager at start, and a
 * background thread then refreshes them from the network. The thread always posts to a main-thread
 * Handler, even when the fetch fails, and that Handler rebuilds the pages from whatever list
 * DataManager holds. A second thread sends a usage statistic. The pager adapter's finishUpdate
 * keeps the text fields in step with the page being shown.
 */
package com.melvovia.app.card;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.melvovia.app.BaseActivity;
import com.melvovia.app.General;
import com.melvovia.app.Global;
import com.melvovia.app.MelvoviaApplication;
import com.melvovia.app.R;
import com.melvovia.app.include.ImageLoader;
import com.melvovia.app.include.Language;
import com.melvovia.app.session.Bonuspoints;
import com.melvovia.app.session.DataManager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class BonusPointActivity extends BaseActivity {
    private Tracker mTracker;

    // view
    private ImageButton btn_login;
    private TextView txt_method;
    private TextView txt_desc;

    /**
     * Replaced wholesale from DataManager, first in onCreate and again when the fetch completes.
     * Each index matches the pager page at the same position in mListViews.
     */
    private ArrayList<Bonuspoints> list = new ArrayList<>();
    private ViewPager myViewPager;
    private List<View> mListViews;
    private MyPagerAdapter myAdapter;
    private LayoutInflater mInflater;
    private ImageLoader imageLoader;
    private CirclePageIndicator myIndicator;
    /**
     * Page whose text is currently shown. It starts at 0, which is why setDetails fills the text
     * for page 0 itself instead of waiting for finishUpdate.
     */
    private int phscPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bonus_point_page);

        MelvoviaApplication application = (MelvoviaApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // view
        btn_login = findViewById(R.id.btn_login);
        // While logged in, the same button shows the logout image but opens the card screen rather
        // than logging out.
        btn_login.setOnClickListener(new loginButtonListener());
        if (DataManager.checkLogin()) {
            btn_login.setImageResource(R.drawable.btn_logout_selector);
        } else {
            btn_login.setImageResource(R.drawable.btn_login_selector);
        }
        ImageButton btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new backButtonListener());

        // The cached list is loaded here but not displayed yet; pages are only built in the fetch
        // handler.
        list = DataManager.getBonuspointsList();

        myViewPager = findViewById(R.id.scroll_layout);
        myIndicator = findViewById(R.id.indicator);
        txt_method = findViewById(R.id.txt_method);
        txt_desc = findViewById(R.id.txt_desc);

        // Without a network the list is never fetched, so no pages are built and only the
        // no-network screen is opened.
        if (DataManager.checkNetwork(this)) {
            Thread fetch = new Thread() {
                public void run() {
                    try {
                        DataManager.fetchBonuspointsList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Sent from finally, so the pages are rebuilt from the cached list even if
                        // the fetch threw.
                        fetchHandler.sendEmptyMessage(0);
                    }
                }
            };

            fetch.start();
        } else {
            General.openNoNetworkActivity(this);
        }

        // This is a second, independent network check. The statistic call's failures are only
        // printed and never reach the UI.
        if (DataManager.checkNetwork(this)) {
            Thread statistic = new Thread() {
                public void run() {
                    try {
                        DataManager.setStatistic("3", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            statistic.start();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        mTracker.setScreenName("Bonus Point");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Created on the main thread while the activity is constructed, so handleMessage runs on the
     * UI thread and may touch views.
     */
    private Handler fetchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            list = DataManager.getBonuspointsList();
            setDetails();
        }
    };

    private class loginButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (DataManager.checkLogin()) {
                General.openCardActivity(BonusPointActivity.this);
            } else {
                General.openLoginActivity(BonusPointActivity.this, "0");
            }
        }
    }

    private class backButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    /**
     * Handles a two-item dialog choice. Item 0 opens the offer screen. Item 1 logs out, resets the
     * button image, returns to the main screen and closes this one.
     */
    private class logoutAlertButtonListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            switch (which) {
                case 0:
                    General.openOfferActivity(BonusPointActivity.this);
                    break;
                case 1:
                    DataManager.logout(getBaseContext());
                    btn_login.setImageResource(R.drawable.btn_login_selector);
                    General.openMainActivity(BonusPointActivity.this);
                    BonusPointActivity.this.finish();
                    break;
            }
        }
    }

    private void setDetails() {
        // An empty list leaves the pager without an adapter and the text fields untouched.
        if (list.size() > 0) {
            mListViews = new ArrayList<>();
            mInflater = getLayoutInflater();
            imageLoader = new ImageLoader(this);

            for (int i = 0; i < list.size(); i++) {
                // One page view is inflated per entry and kept for the life of the adapter; the
                // adapter only attaches and detaches these views.
                View contentView = mInflater.inflate(R.layout.bonus_point_image, null);
                Bonuspoints obj = list.get(i);
                setPhotosContent(contentView, obj);
                mListViews.add(contentView);
            }

            myAdapter = new MyPagerAdapter();
            myViewPager.setAdapter(myAdapter);

            // The indicator is bound before selecting item 0 so its dots reflect the starting
            // page.
            myIndicator.setViewPager(myViewPager);
            myViewPager.setCurrentItem(0);

            // These callbacks do nothing; the text refresh on page change happens in the adapter's
            // finishUpdate.
            myIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int arg0) {

                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }
            });

            // Needed because phscPage is still 0, so finishUpdate would see no change and skip
            // page 0's text.
            setBonuspointsText();
        }
    }

    private void setPhotosContent(View view, Bonuspoints obj) {

        ImageView image = view.findViewById(R.id.image);

        // Defaults to the image_ct field and switches to image_en only when the app language is
        // LANG_EN. An empty link shows a transparent image instead of loading anything.
        String imgLink = obj.image_ct;
        if (Language.getLang() == Global.LANG_EN) {
            imgLink = obj.image_en;
        }

        if (imgLink.equals("")) {
            image.setImageResource(android.R.color.transparent);
        } else {
            imageLoader.DisplayImage(imgLink, image);
        }
    }

    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void startUpdate(View view) {
        }

        /**
         * The prebuilt view for the position is added to the pager and returned as its key, which
         * isViewFromObject compares by identity.
         */
        @Override
        public Object instantiateItem(View view, int position) {
            ((ViewPager) view).addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            // Removal is only attempted while page views exist.
            if (mListViews.size() > 0) {
                ((ViewPager) arg0).removeView(mListViews.get(arg1));
            }
        }

        @Override
        public void finishUpdate(View view) {
            // Runs after each pager update. The text is rewritten only when the current item
            // differs from the last one shown, e.g. after a swipe from page 0 to 1 it sets
            // phscPage to 1 and shows entry 1's text.
            int tPage = myViewPager.getCurrentItem();
            if (tPage != phscPage) {
                phscPage = tPage;
                setBonuspointsText();
            }
        }

        @Override
        public void restoreState(Parcelable p, ClassLoader c) {
        }

        /**
         * No pager state is saved, and restoreState ignores what it is given.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    private void setBonuspointsText() {
        int index = myViewPager.getCurrentItem();
        // The current pager item is used directly as the list index, which relies on the list
        // matching the pages built from it.
        Bonuspoints obj = list.get(index);

        if (obj != null) {
            txt_method.setText(obj.title_ct);
            txt_desc.setText(obj.desc_ct);

            // The title_ct and desc_ct fields are set first and are overwritten with the _en
            // fields only when the language is LANG_EN.
            if (Language.getLang() == Global.LANG_EN) {
                txt_method.setText(obj.title_en);
                txt_desc.setText(obj.desc_en);
            }
        }
    }

}
