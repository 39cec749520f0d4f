/*
 * Shows stores as markers on a Google Map and lets the user narrow them with a sliding bottom
 * panel that holds two swipeable pickers. The first picker lists district categories or service
 * categories, depending on scType. For districts, the second picker lists the districts of the
 * chosen category. Apply rebuilds dList from DataManager for the current selection, then redraws
 * the markers and refits the camera through setUpMapIfNeeded. Tapping a marker's info window looks
 * up that store by its title and opens its detail screen.
 */
package com.melvovia.app.store;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melvovia.app.General;
import com.melvovia.app.Global;
import com.melvovia.app.MelvoviaApplication;
import com.melvovia.app.R;
import com.melvovia.app.include.ImageLoader;
import com.melvovia.app.include.Language;
import com.melvovia.app.session.DataManager;
import com.melvovia.app.session.Store;
import com.melvovia.app.session.Store_cat;
import com.melvovia.app.session.Store_district;
import com.melvovia.app.session.Store_district_cat;
import com.melvovia.app.session.Store_service;
import com.melvovia.app.session.Store_service_cat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Page state is shared across the inner listeners and adapters. phscList1/mListViews1 and
 * phscList2/mListViews2 must stay index-aligned with their pagers, because pager positions are
 * used directly as list indices.
 */
public class NearbyActivity extends FragmentActivity {
	private Tracker mTracker;
	final private ArrayList<Store> list = new ArrayList<>();

	// Local Variables
	private GoogleMap map;

	// GUI Variables
	private ImageButton btn_login;
	/**
	 * The arrow stays visible when the panel is collapsed, so its height sets how much of the
	 * panel is left on screen.
	 */
	private ImageButton btn_bottom_arrow;
	private RelativeLayout sliding;

	/**
	 * Tells the arrow listener whether to collapse or expand the panel.
	 */
	private boolean bottomShow;
	private float startY;
	/**
	 * Makes the first global layout collapse the panel only once, after real heights exist.
	 */
	private boolean firstLoad;
	private ImageLoader imageLoader;
	private LayoutInflater mInflater;
	private List<View> mListViews1;
	private List<View> mListViews2;
	private ViewPager myViewPager1;
	private MyPagerAdapter1 myAdapter1;
	private ViewPager myViewPager2;
	private MyPagerAdapter2 myAdapter2;

