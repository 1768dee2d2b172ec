/*
 * Delivers device positions to a caller's LocationResult. getLocation first reports the newest
 * cached fix across enabled providers, then registers one shared listener for live GPS and network
 * updates on the main looper. The listener forwards fixes to the LocationResult passed last, until
 * stopLocationUpdates unregisters it. A missing location permission is caught and logged instead
 * of thrown.
 */
package kr.co.obrinex.common.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

import eco.app.libropia.v2.common.util.LibropiaLog;

/**
 * Finds the device position: the newest last known fix at once, then updates from every enabled
 * provider until stopLocationUpdates. Each position is handed to the LocationResult.
 */
public class LocationHelper {

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	private final LocationManager locationManager;
	private LocationResult locationResult;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (locationResult != null && location != null) {
				locationResult.gotLocation(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationHelper(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void getLocation(LocationResult result) {
		// Replaces any earlier result; the single listener always reports to the latest one.
		this.locationResult = result;
		if (locationManager == null) {
			return;
		}
		try {
			List<String> providers = locationManager.getProviders(true);
			Location best = null;
			for (String provider : providers) {
				Location last = locationManager.getLastKnownLocation(provider);
				// Keeps the fix with the largest time, e.g. one stamped 5000 ms beats one stamped
				// 3000 ms; providers without a cached fix are skipped.
				if (last != null && (best == null || last.getTime() > best.getTime())) {
					best = last;
				}
			}
			if (best != null) {
				result.gotLocation(best);
			}
			for (String provider : providers) {
				if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
					// At most one update per second with no minimum distance, delivered on the
					// main thread; requesting again with the same listener replaces its earlier
					// request for that provider.
					locationManager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
				}
			}
		} catch (SecurityException e) {
			LibropiaLog.show(e.getMessage());
		}
	}

	public void stopLocationUpdates() {
		if (locationManager != null) {
			try {
				locationManager.removeUpdates(listener);
			} catch (SecurityException e) {
				LibropiaLog.show(e.getMessage());
			}
		}
	}
}
