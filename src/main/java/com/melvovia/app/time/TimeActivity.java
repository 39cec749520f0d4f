/*
 * A screen that counts down to the next monthly day whose day-of-month comes from Config.mannday,
 * or 10 if there is no config. On that exact day onCreate shows the mannday layout instead.
 * Otherwise showContent computes the target date, sets the month image and the days and hours
 * left, and starts CountDownRunner. That runner ticks once per second, rotating the second hand
 * through doRotate and posting to two Handlers at ticks 15 and 45, which slide time_view by its
 * measured height. onDestroy interrupts the runner. The login button opens the card screen or the
 * login screen, depending on login state at click time.
 */
package com.melvovia.app.time;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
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
import com.melvovia.app.include.Formatter;
import com.melvovia.app.include.Language;
import com.melvovia.app.session.Config;
import com.melvovia.app.session.DataManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeActivity extends BaseActivity
{
	private RelativeLayout clock_layout;
	private RelativeLayout mannday_layout;
	private ImageView mannday_image;
	private ImageView second_hand_image;
	private View time_view;
	
	private Date mandate;
	/**
	 * A tick counter from 0 to 59. CountDownRunner's thread writes it, and doRotate's UI-thread
	 * runnable reads it.
	 */
	private int second;
	private Thread myThread;
	private int mannday;
	/**
	 * The height of time_view in pixels, measured after the first layout pass. timeViewUp and
	 * timeViewDown use it as a bottom margin of +tvh or -tvh.
	 */
	private int tvh;
	
	private ImageButton btn_login;
	
	/**
	 * onGlobalLayout fires on every layout pass, so this flag limits the measurement and the
	 * initial timeViewDown to the first pass.
	 */
	private boolean firstLoad;
	private Tracker mTracker;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.time_page);
        
        MelvoviaApplication application = (MelvoviaApplication) getApplication();
        mTracker = application.getDefaultTracker();
        
        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new loginButtonListener());
        // The icon reflects login state only when the screen is created.
        if(DataManager.checkLogin())
        {
        	btn_login.setImageResource(R.drawable.btn_logout_selector);
        }
        else
        {
        	btn_login.setImageResource(R.drawable.btn_login_selector);
        }
        
        ImageButton btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new backButtonListener());
        
        clock_layout = findViewById(R.id.clock_layout);
        mannday_layout = findViewById(R.id.mannday_layout);
        
        mannday_image = findViewById(R.id.mannday_image);
        second_hand_image = findViewById(R.id.second_hand_image);
        time_view = findViewById(R.id.time_time_view);
        
        mannday = 10;
        Config config = DataManager.getConfig();
        if(config!=null)
        {
        	mannday = config.mannday;
        }
        
        Date today = new Date();
        // Pattern "d" gives the day of month without padding, e.g. "7", which parses to 7.
        SimpleDateFormat sdf = new SimpleDateFormat("d");
        String day = sdf.format(today);
        
        int dayInt = Integer.parseInt(day);
        
        // Only an exact match shows the mannday layout. In that case showContent is never called,
        // so no countdown thread starts and myThread stays null.
        if(dayInt==mannday)
        {
        	showMannday();
        }
        else
        {
        	showContent();
        }
        
        if(DataManager.checkNetwork(this))
        {
        	// The statistic call runs on its own thread so onCreate does not wait for it. Its
        	// exceptions are only printed.
        	new Thread()
        	{
        		public void run()
        		{
        			try
        			{
        				DataManager.setStatistic("2", "");
        			}
        			catch(Exception e)
        			{
        				e.printStackTrace();
        			}
        		}
        	}.start();
        }
	}
	
	protected void onResume()
	{
		super.onResume();
		
		mTracker.setScreenName("Mann Day");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		// This interrupt is what ends CountDownRunner's loop. It is skipped when no thread was
		// started.
		if(myThread!=null) myThread.interrupt();
	}
	
	private void showMannday()
	{
		clock_layout.setVisibility(View.GONE);
		mannday_layout.setVisibility(View.VISIBLE);
	}
	
	private void showContent()
	{
		clock_layout.setVisibility(View.VISIBLE);
		mannday_layout.setVisibility(View.GONE);
		
		// get next manday
		Date today = new Date();
		
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy");
		int year = Integer.parseInt( sdf1.format(today) );
		
		SimpleDateFormat sdf2 = new SimpleDateFormat("MM");
		int month = Integer.parseInt( sdf2.format(today) );
		
		SimpleDateFormat sdf3 = new SimpleDateFormat("d");
		int day = Integer.parseInt( sdf3.format(today) );
		
		mandate = getNextManday(day, month, year);
		
		formatManday(mandate);
		formatTimeView(mandate);
		
		second = 0;
		
		secondAnimation();
		
		firstLoad = true;
        // time_view has no height before layout, so the measurement waits for a global layout
        // callback. That callback then places the view in its lowered (-tvh) position.
        ViewTreeObserver vto = second_hand_image.getViewTreeObserver();
	    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
	        @Override
	        public void onGlobalLayout()
	        {
	            if(firstLoad)
	            {
	            	tvh = time_view.getHeight();
	            	timeViewDown();
	            	firstLoad = false;
	            }
	        }
	    });
	}
	
	private Date getNextManday(int cDay, int cMonth, int cYear)
	{
		// showContent is reached only when today differs from mannday, so in practice this rolls
		// over only when today is past it. For example, with mannday 10, day 15 of month 12 moves
		// to month 1 of the next year, while day 3 of month 4 stays in month 4.
		if(cDay>=mannday)
		{
			if(cMonth==12)
			{
				cYear+=1;
                cMonth=1;
			}
			else
			{
				cMonth=cMonth+1;
			}
		}
		
		// The day field is always mannday, zero-padded, e.g. mannday 5 gives "-05", with the time
		// set to midnight.
		String dateStr = String.format("%d-%02d-%02d 00:00:00", cYear, cMonth, mannday);
        return Formatter.formatDateTimeWithString(dateStr);
	}
	
	private void formatManday(Date value)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("M");
		int m = Integer.parseInt(sdf.format(value));
		
		 // The drawable name is the two-digit month followed by "10", e.g. month 3 gives
		 // "date_0310". getIdentifier resolves the name at runtime and returns 0 when no such
		 // drawable exists.
		 String imgName = String.format("date_%02d10", m);
		 int imgid = getResources().getIdentifier(imgName, "drawable", getPackageName());
		 mannday_image.setImageResource(imgid);
	}
	
	private void formatTimeView(Date value)
	{
		Date today = new Date();
		// The value is whole seconds until midnight of the target date. For example, 200000 s
		// gives 2 days (172800 s), and the remaining 27200 s give 7 hours, dropping minutes.
		long timeInterval = (value.getTime()-today.getTime())/1000; // second
		int days_time = (int)timeInterval/86400;
	    int hours_time = (int)((timeInterval%86400)/3600);
		
		TextView txt_day = time_view.findViewById(R.id.txt_day);
		TextView txt_hour = time_view.findViewById(R.id.txt_hour);
		TextView txt_day_en = time_view.findViewById(R.id.txt_day_en);
		TextView txt_hour_en = time_view.findViewById(R.id.txt_hour_en);
		
		// Single digits get a leading space, so both numbers keep a two-character width.
		if(days_time<10)
		{
			txt_day.setText(" "+days_time);
			txt_day_en.setText(" "+days_time);
		}
		else
		{
			txt_day.setText(""+days_time);
			txt_day_en.setText(""+days_time);
		}
		
		if(hours_time<10)
		{
			txt_hour.setText(" "+hours_time);
			txt_hour_en.setText(" "+hours_time);
		}
		else
		{
			txt_hour.setText(""+hours_time);
			txt_hour_en.setText(""+hours_time);
		}
		
		// Both language variants are always filled in, and visibility alone selects which pair is
		// shown.
		if (Language.getLang()==Global.LANG_EN)
		{
			txt_day.setVisibility(View.GONE);
			txt_hour.setVisibility(View.GONE);
			txt_day_en.setVisibility(View.VISIBLE);
			txt_hour_en.setVisibility(View.VISIBLE);
		}
		else
		{
			txt_day.setVisibility(View.VISIBLE);
			txt_hour.setVisibility(View.VISIBLE);
			txt_day_en.setVisibility(View.GONE);
			txt_hour_en.setVisibility(View.GONE);
		}
	}
	
	/**
	 * This Handler is created with the activity on the main thread, so the counting thread can
	 * post here to change layout params on the UI thread.
	 */
	private Handler timeViewUpHandler = new Handler()
    {
		@Override
        public void handleMessage(Message msg)
        {
			timeViewUp();
		}
	};
	
	private void timeViewUp()
    {
    	FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) time_view.getLayoutParams();
		// A bottom margin of +tvh here, against -tvh in timeViewDown, moves time_view by twice its
		// height between the two positions.
		lp.setMargins(0, 0, 0, tvh);
		time_view.setLayoutParams(lp);
    }
	
	private Handler timeViewDownHandler = new Handler()
    {
		@Override
        public void handleMessage(Message msg)
        {
			timeViewDown();
		}
	};
	
	private void timeViewDown()
    {
    	FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) time_view.getLayoutParams();
		lp.setMargins(0, 0, 0, -tvh);
		time_view.setLayoutParams(lp);
    }
	
	private void secondAnimation()
	{
        myThread = new Thread(new CountDownRunner());
        myThread.start();
	}
	
	public void doRotate()
	{
		runOnUiThread(new Runnable() 
		{
            public void run()
            {
            	try
            	{
                    // The hand turns 6 degrees per tick around the image's centre. The angle is
                    // negative, e.g. from 0 to -6 when second is 1. It runs linearly over one
                    // second, and setFillAfter holds the end angle until the next tick's
                    // animation.
                    RotateAnimation rotateAnimation = new RotateAnimation(-(second-1)*6, -second*6, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setInterpolator(new LinearInterpolator());
                    rotateAnimation.setDuration(1000);
                    rotateAnimation.setFillAfter(true);
                    
                    second_hand_image.startAnimation(rotateAnimation);
            	}
                catch(Exception ex)
                {

                }
            }
	    });
	}
			
	private class backButtonListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			finish();
		}
	}
	
	private class logoutAlertButtonListener implements android.content.DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
			
            switch (which)
            {
                case 0:
                	General.openOfferActivity(TimeActivity.this);
                	break;
                
                case 1:
                	DataManager.logout(getBaseContext());
        			btn_login.setImageResource(R.drawable.btn_login_selector);
        			
        			General.openMainActivity(TimeActivity.this);
        			finish();
                	break;
                	
                default:
                	break;
            }
		}
	}
	
	private class loginButtonListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			// Login state is checked at click time, so the action follows the current state even
			// if the icon has not changed.
			if(DataManager.checkLogin())
			{
				General.openCardActivity(TimeActivity.this);
			}
			else
			{
				General.openLoginActivity(TimeActivity.this, "0");
			}
		}
	}
	
	class CountDownRunner implements Runnable
	{
	    public void run()
	    {
	        // Thread.sleep clears the interrupt flag when it throws, so the catch sets the flag
	        // again to let the loop condition end the thread. Any other exception is swallowed,
	        // and the loop keeps ticking.
	        while (!Thread.currentThread().isInterrupted())
	        {
	            try
	            {
	            	doRotate();

            		second++;
            		// second wraps from 59 to 0. Within each 60-tick cycle, tick 15 raises
            		// time_view and tick 45 lowers it, so it spends 30 ticks in each position.
            		if(second==60) second=0;
            		
            		if(second==15)
            		{
            			timeViewUpHandler.sendEmptyMessage(0);
            		}
            		else
            			if(second==45)
            		{
            			timeViewDownHandler.sendEmptyMessage(0);
            		}
	                
	                Thread.sleep(1000); // Pause of 1 Second
	            }
	            catch (InterruptedException e)
	            {
	            	Thread.currentThread().interrupt();
	            }
	            catch(Exception ex)
	            {

	            }
	        }
	    }
	}
}
