// Stand-in for Google Maps' CameraUpdate: holds the camera's target (for bounds, their centre).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng target;

	CameraUpdate(LatLng target) {
		this.target = target;
	}
}
