/*
 * Reads a cached position once, in the constructor, and never asks for updates, so the value is
 * only as recent as the provider's last fix.
 */
package com.dranefen.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Device position from the last fix of the GPS provider, or of the network provider when GPS has
 * none.
 */
public class GPSTracker {

	Location location;

	public GPSTracker(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String[] proveedores = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
		for (String proveedor : proveedores) {
			// The null check keeps a GPS fix from being overwritten by the network one; a disabled
			// GPS, or one with no fix, falls through to the network provider.
			if (location == null && locationManager.isProviderEnabled(proveedor)) {
				location = locationManager.getLastKnownLocation(proveedor);
			}
		}
	}

	public boolean canGetLocation() {
		return location != null;
	}

	/**
	 * With no fix, location is null and this throws, so callers check canGetLocation first.
	 */
	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}
}
