/*
 * Shows one sub-club's point balance, taken from the "subclub" intent extra, as five digit images
 * beside its logo, above a list of point entries and a sliding bottom panel with redeem and offer
 * buttons. On create it first draws the stored balance and list. When a user is present and the
 * network is up, it fetches fresh points on a background thread, and fetchHandler then reloads the
 * list, copies the matching sub-club's balance into cSubclub and redraws the digits. After the
 * first layout pass the logo is made square and the panel collapses to its arrow, which then
 * toggles it open and closed.
 */
package com.melvovia.app.card;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.melvovia.app.BaseActivity;
import com.melvovia.app.General;
import com.melvovia.app.Global;
import com.melvovia.app.MelvoviaApplication;
import com.melvovia.app.R;
import com.melvovia.app.include.ImageLoader;
import com.melvovia.app.include.Language;
import com.melvovia.app.session.DataManager;
import com.melvovia.app.session.Subclub;
import com.melvovia.app.session.SubclubPoints;
import com.melvovia.app.session.User;

import java.util.ArrayList;

public class SubclubActivity extends BaseActivity {
private Tracker mTracker;
	
	private RelativeLayout sliding;
	private ImageButton btn_bottom_arrow,btn_bottom_redeem,btn_bottom_offer,btn_login;
	/**
	 * bottomShow records whether the panel is open; firstLoad limits the first-layout setup to one
	 * run.
	 */
	private boolean bottomShow,firstLoad;
	
	private TableLayout img_tb;
	private ImageView img_logo,img_point1,img_point2,img_point3,img_point4,img_point5; 
	private ArrayList<SubclubPoints> list = new ArrayList<SubclubPoints>();
	private SubclubPointsAdapter adapter;
	private ListView listView;
	private ImageLoader imageLoader;
	
