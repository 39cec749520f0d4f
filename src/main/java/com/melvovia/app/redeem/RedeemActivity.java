/*
 * Shows redemption items as swipeable image pages, with the current page's method and description
 * below them and, for logged-in users, a bottom panel that slides open and closed. onCreate wires
 * the buttons and starts a background thread that fetches the list for the current language; that
 * thread always ends by messaging fetchHandler, which reloads the list on the main thread and
 * builds the pages through setDetails. The pager adapter's finishUpdate compares the current item
 * with phscPage and refreshes the text whenever the page changes. The redeem button opens a dialog
 * whose call and web choices come from DataManager's config.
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
import com.melvovia.app.session.Redemption;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class RedeemActivity extends BaseActivity {
	
	/**
	 * True while the bottom panel is open; set by bottomViewOpen and bottomViewClose and read by
	 * the arrow button to decide which one to call.
	 */
	private boolean bottomShow;
	/**
	 * Lets the global-layout listener collapse the panel only on the first layout pass, not on
	 * every later one.
	 */
	private boolean firstLoad;
	private ImageButton btn_bottom_arrow;
	private ImageButton btn_bottom_offer;
	private ImageButton btn_bottom_point;
	private ImageLoader imageLoader;
	private ArrayList<Redemption> list = new ArrayList<Redemption>();
	private float startY;
	private RelativeLayout sliding;
	private LayoutInflater mInflater;
	private List<View> mListViews;
	private CirclePageIndicator myIndicator;
	private ViewPager myViewPager;
	/**
	 * Index of the page whose text is showing; it starts at 0, which matches setCurrentItem(0) and
	 * the direct setRedemptionText call in setDetails.
	 */
	private int phscPage;
	private MyPagerAdapter myAdapter;
	private TextView txt_method;
	private TextView txt_desc;
	private ImageButton btn_login;
	
	private Tracker mTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.redeem_page);
		
		MelvoviaApplication application = (MelvoviaApplication)getApplication();
		mTracker = application.getDefaultTracker();
		
		btn_login = findViewById(R.id.btn_login);
		btn_login.setOnClickListener(new loginButtonListener());
		if (DataManager.checkLogin()) {
			btn_login.setImageResource(R.drawable.btn_logout_selector);
		} else {
			btn_login.setImageResource(R.drawable.btn_login_selector);
		}
		
		ImageButton btn_clock = findViewById(R.id.btn_clock);
		btn_clock.setOnClickListener(new clockButtonListener());
		// The clock button is hidden when Global.LAYOUT_TIMER_BTN is 1.
		if (Global.LAYOUT_TIMER_BTN == 1) {
			btn_clock.setVisibility(View.GONE);
		}
		
		ImageButton btn_back = findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new backButtonListener());
		
		// The pager is not built from this list; pages are built only after fetchHandler reloads
		// the list.
		list = DataManager.getRedemptionList();
		myViewPager = findViewById(R.id.scroll_layout);
		myIndicator = findViewById(R.id.indicator);
		
		txt_method = findViewById(R.id.txt_method);
		txt_desc = findViewById(R.id.txt_desc);
		ImageButton btn_redeem = findViewById(R.id.btn_redeem);
		btn_redeem.setOnClickListener(new redeemButtonListener());
		
		// ----------------- bottom view ------------------ //
		sliding = findViewById(R.id.bottom_layout);
		// The bottom panel's buttons are looked up only for logged-in users; otherwise the panel
		// is invisible and its button fields stay unset.
		if (DataManager.checkLogin()) {
			sliding.setVisibility(View.VISIBLE);
			btn_bottom_arrow = findViewById(R.id.btn_bottom_arrow);
			btn_bottom_arrow.setOnClickListener(new bottomArrowButtonListener());
			btn_bottom_point = findViewById(R.id.btn_bottom_point);
			btn_bottom_point.setOnClickListener(new bottomPointButtonListener());
			btn_bottom_offer = findViewById(R.id.btn_bottom_offer);
			btn_bottom_offer.setOnClickListener(new bottomOfferButtonListener());
			
			firstLoad = true;
			// Collapsing waits for layout because view heights read as 0 before it; closing
			// earlier would give a zero offset and leave the whole panel visible.
			ViewTreeObserver vto = btn_bottom_arrow.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (firstLoad) {
						bottomViewClose();
						firstLoad = false;
					}
				}
			});	
		} else {
			sliding.setVisibility(View.INVISIBLE);
		}
		// ------------------------------------------------ //
		
		if (DataManager.checkNetwork(this)) {
			Thread networkThread = new Thread() {
				public void run() {
					try {
						// The fetch sends "C" by default and "E" when the app language is English.
						String lang = "C";
						if (Language.getLang() == Global.LANG_EN) lang = "E";
						DataManager.fetchRedemptionList(lang);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The message is sent in finally, so setDetails runs even if the fetch
						// throws; it then uses whatever list DataManager returns.
						fetchHandler.sendEmptyMessage(0);
					}
				}
			};
			networkThread.start();
		} else {
			General.openNoNetworkActivity(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// ------------------- Google Analytics ------------------- //
		mTracker.setScreenName("Redeem");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes every touch that reaches the activity without being handled by a
		// view.
		return true;
	}
	
	/**
	 * A zero bottom margin puts the whole panel on screen; its two buttons are enabled only in
	 * this state.
	 */
	private void bottomViewOpen() {
		FrameLayout.LayoutParams relativeParams = (FrameLayout.LayoutParams)sliding.getLayoutParams();
		relativeParams.setMargins(0, 0, 0, 0);
		sliding.setLayoutParams(relativeParams);	
		bottomShow = true;
		btn_bottom_arrow.setImageResource(R.drawable.store_downarrow);
		btn_bottom_point.setEnabled(true);
		btn_bottom_offer.setEnabled(true);
	}
	
	private void bottomViewClose() {
		// Only the arrow strip stays visible; for example, a 300px panel with a 60px arrow gets a
		// -240px bottom margin, leaving 60px showing.
		int h = sliding.getHeight() - btn_bottom_arrow.getHeight();
		FrameLayout.LayoutParams relativeParams = (FrameLayout.LayoutParams)sliding.getLayoutParams();
		relativeParams.setMargins(0, 0, 0, -h);
		sliding.setLayoutParams(relativeParams);	
		bottomShow = false;
		btn_bottom_arrow.setImageResource(R.drawable.store_downarrow_up);
		btn_bottom_point.setEnabled(false);
		btn_bottom_offer.setEnabled(false);
	}
	
	/**
	 * This handler is created with the activity, so its messages are handled on the main thread,
	 * where views may be changed after the background fetch.
	 */
	private Handler fetchHandler = new Handler(){   
		public void handleMessage(Message msg){   
			list = DataManager.getRedemptionList();
			setDetails();
		}
	};
	
	private void setDetails() {
		// With an empty list, no adapter is set and the text views keep their layout contents.
		if (list.size() > 0) {
			mListViews = new ArrayList<View>();  
			mInflater = getLayoutInflater();
			imageLoader = new ImageLoader(this);
			
			// One page view is inflated per item and kept in mListViews, so the adapter works by
			// index into that list rather than inflating on demand.
			for (int i=0; i<list.size(); i++) {
				View contentView = mInflater.inflate(R.layout.redeem_image, null); 
				Redemption obj = list.get(i);
				setPhotosContent(contentView, obj);
				mListViews.add(contentView);
			}
			
			myAdapter = new MyPagerAdapter();
			myViewPager.setAdapter(myAdapter);
			myIndicator.setViewPager(myViewPager);
			myViewPager.setCurrentItem(0);
			
			myIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {}
	
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	
				@Override
				public void onPageScrollStateChanged(int state) {}
			});
			
			// The first page's text is set here because finishUpdate refreshes only when the
			// current item differs from phscPage, which is already 0.
			setRedemptionText();
		}
	}
	
	private void setPhotosContent(View view, Redemption obj) {
		ImageView image = view.findViewById(R.id.image);
		String imgLink = obj.pic;
		// An empty picture link shows a transparent image instead of starting a load.
		if (imgLink.equals("")) {
			image.setImageResource(android.R.color.transparent);
		} else {
			imageLoader.DisplayImage(imgLink, image);
		}
	}
	
	private void setRedemptionText() {
		int index = myViewPager.getCurrentItem();
		Redemption obj = list.get(index);
		if (obj != null) {
			txt_method.setText(obj.redeem_method);
			
			// Builds the description from non-empty fields, each followed by a newline; for
			// example, title "A", details "", "B", "" gives "A\nB\n".
			String desc = "";
			if (!obj.title.equals("")) desc += obj.title + "\n";
			if (!obj.item_details1.equals("")) desc += obj.item_details1 + "\n";
			if (!obj.item_details2.equals("")) desc += obj.item_details2 + "\n";
			if (!obj.item_details3.equals("")) desc += obj.item_details3 + "\n";
			txt_desc.setText(desc);
		}
	}
	
	private class MyPagerAdapter extends PagerAdapter {
		/**
		 * The page count comes from mListViews, which setDetails fills before it sets this
		 * adapter.
		 */
		@Override public int getCount() { return mListViews.size(); }  
	
		/**
		 * Each page's key object is its view, so a reference comparison matches them.
		 */
		@Override public boolean isViewFromObject(View arg0, Object arg1) { return arg0 == arg1; }  
	
		@Override public void destroyItem(View arg0, int arg1, Object arg2) { 
			if (mListViews.size() > 0) ((ViewPager)arg0).removeView(mListViews.get(arg1));  
		}  
	
		/**
		 * Runs after each pager update pass; comparing with phscPage makes the text refresh once
		 * per page change.
		 */
		@Override public void finishUpdate(View arg0) {
			int tPage = myViewPager.getCurrentItem();
			if (tPage != phscPage) {
				phscPage = tPage;
				
				setRedemptionText();
			}
		}  
	
		/**
		 * The pre-inflated view for the position is added to the pager and also returned as the
		 * page key.
		 */
		@Override public Object instantiateItem(View arg0, int arg1) {  
			((ViewPager)arg0).addView(mListViews.get(arg1), 0);  
			return mListViews.get(arg1);  
		}  
	
		@Override public void restoreState(Parcelable arg0, ClassLoader arg1) {}  
	
		/**
		 * No adapter state is saved, and restoreState ignores what it gets.
		 */
		@Override public Parcelable saveState() { return null; }  
	
		@Override public void startUpdate(View arg0) {}  
	}
	
	private class redeemButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Context context = RedeemActivity.this;
			Config c = DataManager.getConfig();
			// When no config is loaded, the click does nothing.
			if (c != null) {
				String callStr = context.getResources().getString(R.string.redeem_call) + " " + c.redeem_hotline;
				String webStr =  context.getResources().getString(R.string.redeem_web);
				String cancelStr = context.getResources().getString(R.string.redeem_cancel);

				AlertDialog.Builder redeemDialog = new AlertDialog.Builder(RedeemActivity.this);

				// The order of these items sets the indices seen by redeemAlertButtonListener: 0
				// is call and 1 is web.
				final String[] types = { callStr, webStr };
				redeemDialog.setItems(types, new redeemAlertButtonListener());
				redeemDialog.setNeutralButton(cancelStr, null).show();		
			}
		}
	}
	
	private class redeemAlertButtonListener implements android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			Config c = DataManager.getConfig();
			String phone = c.redeem_hotline;
			// The web link defaults to redeem_url_ct and switches to redeem_url_en when the
			// language is English.
			String url = c.redeem_url_ct;
			if (Language.getLang() == Global.LANG_EN) url = c.redeem_url_en;

			// Choice 0 dials the hotline; choice 1 opens the web page and records a separate
			// analytics screen view.
			switch (which) {
				case 0:
					General.openTel(RedeemActivity.this, phone);
					break;
				case 1:
					General.openWebActivity(RedeemActivity.this, url, 0);
					mTracker.setScreenName("Web - Redeem");
					mTracker.send(new HitBuilders.ScreenViewBuilder().build());
					break;
			}
		}
	}
	
	private class loginButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A logged-in user goes to the card screen; others go to login with the argument "0".
			if (DataManager.checkLogin()) {
				General.openCardActivity(RedeemActivity.this);
			} else {
				General.openLoginActivity(RedeemActivity.this, "0");
			}
		}
	}
	
	private class clockButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			General.openClockActivity(RedeemActivity.this);
		}
	}
	
	private class backButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}
	
	private class bottomArrowButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Toggles the panel according to bottomShow.
			if (bottomShow) {
				bottomViewClose();
			} else {
				bottomViewOpen();
			}
		}
	}
	
	private class bottomPointButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Reachable only while the panel is open, since bottomViewClose disables this button.
			General.openPointActivity(RedeemActivity.this, false);
		}
	}
	
	private class bottomOfferButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Like the points button, this is enabled only while the panel is open.
			General.openOfferActivity(RedeemActivity.this, false);
		}
	}
	
}
