/*
 * Shows the logged-in user's offers as swipeable image pages, with the selected offer's redemption
 * method and description below them. onCreate fetches the offer list on a background thread, and
 * fetchHandler then rebuilds the pager on the main thread through setDetails. The adapter's
 * finishUpdate notices page changes and refreshes the text. A bottom panel slides between open and
 * collapsed by changing its bottom margin, and bottomShow records which state it is in. The redeem
 * button offers a hotline call or a language-specific web page, taken from the shared Config.
 */
package com.melvovia.app.redeem;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.melvovia.app.session.Config;
import com.melvovia.app.session.DataManager;
import com.melvovia.app.session.Offer;
import com.melvovia.app.session.User;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class OfferActivity extends BaseActivity {

	private ArrayList<Offer> list = new ArrayList<Offer>();
	private User u;
	/**
	 * Index of the page whose text was last shown. It starts at 0, which matches the initial page.
	 */
	private int phscPage;
	private TextView txt_desc, txt_method;
	private MyPagerAdapter myAdapter;
	private ViewPager myViewPager;
	private List<View> mListViews;
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;
	private CirclePageIndicator myIndicator;
	private Tracker mTracker;
	private RelativeLayout sliding;
	private boolean bottomShow, firstLoad;
	private float startY;
	private ImageButton btn_bottom_arrow, btn_bottom_point, btn_bottom_redeem, btn_login;
	
	/**
	 * Created on the UI thread, so setDetails touches views safely after the background fetch.
	 * Pages are built only through this handler.
	 */
	private Handler fetchHandler = new Handler() {
		public void handleMessage(Message msg) {
			list = DataManager.getOfferList();
			setDetails();
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offer_page);

		MelvoviaApplication application = (MelvoviaApplication) getApplication();
		mTracker = application.getDefaultTracker();

		btn_login = findViewById(R.id.btn_login);
		btn_login.setOnClickListener(new loginButtonListener());
		if (DataManager.checkLogin())
			btn_login.setImageResource(R.drawable.btn_logout_selector);
		else
			btn_login.setImageResource(R.drawable.btn_login_selector);

		ImageButton btn_clock = findViewById(R.id.btn_clock);
		btn_clock.setOnClickListener(new clockButtonListener());
		if (Global.LAYOUT_TIMER_BTN == 1)
			btn_clock.setVisibility(View.GONE);

		ImageButton btn_back = findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new backButtonListener());

		list = DataManager.getOfferList();
		myViewPager = findViewById(R.id.scroll_layout);
		myIndicator = findViewById(R.id.indicator);
		txt_method = findViewById(R.id.txt_method);
		txt_desc = findViewById(R.id.txt_desc);

		ImageButton btn_redeem = findViewById(R.id.btn_redeem);
		btn_redeem.setOnClickListener(new redeemButtonListener());

		sliding = findViewById(R.id.bottom_layout);
		btn_bottom_arrow = findViewById(R.id.btn_bottom_arrow);
		btn_bottom_arrow.setOnClickListener(new bottomArrowButtonListener());
		btn_bottom_point = findViewById(R.id.btn_bottom_point);
		btn_bottom_point.setOnClickListener(new bottomPointButtonListener());
		btn_bottom_redeem = findViewById(R.id.btn_bottom_redeem);
		btn_bottom_redeem.setOnClickListener(new bottomRedeemButtonListener());

		// Collapse the bottom panel once its height is known
		firstLoad = true;
		// The global layout listener fires on every layout pass and is never removed. firstLoad
		// limits the collapse to the first pass, so later layouts do not close a panel the user
		// opened.
		ViewTreeObserver viewTreeObserver = btn_bottom_arrow.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
            	if (firstLoad) {
	            	bottomViewClose();
	            	firstLoad = false;
            	}
            }
        });

		// Without a stored user, no fetch runs and the pager stays empty.
		u = DataManager.getUser();
		if (u != null) {
			if (DataManager.checkNetwork(this)) {
				new Thread() {
					public void run() {
						try {
							String card_id = u.card_id;
							String password = u.password;
							// The server takes "E" for English and "C" for both Chinese variants.
							String lang = "C";
							if (Language.getLang() == Global.LANG_EN) {
								lang = "E";
							}
							DataManager.fetchOfferList(lang, card_id, password);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Sent from finally, so the pager is still built from whatever
							// DataManager holds even when the fetch throws.
							fetchHandler.sendEmptyMessage(0);
						}
					}
				}.start();
			} else {
				General.openNoNetworkActivity(this);
			}
		}
	}

	protected void onResume() {
		super.onResume();

		mTracker.setScreenName("Offer");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Returning true consumes every touch that reaches the activity unhandled.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	} 



	private class backButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			finish();
		}
	}

	private class loginButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			if (DataManager.checkLogin()) {
				General.openCardActivity(OfferActivity.this);
			} else {
				General.openLoginActivity(OfferActivity.this, "0");
			}
		}
	}

	private class clockButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			General.openClockActivity(OfferActivity.this);
		}
	}

	private class bottomArrowButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			// bottomShow tracks the panel state, so the same arrow toggles the panel open and
			// closed.
			if (bottomShow)
				bottomViewClose();
			else
				bottomViewOpen();
		}
	}

	private class bottomPointButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			General.openPointActivity(OfferActivity.this, false);
		}
	}

	private class bottomRedeemButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			General.openRedeemActivity(OfferActivity.this, false);
		}
	}

	private void bottomViewOpen() {
		FrameLayout.LayoutParams relativeParams = (FrameLayout.LayoutParams)sliding.getLayoutParams();
		relativeParams.setMargins(0, 0, 0, 0);
		sliding.setLayoutParams(relativeParams);
		bottomShow = true;
		btn_bottom_arrow.setImageResource(R.drawable.store_downarrow);
		btn_bottom_point.setEnabled(true);
		btn_bottom_redeem.setEnabled(true);
	}

	private void bottomViewClose() {
		// The negative bottom margin pushes everything but the arrow strip below the screen. For
		// example, a panel 300 px tall with a 60 px arrow gets a margin of -240. Point and redeem
		// are disabled while they are hidden.
		int h = sliding.getHeight()-btn_bottom_arrow.getHeight();
		FrameLayout.LayoutParams relativeParams = (FrameLayout.LayoutParams)sliding.getLayoutParams();
		relativeParams.setMargins(0, 0, 0, -h);
		sliding.setLayoutParams(relativeParams);
		bottomShow = false;
		btn_bottom_arrow.setImageResource(R.drawable.store_downarrow_up);
		btn_bottom_point.setEnabled(false);
		btn_bottom_redeem.setEnabled(false);
	}

	private class redeemButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			Context context = OfferActivity.this;
			Config c = DataManager.getConfig();
			// With no Config loaded, the tap does nothing.
			if (c != null) {
				String callStr = context.getResources().getString(R.string.redeem_call)+" "+c.redeem_hotline;
				String webStr = context.getResources().getString(R.string.redeem_web);
				String cancelStr = context.getResources().getString(R.string.redeem_cancel);
				AlertDialog.Builder redeemDialog = new AlertDialog.Builder(OfferActivity.this); 
				// The order of these items fixes the indices 0 (call) and 1 (web) that
				// redeemAlertButtonListener switches on.
				String[] types = {callStr, webStr};
				redeemDialog.setItems(types, new redeemAlertButtonListener());
				redeemDialog.setNeutralButton(cancelStr, null).show();
			}
		}
	}

	private class redeemAlertButtonListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			String phone = "",
				   url = "";
			Config c = DataManager.getConfig();
			phone = c.redeem_hotline;
			// The Chinese URL is the default, and only LANG_EN switches to redeem_url_en. Both
			// traditional and simplified Chinese use redeem_url_ct.
			url = c.redeem_url_ct;
			if (Language.getLang() == Global.LANG_EN)
				url = c.redeem_url_en;
			switch (which) {
				case 0:
					General.openTel(OfferActivity.this, phone);
					break;
				case 1:
					General.openWebActivity(OfferActivity.this, url, 0);
	               	mTracker.setScreenName("Web - Redeem");
                	mTracker.send(new HitBuilders.ScreenViewBuilder().build());
					break;
			}
		}
	}

	/**
	 * Serves the prebuilt views in mListViews, so each page object is the view itself.
	 */
	private class MyPagerAdapter extends PagerAdapter {	
		public void destroyItem(View arg0, int arg1, Object arg2) {	
			if (mListViews.size() > 0)
				((ViewPager) arg0).removeView(mListViews.get(arg1));	
		}
		
		/**
		 * The empty onPageSelected listener leaves change detection to this method. It compares
		 * the pager's current item with phscPage and redraws the text only on a real change.
		 */
		public void finishUpdate(View arg0) {	
			int tPage = myViewPager.getCurrentItem();
			if (tPage != phscPage) {
				phscPage = tPage;
				setRedemptionText();
			}
		}
		
		public int getCount() {	
			return mListViews.size();	
		}	
	
		/**
		 * The view is inserted and also returned as the key object, which is why isViewFromObject
		 * can compare by identity.
		 */
		public Object instantiateItem(View arg0, int arg1) {	
			((ViewPager) arg0).addView(mListViews.get(arg1), 0);	
			return mListViews.get(arg1);	
		}	
	
		public boolean isViewFromObject(View arg0, Object arg1) {	
			return (arg0 == arg1);	
		}	

		public void restoreState(Parcelable arg0, ClassLoader arg1) {	
		}	
	
		/**
		 * Returning null means no adapter state is kept across a configuration change.
		 */
		public Parcelable saveState() {	
			return null;	
		}	
	
		public void startUpdate(View arg0) {	
		}	
	}

	private void setDetails() {
		// An empty list leaves any previous pager untouched.
		if (list.size() > 0) {
			mListViews = new ArrayList<View>();
			mInflater = getLayoutInflater();
			imageLoader = new ImageLoader(this);

			// One inflated page per offer, so page index i matches list index i, which
			// setRedemptionText relies on.
			for (int a = 0; a < list.size(); a++) {
				View contentView = mInflater.inflate(R.layout.redeem_image, null);
				Offer obj = list.get(a);
				setPhotosContent(contentView, obj);
				mListViews.add(contentView);
			}

			myAdapter = new MyPagerAdapter();
			myViewPager.setAdapter(myAdapter);

			myIndicator.setViewPager(myViewPager);
			myViewPager.setCurrentItem(0);
			myIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {	
				public void onPageScrollStateChanged(int arg0) {	
				}
	
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
	
				public void onPageSelected(int arg0) {
				}
			});

			// Called directly because finishUpdate skips page 0 while phscPage is still 0.
			setRedemptionText();
		}
	}

	private void setPhotosContent(View view, Offer obj) {
		ImageView image = view.findViewById(R.id.image);
		String imgLink = obj.pic;

		// An empty pic shows a transparent image instead of loading from the network.
		if (imgLink.equals(""))
			image.setImageResource(android.R.color.transparent);
		else
			imageLoader.DisplayImage(imgLink, image);
	}

	private void setRedemptionText() {
		int index = myViewPager.getCurrentItem();
		Offer obj = list.get(index);
		if (obj != null) {
			txt_method.setText(obj.redeem_method);

			// Empty fields are skipped, and each kept one ends with a newline. For example, title
			// "A", details1 "", details2 "B" and details3 "" give "A\nB\n".
			String desc = "";
			if (!obj.title.equals(""))
				desc += obj.title+"\n";
			if (!obj.item_details1.equals(""))
				desc += obj.item_details1+"\n";
			if (!obj.item_details2.equals(""))
				desc += obj.item_details2+"\n";
			if (!obj.item_details3.equals(""))
				desc += obj.item_details3+"\n";
			txt_desc.setText(desc);
		}
	}

}
