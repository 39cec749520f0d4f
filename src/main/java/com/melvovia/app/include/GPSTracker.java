/*
 * Reads the last fix once, in the constructor, and keeps it; later calls return those stored
 * values and never refresh them.
 */
package com.melvovia.app.include;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known location, from the GPS provider or else the network provider, read once
 * when it is made.
 */
public class GPSTracker {

	private boolean canGetLocation = false;
	private double latitude = 0.0;
	private double longitude = 0.0;

	public GPSTracker(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// True when either provider is enabled, even if neither has a stored fix; latitude and
		// longitude then stay 0.0.
		canGetLocation = isGPSEnabled || isNetworkEnabled;
		try {
			Location location = null;
			if (isGPSEnabled) location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// The network provider is used only when the GPS provider is disabled or has no stored
			// fix.
			if (location == null && isNetworkEnabled) location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
		} catch (SecurityException e) {
			// location permission not granted
		}
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
