/*
 * Shows the stored user's bonus point balance as six digit images, above a list of point
 * transactions and a bottom panel that slides open to show redeem and offer buttons. onCreate
 * builds the views, then either fetches the profile with card id and password (when there is no
 * access token) or goes through autoLoginWithLR. autoLoginWithLR refreshes an expired token first
 * and otherwise fetches the profile by token. Worker threads report back through fetchHandler or
 * refreshTokenHandler, which the activity creates on its UI thread; fetchHandler re-reads the list
 * and balance from DataManager, while refreshTokenHandler calls autoLoginWithLR again.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.melvovia.app.BaseActivity;
import com.melvovia.app.General;
import com.melvovia.app.Global;
import com.melvovia.app.MelvoviaApplication;
import com.melvovia.app.R;
import com.melvovia.app.include.Language;
import com.melvovia.app.session.DataManager;
import com.melvovia.app.session.Points;
import com.melvovia.app.session.User;

import java.util.ArrayList;

public class PointActivity extends BaseActivity 
{
		
	private LinearLayout header_title_bar;
	
	private ImageButton btn_login;
	
	private ImageView img_point1, img_point2, img_point3, img_point4, img_point5, img_point6;
	
	/**
	 * True while the bottom panel is open; set by bottomViewOpen and bottomViewClose and read by
	 * the arrow listener to choose which of them to call.
	 */
	private boolean bottomShow;
	private RelativeLayout sliding;
	private ImageButton btn_bottom_arrow;
	private ImageButton btn_bottom_redeem;
	private ImageButton btn_bottom_offer;
	
	private float startY;
	
	private User u; 
	/**
	 * Lets the layout listener collapse the panel once, on the first layout pass; later layout
	 * passes leave it alone.
	 */
	private boolean firstLoad;
	
	private ArrayList<Points> list = new ArrayList<Points>(); 
    private PointListAdapter adapter;
    private ListView listView;
    
    /**
     * Access token copied into a field so the worker thread started by autoLoginWithLR can read
     * it.
     */
    private String input_accesstoken;
	/**
	 * Result of the last token refresh; "Y" stops autoLoginWithLR from trying another refresh, and
	 * the empty start value allows the first one.
	 */
	private String isError = "";
	/**
	 * Set to "login" before a refresh thread starts; refreshTokenHandler only calls
	 * autoLoginWithLR again when it holds that value.
	 */
	private String refreshTokenType;
	
	private Tracker mTracker;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView( R.layout.point_page );
        
        MelvoviaApplication application = (MelvoviaApplication) getApplication();
        mTracker = application.getDefaultTracker();      
        
        header_title_bar = findViewById(R.id.header_title_bar);
        header_title_bar.setVisibility(View.VISIBLE);
        // A layout flag of 1 hides the header bar that was just made visible.
        if( Global.LAYOUT_PHISTORY_BALANCE == 1)
        {
        	header_title_bar.setVisibility(View.GONE);
        }
        
        btn_login = this.findViewById(R.id.btn_login);
		btn_login.setOnClickListener(new loginButtonListener());
		if( DataManager.checkLogin() )
		{
			btn_login.setImageResource(R.drawable.btn_logout_selector);
		}
		else
		{
			btn_login.setImageResource(R.drawable.btn_login_selector);
		}
		
		ImageButton btn_clock = this.findViewById(R.id.btn_clock);
		btn_clock.setOnClickListener( new clockButtonListener() );
		if( Global.LAYOUT_TIMER_BTN == 1)
		{
			btn_clock.setVisibility(View.GONE);
		}
		
		ImageButton btn_back = this.findViewById(R.id.btn_back);
		btn_back.setOnClickListener( new backButtonListener() );
		
		img_point1 = this.findViewById(R.id.img_point1);
		img_point2 = this.findViewById(R.id.img_point2);
		img_point3 = this.findViewById(R.id.img_point3);
		img_point4 = this.findViewById(R.id.img_point4);
		img_point5 = this.findViewById(R.id.img_point5);
		img_point6 = this.findViewById(R.id.img_point6);
		
		// The adapter keeps this same ArrayList reference, so the activity and the adapter start
		// out sharing one list.
		list = DataManager.getPointList();
        listView = findViewById(R.id.listView); 
        adapter = new PointListAdapter(this, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new listClickListener());
        
		sliding = this.findViewById(R.id.bottom_layout);
		
		btn_bottom_arrow = this.findViewById(R.id.btn_bottom_arrow);
		btn_bottom_arrow.setOnClickListener( new bottomArrowButtonListener() );
		
		btn_bottom_redeem = this.findViewById(R.id.btn_bottom_redeem);
		btn_bottom_redeem.setOnClickListener( new bottomRedeemButtonListener() );
		
		btn_bottom_offer = this.findViewById(R.id.btn_bottom_offer);
		btn_bottom_offer.setOnClickListener( new bottomOfferButtonListener() );
		
		this.firstLoad = true;
		ViewTreeObserver viewTreeObserver = btn_bottom_arrow.getViewTreeObserver();
		// Heights are still zero before the first layout pass, so closing the panel directly in
		// onCreate would give h = 0. Waiting for layout gives bottomViewClose real measured
		// heights. The listener stays registered, and firstLoad makes its later calls do nothing.
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		{
			@Override
			public void onGlobalLayout()
			{
				if( firstLoad )
				{
					bottomViewClose();
					firstLoad = false;
				}
			}
		});
		
		this.u = DataManager.getUser();
		if( u != null )
		{   
			// Shows the balance already held by DataManager straight away, before any network
			// refresh completes.
			this.setPoints();
			 
			String accesstoken = u.accesstoken;
            // A missing or empty token means the profile is fetched with the stored card id and
            // password; otherwise the token path in autoLoginWithLR is used.
            if( accesstoken == null || accesstoken.equals("") )
            {
            	if( DataManager.checkNetwork(this) )
            	{
            		Thread thread = new Thread()
            		{
            			@Override public void run()
            			{
            				try
            				{
            					String card_id = u.card_id;
            					String password = u.password;
            					// The server language code is "C" by default and "E" only when the
            					// app language is English.
            					String lang = "C";
            					if( Language.getLang() == Global.LANG_EN )
                				{
                					lang = "E";
                				}
            					DataManager.fetchProfileList( lang, card_id, password);
            				}
                    		catch (Exception e) 
            				{
            					e.printStackTrace();
            				}
                    		finally
                    		{
                    			 // Runs in finally so the list and balance are redrawn even when
                    			 // the fetch throws; they then show whatever DataManager still
                    			 // holds.
                    			 fetchHandler.sendEmptyMessage(0);
                    		}
                    			
            			}
            		};
            		thread.start();
            	}
            	else
            	{
                	General.openNoNetworkActivity(this);
                } 
            }
            else
            {
            	this.autoLoginWithLR();
            }
		}
		
		// A flag of 0 hides the arrow, redeem and offer controls, leaving the panel with no
		// visible controls.
		if( Global.URL_SHOW_BOTTOM_REDEEM == 0 )
		{
			btn_bottom_arrow.setVisibility(View.GONE);
			btn_bottom_redeem.setVisibility(View.GONE);
			btn_bottom_offer.setVisibility(View.GONE);
		}
    }
    
    /**
     * Runs on the UI thread after a profile fetch. It points the adapter at the list DataManager
     * now returns, because the fetch may have replaced the list, and then redraws the rows and the
     * digit images.
     */
    private Handler fetchHandler = new Handler()
 	{
 		@Override 
 		public void handleMessage(Message msg)
 		{
 			list = DataManager.getPointList();
        	adapter.data = list;
 			adapter.notifyDataSetChanged();
 			
 			setPoints();
 		}
    };
    
    @Override
	protected void onResume() 
	{
		super.onResume();
		
		mTracker.setScreenName("Point");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
    
    /**
     * The balance string is left-padded with zeros to six characters, e.g. "125" becomes "000125".
     * Each character selects a drawable named point_digit_ plus that character. Only the first six
     * characters are drawn, so "1234567" shows 123456. A leading minus is padded too: "-50"
     * becomes "000-50", and the fourth image shows point_digit_m.
     */
    private void setPoints()
	{
		u = DataManager.getUser();
		String points = u.bonus_point_balance;
		if( points != null && !points.equals("") )
		{
			// add 0 to left
			int len = 6 - points.length(); 
			if( len > 0 )
			{
				for(int i=0;i<len;i++)
				{
					points = "0" + points;
				}
			}
			
			char p1 = points.charAt(0);
			char p2 = points.charAt(1);
			char p3 = points.charAt(2);
			char p4 = points.charAt(3);
			char p5 = points.charAt(4);
			char p6 = points.charAt(5);
			
			p1 = this.checkDigit(p1);
			p2 = this.checkDigit(p2);
			p3 = this.checkDigit(p3);
			p4 = this.checkDigit(p4);
			p5 = this.checkDigit(p5);
			p6 = this.checkDigit(p6);
			
			int dId1 = getResources().getIdentifier("point_digit_"+p1, "drawable",this.getPackageName());
			img_point1.setImageResource(dId1);
			
			int dId2 = getResources().getIdentifier("point_digit_"+p2, "drawable",this.getPackageName());
			img_point2.setImageResource(dId2);
			
			int dId3 = getResources().getIdentifier("point_digit_"+p3, "drawable",this.getPackageName());
			img_point3.setImageResource(dId3);
			
			int dId4 = getResources().getIdentifier("point_digit_"+p4, "drawable",this.getPackageName());
			img_point4.setImageResource(dId4);
			
			int dId5 = getResources().getIdentifier("point_digit_"+p5, "drawable",this.getPackageName());
			img_point5.setImageResource(dId5);
			
			int dId6 = getResources().getIdentifier("point_digit_"+p6, "drawable",this.getPackageName());
			img_point6.setImageResource(dId6);
		}
	}
    
    /**
     * "-".indexOf(c) is non-negative only for '-', so only a minus sign becomes 'm', since Android
     * resource names may not contain '-'; every other character is returned unchanged.
     */
    private char checkDigit(char checking_char)
	{
		char ret = checking_char;
		int index = "-".indexOf(checking_char);
		if( index >= 0 )
		{
			ret = 'm';
		}
		
		return ret;
	}
    
    /**
     * Returning true marks every touch that no child view handled as consumed by the activity.
     */
    @Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		return true;
	}
    
	/**
	 * A bottom margin of zero places the whole panel on screen, and the buttons are enabled so
	 * they can be tapped.
	 */
	private void bottomViewOpen()
	{
		int h = 0; 
      
		// The cast requires the panel's parent to be a FrameLayout; any other parent layout throws
		// ClassCastException.
		FrameLayout.LayoutParams relativeParams = (FrameLayout.LayoutParams)sliding.getLayoutParams();
		relativeParams.setMargins(0, 0, 0, h);
		sliding.setLayoutParams(relativeParams);

		this.bottomShow = true;
		btn_bottom_arrow.setImageResource( R.drawable.store_downarrow );
		
		btn_bottom_redeem.setEnabled(true);
		btn_bottom_offer.setEnabled(true);
	}
	
	private void bottomViewClose()
	{
		// A negative bottom margin pushes all of the panel except the arrow strip off screen. For
		// example, with a 300 px panel and a 60 px arrow, h is 240, the margin is -240 and only
		// the 60 px arrow stays visible. The buttons are disabled while hidden.
		int h = sliding.getHeight()-btn_bottom_arrow.getHeight();
		
		FrameLayout.LayoutParams relativeParams = (FrameLayout.LayoutParams)sliding.getLayoutParams();
		relativeParams.setMargins(0, 0, 0, -h);
		sliding.setLayoutParams(relativeParams);
		
		this.bottomShow = false;
		btn_bottom_arrow.setImageResource( R.drawable.store_downarrow_up );
		
		btn_bottom_redeem.setEnabled(false);
		btn_bottom_offer.setEnabled(false);
	}
	
	/**
	 * Re-reads the user from DataManager on each call, so a token saved by a refresh is used on
	 * the next pass. Through refreshTokenHandler it loops: expired token, then refresh, then this
	 * method again, until the token is no longer expired or isError is "Y". At that point the
	 * profile is fetched by token, even with a token that failed to refresh.
	 */
	public void autoLoginWithLR()
	{
		User u = DataManager.getUser();
		if( u != null )
		{
			String accesstoken = u.accesstoken;
			String token_expire = u.token_expire;
			if( DataManager.isTokenExpire(token_expire) && isError.equals("Y") == false )
			{
	    		refreshTokenType = "login";
	    		if( DataManager.checkNetwork(this) )
	        	{
					input_accesstoken = accesstoken;
	        		Thread thread = new Thread()
	        		{
	        			@Override public void run()
	        			{
	        				try
	        				{
	        					// Written on the worker thread and read on the UI thread in the
	        					// next pass, after the handler message is delivered.
	        					isError = DataManager.refreshToken( input_accesstoken );
	        				}
	                		catch (Exception e) 
	        				{
	        					isError = "Y";
	        					e.printStackTrace();
	        				}
	                		finally
	                		{
	                			// Posted in finally so the chain continues after success and after
	                			// failure; on an exception isError is "Y", which ends the refresh
	                			// loop.
	                			refreshTokenHandler.sendEmptyMessage(0);
	                		}
	                			
	        			}
	        		};
	        		thread.start();
	        	}
	            else
	            {
	            	General.openNoNetworkActivity(this);
	            }
			}
			else
			{
				if( DataManager.checkNetwork(this) )
            	{
					input_accesstoken = accesstoken;
            		Thread thread = new Thread()
            		{
            			@Override public void run()
            			{
            				try
            				{
            					String lang = "C";
            					if( Language.getLang() == Global.LANG_EN )
                				{
                					lang = "E";
                				}
            					DataManager.fetchProfileListByToken(lang, input_accesstoken);
            				}
                    		catch (Exception e) 
            				{
            					e.printStackTrace();
            				}
                    		finally
                    		{
                    			fetchHandler.sendEmptyMessage(0);
                    		}
                    			
            			}
            		};
            		thread.start();
            	}
            	else
            	{
                	General.openNoNetworkActivity(this);
                } 
			}
		}
	}
	
	/**
	 * Continues the login chain on the UI thread after a token refresh attempt, by calling
	 * autoLoginWithLR again.
	 */
	private Handler refreshTokenHandler = new Handler()
 	{
 		@Override 
 		public void handleMessage(Message msg)
 		{
 			if( refreshTokenType.equals("login") )
 			{
 				autoLoginWithLR();
 			}
 		}
    };
	
	private class backButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			finish();
		}	
	}
	
	private class clockButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			General.openClockActivity(PointActivity.this);
		}	
	}
	
	/**
	 * The dialog item index picks the action: 0 opens offers, and 1 logs out, resets the login
	 * icon, opens the main screen and closes this one; any other index only dismisses the dialog.
	 */
	private class logoutAlertButtonListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			dialog.dismiss();
			switch (which)
		    {
		    	case 0:
		    		General.openOfferActivity(PointActivity.this,false);
		    	break;
		    	case 1:
		    		DataManager.logout(PointActivity.this.getBaseContext());
		    		btn_login.setImageResource(R.drawable.btn_login_selector);	
		    		General.openMainActivity(PointActivity.this);
		    		finish();
		    	break;
		    }
		}
	}
	
	/**
	 * The same button opens the card screen for a logged-in user and the login screen otherwise;
	 * the icon chosen in onCreate matches this state.
	 */
	private class loginButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			if( DataManager.checkLogin() )
			{
				General.openCardActivity(PointActivity.this);
			}
			else
			{
				General.openLoginActivity(PointActivity.this,"0");
			}
		}
	}
	
	private class bottomOfferButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			General.openOfferActivity(PointActivity.this,false);
		}
	}
	
	private class bottomRedeemButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			General.openRedeemActivity(PointActivity.this,false);
		}
	}
	
	private class bottomArrowButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			if( bottomShow )
			{
				bottomViewClose();
			}
			else
			{
				bottomViewOpen();
			}
		}	
	}
	
	/**
	 * Tapping a row opens the redeem screen only when the redeem flag is 1; otherwise the tap does
	 * nothing.
	 */
	private class listClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id)
		{
			if( Global.URL_SHOW_BOTTOM_REDEEM == 1 )
			{
				General.openRedeemActivity(PointActivity.this,false);
			}
		}
	}
       
}
