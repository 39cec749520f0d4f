/*
 * Shows the stores as a scrolling list, sorted by distance from the device when a location fix
 * exists, with a sliding bottom panel for filtering by district or by service. On create the
 * cached stores from DataManager are shown first, then a background thread fetches fresh ones and
 * posts to fetchHandler, which rebuilds the padded rows and refreshes the adapter on the main
 * thread. In the panel, the first ViewPager pages through category entries and, in district mode,
 * each page change fills the second ViewPager with that category's districts. Apply reads both
 * pagers' current pages, picks the matching stores from DataManager, re-sorts them and goes
 * through the same handler. The listeners, pager adapters and helpers all share the fields dList,
 * list, scType, phscList1/2 and phscPage1/2.
 */
package com.melvovia.app.store;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.melvovia.app.BaseActivity;
import com.melvovia.app.General;
import com.melvovia.app.Global;
import com.melvovia.app.MelvoviaApplication;
import com.melvovia.app.R;
import com.melvovia.app.include.GPSTracker;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StoreListActivity extends BaseActivity {

	private ListView listView;
	private ImageButton btn_bottom_arrow;
	private ImageButton btn_login;
	
	private ProgressDialog pDialog = null;
	
	/**
	 * Rows given to the adapter; after formList it is dList with one blank Store at each end, so
	 * it holds dList.size() + 2 entries.
	 */
	private ArrayList<Store> list = new ArrayList<Store>();
	private StoreListAdapter adapter;
	private ImageLoader imageLoader;
	private RelativeLayout sliding;
	/**
	 * True while the panel is fully on screen; only bottomViewOpen and bottomViewClose change it.
	 */
	private boolean bottomShow;
	
	private ViewPager myViewPager1;
	private ViewPager myViewPager2;
	private LayoutInflater mInflater;
	
	private List<View> mListViews1;		// list of district / service categories
	private List<View> mListViews2;		// list of districts
	private MyPagerAdapter1 myAdapter1;
	private MyPagerAdapter2 myAdapter2;
	/**
	 * One entry per page of myViewPager1; index 0 is a made-up entry with scid 0 standing for all
	 * stores, the rest are district or service categories according to scType.
	 */
	private ArrayList<Store_cat> phscList1 = new ArrayList<Store_cat>();
	/**
	 * One entry per page of myViewPager2; stays empty while the first pager is on page 0 or the
	 * panel is in service mode.
	 */
	private ArrayList<Store_district> phscList2 = new ArrayList<Store_district>();
	/**
	 * Last page seen on myViewPager1; finishUpdate compares against it to tell a real page change
	 * from any other pager update.
	 */
	private int phscPage1;
	private int phscPage2;
	
	/**
	 * Lets the global-layout listener collapse the panel once only, since the listener is never
	 * removed.
	 */
	private boolean firstLoad;
	
	/**
	 * Stores before padding; replaced on each fetch and each apply, and reordered in place by
	 * getNearestStore.
	 */
	ArrayList<Store> dList = new ArrayList<Store>();
	
	private int scType;			// 0: district ; 1: service;
	
	private GPSTracker gps;
	/**
	 * Zero means no fix; getNearestStore skips sorting when either coordinate is exactly zero.
	 */
	private double latitude = 0;
	private double longitude = 0;

	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_list_page);

		MelvoviaApplication application = (MelvoviaApplication) getApplication();
		mTracker = application.getDefaultTracker();

		btn_login = findViewById(R.id.btn_login);
		btn_login.setOnClickListener(new loginButtonListener());
		
		if(DataManager.checkLogin()){
			btn_login.setImageResource(R.drawable.btn_logout_selector);
		} else {
			btn_login.setImageResource(R.drawable.btn_login_selector);
		}
		
		ImageButton btn_clock = findViewById(R.id.btn_clock);
		btn_clock.setOnClickListener(new clockButtonListener());
		if(Global.LAYOUT_TIMER_BTN == 1) {
			btn_clock.setVisibility(View.GONE);
		}
		
		ImageButton btn_back = findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new backButtonListener());
		
		// getLocation must run before getNearestStore, because the sort reads latitude and
		// longitude.
		dList = DataManager.getStoreList();
		getLocation();
		getNearestStore();
		
		list = formList(dList);
		
		listView = findViewById(R.id.listView);
		adapter = new StoreListAdapter(this, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new listClickListener());
		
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
		
		mInflater = getLayoutInflater();
		myViewPager1 = findViewById(R.id.scroll_layout1);
		
		// scType must be set before formStoreCat, which uses it to choose the category source.
		scType = 0;
		formStoreCat();
		setScrollView1();
		
		myViewPager2 = findViewById(R.id.scroll_layout2);
		// The first pager opens on page 0, the all-stores entry, so no districts apply yet.
		phscList2 = new ArrayList<Store_district>();
		clearScrollView2();
		
		firstLoad = true;
		// The collapsed margin needs the measured heights of the panel and arrow, which are still
		// zero in onCreate, so collapsing waits for the first layout pass.
		ViewTreeObserver viewTreeObserver = btn_bottom_arrow.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if(firstLoad == true) {
					bottomViewClose();
					firstLoad = false;
				}
			}
			
		});

		pDialog = ProgressDialog.show(StoreListActivity.this, getString(R.string.app_name), getString(R.string.hud_loading));
        if(DataManager.checkNetwork(StoreListActivity.this) == true) {
        	// The finally block runs even when the fetch throws, so the dialog is dismissed and
        	// the cached list is re-read and sorted either way; the view update goes through
        	// fetchHandler because views may only be touched on the main thread.
        	new Thread(){
            	public void run(){
		            try{
						DataManager.fetchStoreList();
		            }
		            catch(Exception e){
		                e.printStackTrace();
		            }
		            finally{
		            	pDialog.dismiss();
 		            	dList = DataManager.getStoreList();
 		            	getNearestStore();
 		            	fetchHandler.sendEmptyMessage(0);
		            }
            	}
            }.start();
        } else {
			// go to no network page
			pDialog.dismiss();
			General.openNoNetworkActivity(StoreListActivity.this);
		}
        
        if(DataManager.checkNetwork(StoreListActivity.this) == true) {
        	// The statistic call runs on its own thread and its failure is only printed, so it
        	// never delays or blocks the list.
        	new Thread(){
            	public void run(){
		            try{
		            	DataManager.setStatistic("1", "");
		            }
		            catch(Exception e){
		                e.printStackTrace();
		            }
            	}
            }.start();
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Sent on every resume, so returning from a detail screen counts as another view.
		mTracker.setScreenName("Store List");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Created with the activity, so it runs on the main thread; the message contents are ignored
	 * and both the fetch thread and the apply button send 0. The location alert appears on each
	 * message while location is off.
	 */
	private Handler fetchHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			if(isLocationEnabled(StoreListActivity.this) == false) {
				AlertDialog.Builder locAlert = new AlertDialog.Builder(StoreListActivity.this);
				locAlert.setIcon(android.R.drawable.ic_dialog_info);
				locAlert.setPositiveButton(StoreListActivity.this.getResources().getText(R.string.alert_ok),
				null);
				locAlert.setMessage(R.string.location_disable_alert);
				locAlert.show();
			}
			
			list = formList(dList);
			// The adapter's data reference is replaced rather than the old list mutated, so the
			// adapter must read its data field when notified.
			adapter.data = list;
			adapter.notifyDataSetChanged();
			
		}
	};
	
	// wraps the stores with an empty first and last entry
	private ArrayList<Store> formList(ArrayList<Store> dList) {
		// For example three stores give five rows, with the stores at positions 1 to 3; an empty
		// dList gives two blank rows.
		ArrayList<Store> tmpList = new ArrayList<Store>();
		Store obj = new Store();
		tmpList.add(obj);
		
		for(int i = 0; i < dList.size(); i++) {
			Store obj1 = dList.get(i);
			tmpList.add(obj1);
		}
		
		obj = new Store();
		tmpList.add(obj);
		
		return tmpList;
	}

	// consume all touch events not handled by child views
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	private class bottomArrowButtonListener implements View.OnClickListener {
		public void onClick(View v) {
        	if(bottomShow == true) {
        		bottomViewClose();
        	} else {
        		bottomViewOpen();
        	}
		}
	}
	
	private void bottomViewOpen() {
		FrameLayout.LayoutParams relativeParams = (FrameLayout.LayoutParams) sliding.getLayoutParams();
		// Zero margins show the panel at full height.
		relativeParams.setMargins(0, 0, 0, 0);
		sliding.setLayoutParams(relativeParams);
		
		bottomShow = true;
		
		btn_bottom_arrow.setImageResource(R.drawable.store_downarrow);
	}
	
	private void bottomViewClose() {
		// The negative bottom margin pushes the panel down by everything except the arrow strip;
		// for a 600 px panel and an 80 px arrow the margin is -520, leaving 80 px visible.
		int h = sliding.getHeight() - btn_bottom_arrow.getHeight();
		
    	FrameLayout.LayoutParams relativeParams = (FrameLayout.LayoutParams) sliding.getLayoutParams();
		relativeParams.setMargins(0, 0, 0, -h);
		sliding.setLayoutParams(relativeParams);

		bottomShow = false;
		
		btn_bottom_arrow.setImageResource(R.drawable.store_downarrow_up);
	}
	
	private class listClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Skips the blank first and last rows; with five rows only positions 1 to 3 open
			// details.
			if(position != 0 && position != list.size() - 1) {
				Store obj = list.get(position);
				
				Intent it = new Intent(getApplicationContext(), StoreDetailActivity.class);
				it.putExtra("store", obj);
				startActivity(it);
			}
		}
		
	}
	
	private class MyPagerAdapter1 extends PagerAdapter {
		
		@Override
		public float getPageWidth(int position) {
			return 1f;
		}
		
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
		}
		
		@Override
		public void finishUpdate(View arg0) {
			// Called after each pager update; only when the current page differs from phscPage1 is
			// the district pager rebuilt for the new page.
			int tPage = myViewPager1.getCurrentItem();
			
			if(tPage != phscPage1) {
				phscPage1 = tPage;
				
				showScrollView2();
			}
		}
		
		@Override
		public int getCount() {
			return mListViews1.size();
		}
		
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(mListViews1.get(arg1), 0);
			return mListViews1.get(arg1);
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so identity is enough to match a view
			// to its page.
			return (arg0 == arg1);
		}
		
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}
		
		@Override
		public Parcelable saveState() {
			return null;
		}
		
		@Override
		public void startUpdate(View arg0) {
		}
		
	}
	
	private class MyPagerAdapter2 extends PagerAdapter {
		
		@Override
		public float getPageWidth(int position) {
			return 1f;
		}
		
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			// After clearScrollView2 has emptied mListViews2 there is no view at arg1 to look up,
			// so removal is skipped.
			if(mListViews2.size() > 0) {
				((ViewPager) arg0).removeView(mListViews2.get(arg1));
			}
		}
		
		@Override
		public void finishUpdate(View arg0) {
			
		}
		
		@Override
		public int getCount() {
			return mListViews2.size();
		}
		
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(mListViews2.get(arg1), 0);
			return mListViews2.get(arg1);
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return (arg0 == arg1);
		}
		
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}
		
		@Override
		public Parcelable saveState() {
			return null;
		}
		
		@Override
		public void startUpdate(View arg0) {
		}
		
	}
	
	private void setScrollView1() {
		// Builds one page per entry of phscList1, so formStoreCat must have run first; the pager
		// is reset to page 0.
		mListViews1 = new ArrayList<View>();
		for(int a = 0; a < phscList1.size(); a++) {
			View contentView = mInflater.inflate(R.layout.sc_text, null);
			Store_cat obj = phscList1.get(a);
			
			TextView name1 = contentView.findViewById(R.id.txt_name);
			name1.setText(obj.name);
			
			mListViews1.add(contentView);
		}
		
		myAdapter1 = new MyPagerAdapter1();
		myViewPager1.setAdapter(myAdapter1);
		myViewPager1.setCurrentItem(0);
	}
	
	private void setScrollView2() {
		mListViews2 = new ArrayList<View>();
		for(int a = 0; a < phscList2.size(); a++) {
			View contentView = mInflater.inflate(R.layout.sc_text, null);
			Store_district obj = phscList2.get(a);
			// The label is area_en when the language is LANG_EN and area_ct otherwise.
			String name = obj.area_ct;
			if(Language.getLang() == Global.LANG_EN) {
				name = obj.area_en;
			}
			
			TextView name1 = contentView.findViewById(R.id.txt_name);
			name1.setText(name);
			
			mListViews2.add(contentView);
		}
		
		myAdapter2 = new MyPagerAdapter2();
		myViewPager2.setAdapter(myAdapter2);
		myViewPager2.setCurrentItem(0);
	}
	
	private void clearScrollView2() {
		mListViews2 = new ArrayList<View>();
		// Removing the adapter drops every page; the fresh empty list makes getCount return 0 if
		// the old adapter is asked.
		myViewPager2.setAdapter(null);
	}
	
	private void showScrollView2() {
		phscList2 = new ArrayList<Store_district>();
		clearScrollView2();
		
		// Page 0, an entry with scid 0 or less, and service mode all leave the second pager empty.
		int position = myViewPager1.getCurrentItem();
		
		if(scType == 0) {
			if(position > 0) {
				Store_cat obj = phscList1.get(position);
				
				if(obj.scid > 0) {
					phscList2 = DataManager.getStoreDistrictList(obj.scid);
					setScrollView2();
				}
			}
		}
		
	}
	
	private void formStoreCat() {
		// Rebuilt from scratch each call; four district categories, for example, give five pages
		// with the all-stores entry first. District entries take their scid from scid, service
		// entries from sscid.
		phscList1 = new ArrayList<Store_cat>();
		
		if(scType == 0) {
			ArrayList<Store_district_cat> list = DataManager.getStoreDistrictCatList();
			
			Store_cat tObj = new Store_cat();
			tObj.scid = 0;
			tObj.name = getResources().getString(R.string.store_sc_district);
			phscList1.add(tObj);
			for(int i = 0; i < list.size(); i++) {
				Store_district_cat obj = list.get(i);
	
				Store_cat tObj1 = new Store_cat();
				tObj1.scid = obj.scid;
				tObj1.name = obj.area_ct;
				if(Language.getLang() == Global.LANG_EN) {
					tObj1.name = obj.area_en;
				}
				
				phscList1.add(tObj1);
			}
		} else {
			ArrayList<Store_service_cat> list = DataManager.getStoreServiceCatList();
			
			Store_cat tObj = new Store_cat();
			tObj.scid = 0;
			tObj.name = getResources().getString(R.string.store_sc_service);
			phscList1.add(tObj);
			for(int i = 0; i < list.size(); i++) {
				Store_service_cat obj = list.get(i);
	
				Store_cat tObj1 = new Store_cat();
				tObj1.scid = obj.sscid;
				tObj1.name = obj.name_ct;
				if(Language.getLang() == Global.LANG_EN) {
					tObj1.name = obj.name_en;
				}
				
				phscList1.add(tObj1);
			}
		}
	}
	
	private class bottomDistrictButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			// Switching modes rebuilds the first pager at page 0 and empties the second, matching
			// the all-stores entry.
			scType = 0;
			formStoreCat();
			setScrollView1();
			
			phscList2 = new ArrayList<Store_district>();
			clearScrollView2();
		}
	}
	
	private class bottomServiceButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			scType = 1;
			formStoreCat();
			setScrollView1();
			
			phscList2 = new ArrayList<Store_district>();
			clearScrollView2();
		}
	}
	
	private class bottomApplyButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			// Storing the page here too means the next finishUpdate sees no change and does not
			// reload the district pager.
			phscPage1 = myViewPager1.getCurrentItem();
			phscPage2 = myViewPager2.getCurrentItem();
			
			// dList starts empty, so a service with no store services, or a district category with
			// no districts, shows only the two blank rows instead of the previous result.
			dList = new ArrayList<Store>();
			
			if(scType == 0) {
				// In district mode a selected category filters by both ids of the district on the
				// second pager's current page.
				Store_cat obj = phscList1.get(phscPage1);
				if(obj.scid > 0) {
					if(phscList2.size() > 0) {
						Store_district dObj = phscList2.get(phscPage2);
						dList = DataManager.getStoreListByDistrict(dObj.scid, dObj.sdid);
					}
				} else {
					dList = DataManager.getStoreList();
				}
			} else if(scType == 1) {
				Store_cat obj = phscList1.get(phscPage1);
				if(obj.scid > 0) {
					// A service category first yields its store-service entries, and the stores
					// are then looked up from those entries.
					ArrayList<Store_service> sList = DataManager.getStoreServiceList(obj.scid);
					if(sList.size() > 0) {
						dList = DataManager.getStoreListByService(sList);
					}
				} else {
					dList = DataManager.getStoreList();
				}
			}

			// The message is queued even from the main thread, so the list refreshes after this
			// click handler returns.
			getNearestStore();
        	fetchHandler.sendEmptyMessage(0);
			
			bottomViewClose();
		}
	}
	
	private class bottomCancelButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			bottomViewClose();
		}
	}
	
	private class backButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			finish();
		}
	}
	
	private class logoutAlertButtonListener implements DialogInterface.OnClickListener {
		
		public void onClick(DialogInterface dialog, int which){
			dialog.dismiss();
			
			// which is the index of the chosen dialog item: 0 opens the offer screen, 1 logs out,
			// resets the button image, opens the main screen and closes this one.
			switch(which){
				case 0:
					General.openOfferActivity(StoreListActivity.this);
					break;
				case 1:
					DataManager.logout(getBaseContext());
					btn_login.setImageResource(R.drawable.btn_login_selector);
					
					General.openMainActivity(StoreListActivity.this);
					finish();
					break;
			}
		}
	}
	
	private class loginButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			// A logged-in user goes to the card screen, anyone else to the login screen.
			if(DataManager.checkLogin()){
				General.openCardActivity(StoreListActivity.this);
			} else {
				General.openLoginActivity(StoreListActivity.this, "0");
			}
		}
	}