	// Data Variables
	private int scType; // 0: district ; 1: service categories
	/**
	 * Last page seen on the first pager. finishUpdate compares against it to reload the second
	 * pager only when the page really changes.
	 */
	private int phscPage1;
	private int phscPage2;
	/**
	 * Index 0 is always a synthetic entry with scid 0 meaning "all"; real categories follow from
	 * index 1.
	 */
	private ArrayList<Store_cat> phscList1 = new ArrayList<>();
	private ArrayList<Store_district> phscList2 = new ArrayList<>();
	/**
	 * Stores currently drawn on the map. It is replaced on Apply and read again by addMarkersToMap
	 * and the camera-fitting listener.
	 */
	ArrayList<Store> dList = new ArrayList<>();
	/**
	 * Filled in the same order as dList, and cleared together with the map's markers.
	 */
	private ArrayList<Marker> markerList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_page);

		// Google Analytics Tracking
		MelvoviaApplication application = (MelvoviaApplication)getApplication();
		mTracker = application.getDefaultTracker();

		// Login Button
		btn_login = findViewById(R.id.btn_login);
		btn_login.setOnClickListener(new loginButtonListener());
		// The button shows a logout icon when a session exists. Its click opens the card screen
		// instead of login.
		if(DataManager.checkLogin()) {
			btn_login.setImageResource(R.drawable.btn_logout_selector);
		} else {
			btn_login.setImageResource(R.drawable.btn_login_selector);
		}

		// Clock Button
		ImageButton btn_clock = findViewById(R.id.btn_clock);
		btn_clock.setOnClickListener(new clockButtonListener());
		// The clock button is hidden when Global.LAYOUT_TIMER_BTN is 1.
		if(Global.LAYOUT_TIMER_BTN == 1) btn_clock.setVisibility(View.GONE);

		// Back Button
		ImageButton btn_back = findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new backButtonListener());

		sliding = findViewById(R.id.bottom_layout);
		btn_bottom_arrow = findViewById(R.id.btn_bottom_arrow);
		btn_bottom_arrow.setOnClickListener(new bottomArrowButtonListener());

		ImageButton btn_bottom_district = findViewById(R.id.btn_bottom_district);
		btn_bottom_district.setOnClickListener(new bottomDistrictButtonListener());
		ImageButton btn_bottom_service = findViewById(R.id.btn_bottom_service);
		btn_bottom_service.setOnClickListener(new bottomServiceButtonListener());
		ImageButton btn_bottom_apply = findViewById(R.id.btn_bottom_apply);
		btn_bottom_apply.setOnClickListener(new bottomApplyButtonListener());
		ImageButton btn_bottom_cancel = findViewById(R.id.btn_bottom_cancel);
		btn_bottom_cancel.setOnClickListener(new bottomCancelButtonListener());

		// The inflater must be set before setScrollView1, which inflates one page view per
		// category.
		mInflater = getLayoutInflater();
		myViewPager1 = findViewById(R.id.scroll_layout1);
		// The screen starts in district mode, so the first pager shows district categories. The
		// second pager stays empty until a non-"all" category is swiped to.
		scType = 0;
		formStoreCat();
		setScrollView1();
		myViewPager2 = findViewById(R.id.scroll_layout2);
		phscList2 = new ArrayList<>();
		clearScrollView2();

		firstLoad = true;
		ViewTreeObserver viewTreeObserver = btn_bottom_arrow.getViewTreeObserver();
		// The panel can't be collapsed here because its height is still 0 before layout. For
		// example, if the panel is 400 px and the arrow 60 px once laid out, bottomViewClose sets
		// a -340 px margin.
		viewTreeObserver.addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (firstLoad) {
							bottomViewClose();
							firstLoad = false;
						}
					}
				});

		// Retreive Data
		dList = DataManager.getStoreList();

		// Set up the map.
		setUpMapIfNeeded();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Defaults to Traditional Chinese (Taiwan) and switches to English when the language
		// setting is LANG_EN.
		Locale locale = new Locale("zh", "TW");
		if(Language.getLang() == Global.LANG_EN) locale = new Locale("en", "");
		// Only on API levels above 25 is the context wrapped with the chosen locale; older levels
		// get newBase unchanged.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
			super.attachBaseContext(Language.updateLocale(newBase, locale));
		} else {
			super.attachBaseContext(newBase);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Google Analytics Report Screen
		mTracker.setScreenName("Store Nearby");
		// Reports a screen view on every resume, so returning from another screen counts again.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Obtains the map asynchronously if it has not been instantiated yet, and sets it up
	 * directly when it already exists.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (map == null) {

			// Try to obtain the map from the SupportMapFragment.
			((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
					.getMapAsync(new OnMapReadyCallback() {
						@Override
						public void onMapReady(GoogleMap googleMap) {
							map = googleMap;
							setUpMap();
						}
					});

		}
		// On the first call map is still null, so setup happens later in onMapReady. After Apply,
		// map is set and setUpMap runs at once to redraw the filtered markers.
		if(map != null) {
			setUpMap();
		}
	}

	/**
	 * Adds the store markers and the info window listener, then moves the camera to fit
	 * all markers once the map view is laid out.
	 */
	private void setUpMap() {
		// Disable Google Map Zoom Controls
		map.getUiSettings().setZoomControlsEnabled(false);

		// Add the markers to Map
		addMarkersToMap();

		// Set the onClick of the Google Map Info Window
		map.setOnInfoWindowClickListener(new gmapInfoWindowListener());

		// Zoom the map to fit all the markers on the screen
		final View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();
		// newLatLngBounds needs the map view's size, so the camera move waits for a layout pass.
		// The listener removes itself so the fit happens only once per setUpMap call.
		if (mapView.getViewTreeObserver().isAlive()) {
			mapView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressLint("NewApi")
						@Override
						public void onGlobalLayout() {

							LatLngBounds.Builder bld = new LatLngBounds.Builder();
							for(int i=0; i<dList.size(); i++) {
								Store obj = dList.get(i);
								LatLng ll = new LatLng(obj.lenlng_lat, obj.lenlng_lon);
								bld.include(ll);
							}

							// LatLngBounds.Builder.build throws when nothing was included, so an
							// empty dList leaves the camera where it is. The 70 is padding in
							// pixels around the bounds.
							if(dList.size()>0) {
								LatLngBounds bounds = bld.build();
								map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 70));
							}

							mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					});
		}
	} // End of setUpMap()

	private void addMarkersToMap() {
		// Clearing first means a repeated setUpMap after Apply replaces the old markers rather
		// than adding to them.
		map.clear();
		markerList.clear();

		for(int i=0; i<dList.size(); i++) {
			Store obj = dList.get(i);
			LatLng ll = new LatLng(obj.lenlng_lat, obj.lenlng_lon);
			String title = obj.location_ct;
			String addr = obj.address_ct;
			// Title and snippet use the English fields when the language is English. The
			// info-window listener relies on this, since it queries the matching location column
			// by title.
			if(Language.getLang() == Global.LANG_EN) {
				title = obj.location_en;
				addr = obj.address_en;
			}
			Marker m = map.addMarker(new MarkerOptions().position(ll).title(title).snippet(addr));
			markerList.add(m);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch that reaches the activity is reported as consumed.
		return true;
	}

	private class loginButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			if(DataManager.checkLogin()) {
				General.openCardActivity(NearbyActivity.this);
			} else {
				General.openLoginActivity(NearbyActivity.this, "0");
			}
		}
	}

	private class clockButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			General.openClockActivity(NearbyActivity.this);
		}
	}

	private class logoutAlertButtonListener implements
			DialogInterface.OnClickListener {
		/**
		 * Which 0 opens the offer screen. Which 1 logs out, resets the login icon, opens the main
		 * screen and finishes this one.
		 */
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			switch (which) {
				case 0:
					General.openOfferActivity(NearbyActivity.this);
					break;
				case 1:
					DataManager.logout(getBaseContext());
					btn_login.setImageResource(R.drawable.btn_login_selector);
					General.openMainActivity(NearbyActivity.this);
					finish();
					break;
			}
		}
	}

	private class backButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			finish();
		}
	}

	private void bottomViewOpen() {

		final FrameLayout.LayoutParams relativeParams = (FrameLayout.LayoutParams) sliding
				.getLayoutParams();
		// Zero margins put the whole panel back on screen.
		relativeParams.setMargins(0, 0, 0, 0);
		sliding.setLayoutParams(relativeParams);
		bottomShow = true;
		btn_bottom_arrow.setImageResource(R.drawable.store_downarrow);

	}

	private void bottomViewClose() {

		// The negative bottom margin pushes the panel down by all but the arrow's height, leaving
		// just the arrow strip visible.
		final int h = sliding.getHeight() - btn_bottom_arrow.getHeight();
		final FrameLayout.LayoutParams relativeParams = (FrameLayout.LayoutParams) sliding
				.getLayoutParams();
		relativeParams.setMargins(0, 0, 0, -h);
		sliding.setLayoutParams(relativeParams);
		bottomShow = false;
		btn_bottom_arrow.setImageResource(R.drawable.store_downarrow_up);

	}

	private class bottomArrowButtonListener implements View.OnClickListener {
		public void onClick(View v) {

			if(bottomShow) {
				bottomViewClose();
			} else {
				bottomViewOpen();
			}

		}
	}

	/**
	 * Builds one text page per phscList1 entry and attaches a new adapter. Resetting to page 0
	 * selects the "all" entry.
	 */
	private void setScrollView1() {

		mListViews1 = new ArrayList<>();

		for(int a=0; a<phscList1.size(); a++) {
			final View contentView = mInflater.inflate(R.layout.sc_text, null);
			Store_cat obj = phscList1.get(a);

			TextView name1 = contentView.findViewById(R.id.txt_name);
			name1.setText(obj.name);
			mListViews1.add(contentView);

		}

		myAdapter1 = new MyPagerAdapter1();
		myViewPager1.setAdapter(myAdapter1);
		myViewPager1.setCurrentItem(0);
	}

	/**
	 * Page widths of 1 mean one category fills the pager at a time.
	 */
	private class MyPagerAdapter1 extends PagerAdapter {
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		public float getPageWidth(int position) {
			return(1f);
		}

		/**
		 * ViewPager calls this after each update pass. When the settled page differs from the last
		 * one seen, the second pager is rebuilt for the new category.
		 */
		public void finishUpdate(View container) {
			int tPage = myViewPager1.getCurrentItem();
			if(tPage!=phscPage1) {
				phscPage1 = tPage;
				showScrollView2();
			}
		}

		public int getCount() {
			return mListViews1.size();
		}

		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews1.get(position), 0);
			return mListViews1.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View container) {
		}
	}

	/**
	 * Shows district names in the current language. It is called only from showScrollView2, after
	 * phscList2 has been loaded.
	 */
	private void setScrollView2() {

		mListViews2 = new ArrayList<>();

		for(int a=0; a<phscList2.size(); a++) {
			final View contentView = mInflater.inflate(R.layout.sc_text, null);
			Store_district obj = phscList2.get(a);
			String name = obj.area_ct;
			if(Language.getLang() == Global.LANG_EN) name = obj.area_en;
			TextView name1 = contentView.findViewById(R.id.txt_name);
			name1.setText(name);
			mListViews2.add(contentView);

		}

		myAdapter2 = new MyPagerAdapter2();
		myViewPager2.setAdapter(myAdapter2);
		myViewPager2.setCurrentItem(0);
	}

	private void clearScrollView2() {
		mListViews2 = new ArrayList<>();
		// A null adapter empties the second pager. Apply then sees phscList2 as empty and yields
		// no stores for a district category.
		myViewPager2.setAdapter(null);
	}

	private class MyPagerAdapter2 extends PagerAdapter {
		public void destroyItem(View container, int position, Object object) {
			// The size guard skips removal once mListViews2 has been replaced by an empty list,
			// because indexing it would throw.
			if(mListViews2.size()>0) ((ViewPager) container).removeView(mListViews2.get(position));
		}

		public float getPageWidth(int position) {
			return(1f);
		}

		public void finishUpdate(View container) {
		}

		public int getCount() {
			return mListViews2.size();
		}

		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews2.get(position), 0);
			return mListViews2.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View container) {
		}
	}

	/**
	 * Always clears the second pager first. It refills it only in district mode, for a real
	 * category (position above 0 and scid above 0). In service mode the second pager stays empty.
	 */
	private void showScrollView2() {
		phscList2 = new ArrayList<>();
		clearScrollView2();

		int position = myViewPager1.getCurrentItem();
		if(scType==0 && position>0) {
			Store_cat obj = phscList1.get(position);
			if (obj.scid>0) {
				phscList2 = DataManager.getStoreDistrictList(obj.scid);
				setScrollView2();
			}
		}
	}

	/**
	 * Rebuilds phscList1 for the current scType. The "all" entry comes first, then each category
	 * with its id copied into scid. For services, sscid maps to scid. Names use English when that
	 * language is active.
	 */
	private void formStoreCat() {
		phscList1 = new ArrayList<>();

		if(scType==0) {

			ArrayList<Store_district_cat> list = DataManager.getStoreDistrictCatList();

			Store_cat tObj = new Store_cat();
			tObj.scid = 0;
			tObj.name = getResources().getString(R.string.store_sc_district);
			phscList1.add(tObj);

			for(int i=0; i<list.size(); i++) {
				Store_district_cat obj = list.get(i);
				Store_cat tObj1 = new Store_cat();
				tObj1.scid = obj.scid;
				tObj1.name = obj.area_ct;
				if(Language.getLang() == Global.LANG_EN) tObj1.name = obj.area_en;
				phscList1.add(tObj1);
			}

		} else {

			ArrayList<Store_service_cat> list = DataManager.getStoreServiceCatList();

			Store_cat tObj = new Store_cat();
			tObj.scid = 0;
			tObj.name = getResources().getString(R.string.store_sc_service);
			phscList1.add(tObj);

			for(int i=0; i<list.size(); i++) {
				Store_service_cat obj = list.get(i);
				Store_cat tObj1 = new Store_cat();
				tObj1.scid = obj.sscid;
				tObj1.name = obj.name_ct;
				if(Language.getLang() == Global.LANG_EN) tObj1.name = obj.name_en;
				phscList1.add(tObj1);
			}

		}
	}

	/**
	 * Switching mode rebuilds the first pager and empties the second. Any district chosen before
	 * is dropped.
	 */
	private class bottomDistrictButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			scType = 0;
			formStoreCat();
			setScrollView1();
			phscList2 = new ArrayList<>();
			clearScrollView2();
		}
	}

	private class bottomServiceButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			scType = 1;
			formStoreCat();
			setScrollView1();
			phscList2 = new ArrayList<>();
			clearScrollView2();
		}
	}

	private class bottomApplyButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			// Positions are read at Apply time, so they reflect what the user has currently swiped
			// to.
			int phscPage1 = myViewPager1.getCurrentItem();
			int phscPage2 = myViewPager2.getCurrentItem();

			// formulate display list
			dList = new ArrayList<>();
			// District mode: "all" loads every store. A category with a chosen district loads that
			// district's stores. A category with no districts leaves dList empty, which clears the
			// map.
			if(scType==0) {
				Store_cat obj = phscList1.get(phscPage1);
				if (obj.scid>0) {
					if(phscList2.size()>0) {
						Store_district dObj = phscList2.get(phscPage2);
						dList = DataManager.getStoreListByDistrict(dObj.scid, dObj.sdid);
					}
				} else {
					dList = DataManager.getStoreList();
				}
			} else if(scType==1) {
				Store_cat obj = phscList1.get(phscPage1);
				if (obj.scid>0) {
					ArrayList<Store_service> sList = DataManager.getStoreServiceList(obj.scid);
					if(sList.size()>0) {
						dList = DataManager.getStoreListByService(sList);
					}
				} else {
					dList = DataManager.getStoreList();
				}
			}

			// Redraws markers from the new dList and refits the camera, then collapses the panel.
			setUpMapIfNeeded();
			bottomViewClose();
		}
	}

	private class bottomCancelButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			// Cancel only collapses the panel. Picker positions and the shown stores are left as
			// they are.
			bottomViewClose();
		}
	}

	private class gmapInfoWindowListener implements GoogleMap.OnInfoWindowClickListener {
		public void onInfoWindowClick(Marker marker) {
			// The marker title is the store's location name in the current language, set in
			// addMarkersToMap. The query filters on the matching column.
			String name = marker.getTitle();
			// escape quotes so the title cannot break out of the SQL literal
			String safeName = name == null ? null : name.replace("'", "''");
			String query = " where location_ct='"+safeName+"'";
			if(Language.getLang() == Global.LANG_EN) query = " where location_en='"+safeName+"'";
			Store obj = DataManager.getStoreByTitle(query);
			// No detail screen opens when no store matches the title.
			if(obj!=null) {
				Intent it = new Intent(getApplicationContext(), StoreDetailActivity.class);
				it.putExtra("store", obj);
				startActivity(it);
			}
		}
	}

}