	/**
	 * Its point field is replaced by fetchHandler once a fetch finishes.
	 */
	private Subclub cSubclub;
	private User u;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subclub_page);
		
		MelvoviaApplication application = (MelvoviaApplication) getApplication();
		mTracker = application.getDefaultTracker();

		cSubclub = (Subclub)this.getIntent().getSerializableExtra("subclub");
		
		imageLoader=new ImageLoader(getApplicationContext());

		btn_login = findViewById(R.id.btn_login);
		btn_login.setOnClickListener(new loginButtonListener());
        // The login button's icon shows the current login state.
        if(DataManager.checkLogin()){
        	btn_login.setImageResource(R.drawable.btn_logout_selector);
        }else{
        	btn_login.setImageResource(R.drawable.btn_login_selector);
        }
        
		ImageButton btn_clock = findViewById(R.id.btn_clock);
		btn_clock.setOnClickListener(new clockButtonListener());
		// The clock button is hidden when Global.LAYOUT_TIMER_BTN is 1.
		if(Global.LAYOUT_TIMER_BTN==1){
			btn_clock.setVisibility(View.GONE);
		}
		ImageButton btn_back = findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new backButtonListener());
		
		
		img_tb = findViewById(R.id.img_tb);
		img_logo = findViewById(R.id.img_logo);
		img_point1 = findViewById(R.id.img_point1);
		img_point2 = findViewById(R.id.img_point2);
		img_point3 = findViewById(R.id.img_point3);
		img_point4 = findViewById(R.id.img_point4);
		img_point5 = findViewById(R.id.img_point5);
		
		// Shows the points list already held by DataManager before any fetch.
		list = DataManager.getSubclubPoints();
		listView = findViewById(R.id.listView);
        adapter = new SubclubPointsAdapter(this, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new listClickListener());
        
        sliding=findViewById(R.id.bottom_layout);
        btn_bottom_arrow = findViewById(R.id.btn_bottom_arrow);
        btn_bottom_arrow.setOnClickListener(new bottomArrowButtonListener());
        
        btn_bottom_redeem = findViewById(R.id.btn_bottom_redeem);
        btn_bottom_redeem.setOnClickListener(new bottomRedeemButtonListener());
        
        btn_bottom_offer = findViewById(R.id.btn_bottom_offer);
        btn_bottom_offer.setOnClickListener(new bottomOfferButtonListener());
        
        firstLoad = true;
        ViewTreeObserver viewTreeObserver = btn_bottom_arrow.getViewTreeObserver();
		// This listener fires on every layout; the firstLoad guard runs the sizing once, after
		// views have real heights (before layout they read 0).
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(firstLoad){
					img_logo.getWidth();
					int h=img_logo.getHeight();
					// make the logo square, using its height
					TableRow.LayoutParams params = (TableRow.LayoutParams)img_logo.getLayoutParams();  
					params.width=h;
					params.height=h;
					img_logo.setLayoutParams(params); 
					
				    // Collapsing needs the measured panel and arrow heights, so it waits for this
				    // first layout.
				    bottomViewClose();
				    firstLoad = false;
				}
			}
		});
		
		u = DataManager.getUser();
		if(u!=null){
			// The stored balance is drawn at once; the fetch below may replace it.
			setPoints();
        	if(DataManager.checkNetwork(this)){
				new Thread(){
					@Override
					public void run() {
						try {
							String card_id = u.card_id;
							String password = u.password;
							
							// Sends "C" by default and "E" for English.
							String lang = "C";
							if(Language.getLang()==Global.LANG_EN) lang="E";
							
							DataManager.fetchSubclubPoints(lang,card_id,password,cSubclub.code);
							
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// In finally, so the list and digits refresh even when the fetch
							// throws.
							fetchHandler.sendEmptyMessage(0);
						}
					}
				}.start();
        	}else{
        		General.openNoNetworkActivity(this);
        	}
        }
	}
	@Override
	protected void onResume() {
		super.onResume();
		mTracker.setScreenName("SubClub");
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	private Handler fetchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			list = DataManager.getSubclubPoints();
	    	adapter.data = list;
	    	adapter.notifyDataSetChanged();
	    	
	    	// the balance the fetch stored for this sub-club
	    	for(Subclub s : DataManager.getSubclubList()){
	    		if(s.code.equals(cSubclub.code)) cSubclub.point = s.point;
	    	}
	    	setPoints();
		}
	};
	private class backButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			finish();
		}
	}
	private class clockButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			General.openClockActivity(SubclubActivity.this);
		}
	}
	private class logoutAlertButtonListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss(); 
			// which is the chosen index: 0 opens offers; 1 logs out, resets the login icon, opens
			// the main screen and finishes; any other value only dismisses.
			switch (which){
			case 0:
				General.openOfferActivity(SubclubActivity.this);
		    break;
		    case 1:
		    	DataManager.logout(getBaseContext());
    	   		btn_login.setImageResource(R.drawable.btn_login_selector);
    	   		
    	   		General.openMainActivity(SubclubActivity.this);
    	   		finish();
		    break;
		    }
		}
	}
	private class loginButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// A logged-in user goes to the card screen; otherwise login opens with "0".
			if(DataManager.checkLogin()){
				General.openCardActivity(SubclubActivity.this);
			}else{
				General.openLoginActivity(SubclubActivity.this,"0");
			}
		}
	}
	private class bottomOfferButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			General.openOfferActivity(SubclubActivity.this);
		}
	}
	private class bottomRedeemButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			General.openRedeemActivity(SubclubActivity.this);
		}
	}
	private class bottomArrowButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(bottomShow){
				bottomViewClose();
			}else{
				bottomViewOpen();
			}
		}
	}
	private void setPoints(){
		String points = cSubclub.point;
		// A null or empty balance leaves the logo and digits as they are.
		if(points!=null && !points.equals("")){
			imageLoader.DisplayImage(cSubclub.logopic, img_logo);
			
			// pad with leading zeros to five digits
			int len = 5 - points.length();
			// Pads with leading zeros to five characters, e.g. "42" gives len 3 and "00042";
			// longer strings are not cut, so "123456" shows only "12345".
			if(len>0){
				for(int i=0;i<len;i++){
					points = "0"+points;
				}
			}
			char p1 = checkDigit(points.charAt(0));
			char p2 = checkDigit(points.charAt(1));
			char p3 = checkDigit(points.charAt(2));
			char p4 = checkDigit(points.charAt(3));
			char p5 = checkDigit(points.charAt(4));
			
			// Each character picks drawable "point_digit_<c>"; e.g. "-12" pads to "00-12", and its
			// '-' becomes "point_digit_m".
			int dId1 = getResources().getIdentifier("point_digit_"+p1, "drawable",getPackageName());
			img_point1.setImageResource(dId1);
			int dId2 = getResources().getIdentifier("point_digit_"+p2, "drawable",getPackageName());
			img_point2.setImageResource(dId2);
			int dId3 = getResources().getIdentifier("point_digit_"+p3, "drawable",getPackageName());
			img_point3.setImageResource(dId3);
			int dId4 = getResources().getIdentifier("point_digit_"+p4, "drawable",getPackageName());
			img_point4.setImageResource(dId4);
			int dId5 = getResources().getIdentifier("point_digit_"+p5, "drawable",getPackageName());
			img_point5.setImageResource(dId5);
		}
	}
	// maps '-' to the 'm' (minus) digit drawable
	private char checkDigit(char checking_char){
		String digit = "-"; 
		// Only '-' is found in this string, so only '-' becomes 'm'; all other characters pass
		// through unchanged.
		if(digit.indexOf(checking_char)>=0){
			checking_char = 'm';
		}
		return checking_char;
	}
	private class listClickListener implements AdapterView.OnItemClickListener{
    	
    	@Override
		 public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
    		// Any row opens the redeem screen, whatever its position.
    		General.openRedeemActivity(SubclubActivity.this);
    	}
    }
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Consumes every touch event that reaches the activity itself.
	    return true;
	}
	private void bottomViewOpen(){
		FrameLayout.LayoutParams relativeParams = (FrameLayout.LayoutParams) sliding.getLayoutParams();
	   	// A zero bottom margin shows the whole panel; its buttons are enabled only while it is
	   	// open.
	   	relativeParams.setMargins(0, 0, 0, 0); // left, top, right, bottom
	   	sliding.setLayoutParams(relativeParams);
	   	bottomShow = true;
	    btn_bottom_arrow.setImageResource(R.drawable.store_downarrow);
	    
	    btn_bottom_redeem.setEnabled(true);
	    btn_bottom_offer.setEnabled(true);
	}
	private void bottomViewClose(){
	    // The negative margin hides all of the panel but the arrow strip, e.g. a 300px panel with
	    // a 60px arrow gives -240.
	    int h=sliding.getHeight()-btn_bottom_arrow.getHeight();
	    FrameLayout.LayoutParams relativeParams = (FrameLayout.LayoutParams) sliding.getLayoutParams();
	   	relativeParams.setMargins(0, 0, 0, -h); // left, top, right, bottom
	   	sliding.setLayoutParams(relativeParams);
	   	bottomShow = false;
	   	btn_bottom_arrow.setImageResource(R.drawable.store_downarrow_up);
	   	
	   	// Buttons are disabled while the panel is collapsed.
	   	btn_bottom_redeem.setEnabled(false);
	    btn_bottom_offer.setEnabled(false);
	}
}