private class clockButtonListener implements View.OnClickListener {
		
		public void onClick(View view){
			General.openClockActivity(StoreListActivity.this);
		}
	}

/**
 * From KitKat on, LOCATION_MODE is read and a missing setting leaves locationMode at 0, which
 * equals LOCATION_MODE_OFF and so reports disabled; older releases count location as on when any
 * provider is allowed.
 */
private static boolean isLocationEnabled(Context context) {
	int locationMode = 0;
	String locationProviders;

	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		try {
			locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		return locationMode != Settings.Secure.LOCATION_MODE_OFF;

	}else{
		locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		return !TextUtils.isEmpty(locationProviders);
	}
	
}

private void getLocation() {
	// A new GPSTracker is made on each call, and the coordinates stay zero when it cannot give a
	// location.
	gps = new GPSTracker(StoreListActivity.this);
	
	// reset latitude & longitude
	latitude = 0.00;
	longitude = 0.00;
	
	// check if GPS enabled
	if(gps.canGetLocation()){
		latitude = gps.getLatitude();
		longitude = gps.getLongitude();
	}
}

private void getNearestStore() {
	if(latitude != 0.00 && longitude != 0.00) {
		// The comparator computes both stores' distances on every comparison, and the sort is in
		// place, so dList keeps the nearest-first order until it is replaced.
		Collections.sort(dList, new Comparator() {
			public int compare(Object o1, Object o2) {
				Store a = (Store) o1;
				Store b = (Store) o2;
				
				double aDist = calcDistance(a.lenlng_lat, a.lenlng_lon, latitude, longitude);
				double bDist = calcDistance(b.lenlng_lat, b.lenlng_lon, latitude, longitude);
				
				return Double.compare(aDist, bDist);
			}
		});
		
	}
}

/**
 * The haversine formula: a is half the central angle, taken from the asin of the square root of
 * the haversine term. For two points one degree of latitude apart on the same meridian, dLat is
 * 0.017453 rad, a is 0.0087266, c is 0.017453 and the result is about 111,319 m.
 */
private double calcDistance(double flat, double flng, double tlat, double tlng) {
	// The result is R times the central angle c in radians, so c = 0.001 gives about 6378 m.
	double R = 6378137;			// earth's radius in meters
	
	double dLat = Math.toRadians(tlat - flat);
	double dLng = Math.toRadians(tlng - flng);
	
	double a = Math.asin(Math.sqrt(Math.pow(Math.sin(dLat/2),2) + Math.cos(Math.toRadians(flat)) * Math.cos(Math.toRadians(tlat)) * Math.pow(Math.sin(dLng/2),2)));
	double c = 2.0 * a;
	
	return R * c;
}
}
