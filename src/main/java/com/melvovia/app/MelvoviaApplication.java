/*
 * Gives the whole app one analytics tracker, created on first use and reused for every later call.
 */
package com.melvovia.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Application class; holds the one analytics tracker every screen reports to.
 */
public class MelvoviaApplication extends Application {

	private static final String TRACKING_ID = "UA-00000000-1";

	private Tracker mTracker;

	/**
	 * Synchronized so that two first calls at the same moment cannot each create a tracker.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(TRACKING_ID);
		}
		return mTracker;
	}
}
