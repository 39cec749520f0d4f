/*
 * Shows the logged-in member's card barcode and a swipeable pager of e-coupons, each page drawn as
 * an image plus either a coupon barcode or a used label. Coupons are fetched on a background
 * thread and handed back to the UI thread through fetchHandler, which rebuilds the pager pages.
 * Whenever the visible page changes, its barcode is reported through DataManager.setEcoupon. After
 * the first layout pass the barcode area and the pager are resized to fixed aspect ratios, the
 * card id starts a self-rescheduling scroll loop on MyHandler, and the bottom panel collapses to
 * its arrow strip.
 */
package com.melvovia.app.ecoupon;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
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
import com.melvovia.app.session.DataManager;
import com.melvovia.app.session.Ecoupon;
import com.melvovia.app.session.User;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class EcouponActivity extends BaseActivity
{
	private Button btn_tnc;
	private ImageButton btn_login;
	private ImageButton btn_bottom_arrow;
	private ImageButton btn_bottom_point;
	private ImageButton btn_bottom_offer;
	private HorizontalScrollView sc_layout;
	private RelativeLayout barcode_layout;
	private ViewPager myViewPager;
	private CirclePageIndicator myIndicator;
	private MyPagerAdapter myAdapter;
	private LayoutInflater mInflater;
	private ImageView image;
	private TextView txt_cardid;
	private TextView tmp_txt_cardid;
	private TextView txt_barcode;
	private RelativeLayout sliding;
	private List<View> mListViews;
	private ArrayList<Ecoupon> list = new ArrayList<Ecoupon>();
	private Tracker mTracker; 
	private User u;
	private ImageLoader imageLoader;
	private boolean firstLoad;
	private long interval = 100;
	private final int SCROLL_WHAT = 100;
	private MyHandler handler =  new MyHandler();
	/**
	 * Current horizontal scroll offset of the card id text; it stays at or below zero once
	 * scrolling starts.
	 */
	private int bcOffset = 0;
	/**
	 * Per-tick step for bcOffset; it starts at 0, so the first tick does not move, and the handler
	 * then flips it between -10 and 10.
	 */
	private int movePos = 0;
	/**
	 * Page index last reported through setEcoupon by finishUpdate; it starts at 0.
	 */
	private int phscPage;
	private float startY;
	private boolean bottomShow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ecoupon_page);
		
		MelvoviaApplication application = (MelvoviaApplication) getApplication();
		mTracker = application.getDefaultTracker();
		
		btn_login = findViewById(R.id.btn_login);
		btn_login.setOnClickListener(new loginButtonListener());
		if (DataManager.checkLogin())
		{
			btn_login.setImageResource(R.drawable.btn_logout_selector);
		} 
		else
			btn_login.setImageResource(R.drawable.btn_login_selector);
			
		ImageButton btn_clock = findViewById(R.id.btn_clock);
		btn_clock.setOnClickListener(new clockButtonListener());
		if (Global.LAYOUT_TIMER_BTN==1)
			btn_clock.setVisibility(View.GONE);
		
		ImageButton btn_back = findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new backButtonListener());
	    
	    barcode_layout = findViewById(R.id.barcode_layout);
		txt_barcode = findViewById(R.id.txt_barcode);
		sc_layout = findViewById(R.id.sc_layout);
		txt_cardid = findViewById(R.id.txt_cardid);
		tmp_txt_cardid = findViewById(R.id.tmp_txt_cardid);
	    // Shows whatever coupons DataManager already holds until the fetch started by freshList
	    // replaces them.
	    list = DataManager.getEcouponList();
	    
	    myViewPager = findViewById(R.id.scroll_layout);
	    myIndicator = findViewById(R.id.indicator);
	    
	    ImageButton btn_refresh = findViewById(R.id.btn_refresh);
	    btn_refresh.setOnClickListener(new refreshButtonListener());
	    
	    btn_tnc = findViewById(R.id.btn_tnc);
	    btn_tnc.setOnClickListener(new tncButtonListener());
	    
	    // INVISIBLE rather than GONE keeps the button's space in the layout while there are no
	    // coupons.
	    if (list.size()>0)
			btn_tnc.setVisibility(View.VISIBLE);
		else
			btn_tnc.setVisibility(View.INVISIBLE);
	    
	    sliding = findViewById(R.id.bottom_layout);
		btn_bottom_arrow = findViewById(R.id.btn_bottom_arrow);
		btn_bottom_arrow.setOnClickListener(new bottomArrowButtonListener());
		btn_bottom_point = findViewById(R.id.btn_bottom_point);
		btn_bottom_point.setOnClickListener(new bottomPointButtonListener());
		btn_bottom_offer = findViewById(R.id.btn_bottom_offer);
		btn_bottom_offer.setOnClickListener(new bottomOfferButtonListener());
		
		firstLoad = true;
		ViewTreeObserver viewTreeObserver = btn_bottom_arrow.getViewTreeObserver();
		// The listener is never removed and fires on every layout pass, so firstLoad limits the
		// resizing and the scroll start to the first pass, when widths and heights are finally
		// known.
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (firstLoad)
				{
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) barcode_layout.getLayoutParams();
					int width = barcode_layout.getWidth();
					// Keeps a 613:323 width-to-height ratio with integer division, for example a
					// width of 1000 gives 323000/613 = 526.
					float height = (width * 323)/613;
					params.width= width;
					params.height= (int) height;
					barcode_layout.setLayoutParams(params);
					
					startAutoScroll();
					
					RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) myViewPager.getLayoutParams();
					int pagerWidth = myViewPager.getWidth();
					// Keeps a 200:155 ratio, for example a width of 1080 gives 167400/200 = 837.
					float pagerHeight = (pagerWidth * 155)/200;
					params2.width= pagerWidth;
					params2.height= (int) pagerHeight;
					myViewPager.setLayoutParams(params2);

					// Runs here because the panel and arrow heights are still zero before the
					// first layout.
					bottomViewClose();
					
					firstLoad = false;
				}
			}
		});
	    
	    freshList();
	    
	    if (DataManager.checkNetwork(this))
	    {
	    	new Thread()
	    	{
	        	public void run() 
	    		{
	            	try
	            	{
	            		//statistic
	            		DataManager.setStatistic("5", "");
	            	}
	            	catch(Exception e)
	            	{
	            		e.printStackTrace();
	            	}
	            }
	        }.start();
	    }
	}

	@Override
	protected void onResume()
	{
	  super.onResume();
	  // Sent on every resume, not just on creation, so returning to this screen counts as another
	  // view.
	  mTracker.setScreenName("Ecoupon");
	  mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		handler.removeMessages(SCROLL_WHAT);
	}
	
	private void setBarcode()
	{
		// Requires u to be set, so it is only called after freshList has checked u for null.
		String cardid = u.card_id;
		
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fre3of9x.ttf");
		txt_barcode.setTypeface(myTypeface);
		// The asterisks are the start and stop characters that the 3-of-9 barcode symbology needs
		// around the data.
		txt_barcode.setText("*"+cardid+"*");
		
		txt_cardid.setText(cardid);
		// The hidden copy gives the scroll loop a measured text width, which sets the leftmost
		// offset.
		tmp_txt_cardid.setText(cardid);
	}
	
	// scrolls the card id text back and forth between its two edges
	private class MyHandler extends Handler 
	{
		@Override  
        public void handleMessage(Message msg)
		{  
            super.handleMessage(msg);  
            switch (msg.what) 
            {
                case SCROLL_WHAT:
                	
            		int last_left = sc_layout.getRight();
            		int add = tmp_txt_cardid.getWidth();
            		// Applies last tick's step first, then decides the next step from the new
            		// offset.
            		bcOffset = bcOffset + movePos;
                	
                	if (bcOffset>=0)
                	{
                		movePos = -10;
                	}
                	
                	// Lower bound of the scroll: with a right edge of 1000 and a text width of
                	// 300, ap is -600 before KitKat and -530 on KitKat or later. At 10 pixels per
                	// 100 ms tick, reaching -530 from 0 takes 53 ticks, about 5.3 seconds.
                	int ap = -(last_left-add-100);
                	
                	if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
                		ap = -(last_left-add-170);
                	
                	if (bcOffset<=ap)
                	{
                		movePos = 10;
                	}
                	
                	txt_cardid.scrollTo(bcOffset, 0);
                	
                    // Each tick schedules the next, so the loop runs until onDestroy removes the
                    // pending message.
                    sendScrollMessage(interval);
                    
                break;  
            default:  
                break;  
	        }  
    	}
	}
	
	public void startAutoScroll()
	{
		sendScrollMessage(interval);
	}

	private void sendScrollMessage(long delayTimeInMills)
	{
		// Removing any pending message first keeps at most one scroll tick queued, so repeated
		// starts cannot speed up the loop.
		handler.removeMessages(SCROLL_WHAT);
		handler.sendEmptyMessageDelayed(SCROLL_WHAT, delayTimeInMills);
	}

	// refresh list
	private void freshList()
	{
		// With no logged-in user nothing is fetched and the current pages stay as they are.
		u = DataManager.getUser();
		if (u!=null)
		{
			setBarcode();
			
			//setting Ecoupon
		    if (DataManager.checkNetwork(this))
			{
				new Thread()
		    	{
		        	public void run() 
		    		{
		            	try
		            	{
		            		String card_id = u.card_id;
		            		String password = u.password;
		            		
		            		DataManager.fetchEcouponList(card_id, password);
		            	}
		            	catch(Exception e)
		            	{
		            		e.printStackTrace();
		            	}
		            	finally
		            	{
		            		// Posted in finally so the UI refreshes from DataManager even when the
		            		// fetch throws.
		            		fetchHandler.sendEmptyMessage(0);
		            	}
		            }
		        }.start();
			}
			else
			{
				General.openNoNetworkActivity(this);
			}
		}
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	private Handler fetchHandler = new Handler()
	{
		@Override
        public void handleMessage(Message msg)
		{
			list = DataManager.getEcouponList();
			setDetails();
			
			if (list.size()>0)
				btn_tnc.setVisibility(View.VISIBLE);
			else
				btn_tnc.setVisibility(View.INVISIBLE);
		}
	};
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Consumes every touch that child views do not handle.
		return true;
	}
	
	private class loginButtonListener implements View.OnClickListener 
    {
    	public void onClick(View v)  
    	{
    		if (DataManager.checkLogin())
    		{
	        	General.openCardActivity(EcouponActivity.this);
    		}
    		else
    		{
    			General.openLoginActivity(EcouponActivity.this, "0");
    		}  
    	}
    }
    
    private class clockButtonListener implements View.OnClickListener 
    {
    	public void onClick(View v)  
    	{
    		General.openClockActivity(EcouponActivity.this);
    	}
    }
	
	private class refreshButtonListener implements View.OnClickListener 
    {
    	public void onClick(View v)  
    	{
    		freshList();
    	}
    }
    
    private class bottomArrowButtonListener implements View.OnClickListener 
    {
    	public void onClick(View v)  
    	{
    		if (bottomShow)
    			bottomViewClose();
    		else
    			bottomViewOpen();
    	}
    }
    
    private void bottomViewOpen()
    {
    	FrameLayout.LayoutParams relativeParams = (FrameLayout.LayoutParams) sliding.getLayoutParams();
        relativeParams.setMargins(0, 0, 0, 0);
        sliding.setLayoutParams(relativeParams);
        
        bottomShow = true;
        
        btn_bottom_arrow.setImageResource(R.drawable.store_downarrow);
        
        btn_bottom_point.setEnabled(true);
        btn_bottom_offer.setEnabled(true);
    }
    
    private void bottomViewClose()
    {
    	// Pushing the panel down by its height minus the arrow height leaves only the arrow strip
    	// on screen; for a 300-pixel panel with a 60-pixel arrow, the bottom margin is -240.
    	int h = sliding.getHeight()-btn_bottom_arrow.getHeight();
    	FrameLayout.LayoutParams relativeParams = (FrameLayout.LayoutParams) sliding.getLayoutParams();
        relativeParams.setMargins(0, 0, 0, -h);
        sliding.setLayoutParams(relativeParams);
        
        bottomShow = false;
        
        btn_bottom_arrow.setImageResource(R.drawable.store_downarrow_up);
        
        // The hidden panel's buttons are disabled so they cannot be pressed while off screen.
        btn_bottom_point.setEnabled(false);
        btn_bottom_offer.setEnabled(false);
    }
	
	private class tncButtonListener implements View.OnClickListener 
    {
    	public void onClick(View v)  
    	{
    		// Assumes the pager pages match list by index, which holds because setDetails builds
    		// one page per list entry in order.
    		int index = myViewPager.getCurrentItem();
    		if (list.size()>0)
			{
				Ecoupon obj = list.get(index);
				
				String tnc = obj.coupon_tnc;
				if (tnc!=null)
				{
					tnc = DataManager.formHtml(tnc);
					//openWebActivity
					General.openWebActivity(EcouponActivity.this, tnc, 1);
				}
				
				
			}
    		
    		// The screen view is sent even when the coupon has no terms and no page was opened.
    		mTracker.setScreenName("Web - Ecoupon TNC");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    	}
    }
	
	private class MyPagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount() 
		{
			return mListViews.size();
		}
		
		@Override
		public Object instantiateItem(View container, int position) 
		{
			((ViewPager)container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) 
		{
			if (mListViews.size()>0)
				((ViewPager)container).removeView((View)object);
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) 
		{
			// Identity comparison works because instantiateItem returns the page view as its key.
			return arg0 == (arg1);
		}

		@Override
		public void finishUpdate(View container)
		{
        	int tPage = myViewPager.getCurrentItem();
        	
        	// Reports a coupon only when the settled page differs from the last reported one, so
        	// page 0 at start is not reported here; setDetails reports the initial coupon itself.
        	if (tPage != phscPage)
        	{
	        	phscPage = tPage;
	        	
	        	if (list.size()>0)
	        	{
	        		Ecoupon obj = list.get(phscPage);
	        				
	        		setEcoupon(obj.coupon_barcode);
	        		 
	        	}
        	}
		}
		
		@Override
	    public Parcelable saveState() 
		{ 
	            // Returning null means the pager keeps no adapter state across configuration
	            // changes.
	            return null; 
	    }
		
		@Override
	    public void startUpdate(View arg0)
		{ 
		}
		
		@Override
	    public void restoreState(Parcelable arg0, ClassLoader arg1) 
		{ 
		}
	}
	
	private void setDetails()
	{
		// An empty list leaves the existing pager, its adapter and its pages unchanged.
		if (list.size()>0)
		{
			mListViews = new ArrayList<View>();
			mInflater = getLayoutInflater();
			// Each call builds fresh page views and a fresh adapter, discarding the previous
			// pages.
			imageLoader = new ImageLoader(this);
			
			for(int i=0;i<list.size();i++)
			{
			    View contentView = mInflater.inflate(R.layout.ecoupon_image, null);
					
			    Ecoupon obj = list.get(i);
			    setPhotosContent(contentView, obj);
			    
				mListViews.add(contentView);
			}
			
			myAdapter = new MyPagerAdapter();
			myViewPager.setAdapter(myAdapter);
			myIndicator.setViewPager(myViewPager);
			
			// set ecoupon
			int index = 0;
			// A pending coupon barcode preselects its page: with barcodes A, B and C and cCoupon
			// set to B, index becomes 1. With no match, index stays at 0.
			String coupon = DataManager.cCoupon;
			if (!coupon.equals(""))
			{
				for(int i=0;i<list.size();i++)
		    	{
		    		Ecoupon obj = list.get(i);
		    		
		    		if (obj.coupon_barcode.equals(coupon))
		    		{
		    			index = i;
		    			break;
		    		}
		    	}
				
				// Cleared after the search so the preselection applies only once.
				DataManager.cCoupon = ""; 
			}
			
			myViewPager.setCurrentItem(index);
			myIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{

				@Override
				public void onPageScrollStateChanged(int arg0) {}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}

				@Override
				public void onPageSelected(int ii) 
				{
				}
				
			});
			
			Ecoupon obj = list.get(index);
			
			setEcoupon(obj.coupon_barcode);
		}
	}
	
	private void setPhotosContent(View view, Ecoupon obj)
	{
		image = view.findViewById(R.id.image);
		
		String imgLink = obj.coupon_image;
		// An empty link shows a transparent image instead of loading one.
		if (imgLink.equals(""))
		{
			image.setImageResource(android.R.color.transparent);
		}
		else
			imageLoader.DisplayImage(imgLink, image);
		
		TextView txt_ecoupon_barcode = view.findViewById(R.id.txt_ecoupon_barcode);
		TextView txt_ecoupon_id = view.findViewById(R.id.txt_ecoupon_id);
		
		// Only status "A" draws a scannable barcode at 38sp; any other status shows the used label
		// at 28sp in the default font and blanks the id.
		if (obj.coupon_status.equals("A"))
    	{
    		String barcode = obj.coupon_barcode;
    		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fre3of9x.ttf");
    		txt_ecoupon_barcode.setTypeface(myTypeface);
    		txt_ecoupon_barcode.setText("*"+barcode+"*");
    		txt_ecoupon_barcode.setTextSize(38);
    		
    		txt_ecoupon_id.setText(barcode);
    	}
    	else
    	{
    		String usedStr = getResources().getString(R.string.ecoupon_used);
    		
    		txt_ecoupon_barcode.setTypeface(Typeface.DEFAULT);
    		txt_ecoupon_barcode.setText(usedStr);
    		txt_ecoupon_barcode.setTextSize(28);
    		
    		txt_ecoupon_id.setText("");
    	}
	}
	
	private void setEcoupon(final String input_barcode)
	{
		u = DataManager.getUser();
		// Silently skipped when there is no user or no network, unlike freshList, which opens the
		// no-network screen.
		if (u!=null)
		{
			if (DataManager.checkNetwork(this))
			{
				new Thread()
		    	{
		        	public void run() 
		    		{
		            	try
		            	{
		            		String card_id = u.card_id;
		            		String password = u.password;
		            		
		            		// Runs off the UI thread; its result and any error are not passed back
		            		// to the screen.
		            		DataManager.setEcoupon(input_barcode,card_id,password);
		            	}
		            	catch(Exception e)
		            	{
		            		e.printStackTrace();
		            	}
		            }
		        }.start();
			}
		}
	}
	
	private class backButtonListener implements View.OnClickListener 
    {
    	public void onClick(View v)  
    	{
    		finish();
    	}
    }

	private class bottomOfferButtonListener implements View.OnClickListener 
    {
    	public void onClick(View v)  
    	{
    		General.openOfferActivity(EcouponActivity.this);
    	}
    }
    
    private class logoutAlertButtonListener implements DialogInterface.OnClickListener 
    {
    	public void onClick(DialogInterface dialog, int which)  
    	{
    	    dialog.dismiss();
    	    // The value of which picks the action: 0 opens offers, while 1 logs out, resets the
    	    // login icon, opens the main screen and closes this one.
    	    switch(which)
    	    {
    	        case 0:
    	        	General.openOfferActivity(EcouponActivity.this);
    	            break;
    	        case 1:
    	        	DataManager.logout(getBaseContext());
    	        	btn_login.setImageResource(R.drawable.btn_login_selector);
   	        	 
    	        	General.openMainActivity(EcouponActivity.this);
    	        	finish();
    	            break;
    	    }
    	}
    }
    
    private class bottomPointButtonListener implements View.OnClickListener 
    {
    	public void onClick(View v)  
    	{
    		General.openPointActivity(EcouponActivity.this);
    	}
    }
}
