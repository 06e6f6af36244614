/*
 * Tracks the device location while recording is switched on through recordLocation. Turning it on
 * checks the location permission, requests updates from GPS and network on the main looper, and
 * seeds mLastLocation with the newer of the two last-known fixes. Each later update overwrites
 * that fix. Turning it off removes the updates and drops the fix, and disconnect does the same.
 */
package eco.shift.camera.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import eco.shift.camera.debug.Log;

/**
 * Listens to GPS and network location while recording location is on, and gives the newest fix
 * for photos and videos.
 */
public class LocationManager {
    private static final String TAG = "LocationManager";
    /**
     * Updates come at most once a second, and with a zero distance threshold even a fix that has
     * not moved is delivered.
     */
    private static final long MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 0f;

    private final Context mContext;
    private android.location.LocationManager mLocationManager;
    private boolean mRecordLocation;
    /**
     * The listener overwrites this with whichever provider reported last, without comparing time
     * or accuracy.
     */
    private Location mLastLocation;

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLastLocation = location;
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

    public LocationManager(Context context) {
        mContext = context;
    }

    public void recordLocation(boolean record) {
        // Asking for the current state again does nothing, so repeated calls with true do not
        // register the listener twice.
        if (mRecordLocation != record) {
            mRecordLocation = record;
            if (record) {
                startReceivingLocationUpdates();
            } else {
                stopReceivingLocationUpdates();
            }
        }
    }

    /**
     * Null when not recording or when no fix has come yet.
     */
    public Location getCurrentLocation() {
        return mRecordLocation ? mLastLocation : null;
    }

    public void disconnect() {
        recordLocation(false);
    }

    private void startReceivingLocationUpdates() {
        // Either fine or coarse permission is enough. With neither, nothing is registered and
        // mLastLocation stays as it was.
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "startReceivingLocationUpdates, no location permission");
            return;
        }
        if (mLocationManager == null) {
            mLocationManager = (android.location.LocationManager)
                    mContext.getSystemService(Context.LOCATION_SERVICE);
        }
        // Each provider is tried on its own, so one that is absent or refused is logged and does
        // not stop the other.
        for (String provider : new String[]{android.location.LocationManager.GPS_PROVIDER,
                android.location.LocationManager.NETWORK_PROVIDER}) {
            try {
                mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M,
                        mListener, Looper.getMainLooper());
                Location last = mLocationManager.getLastKnownLocation(provider);
                // The newer fix by time wins. For example, a GPS fix at time 100 and a network fix
                // at 250 leave the network fix.
                if (last != null && (mLastLocation == null
                        || last.getTime() > mLastLocation.getTime())) {
                    mLastLocation = last;
                }
            } catch (IllegalArgumentException | SecurityException e) {
                Log.e(TAG, "requestLocationUpdates failed, provider = " + provider, e);
            }
        }
    }

    private void stopReceivingLocationUpdates() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mListener);
        }
        // Clearing the fix keeps a later start from returning a location from before recording was
        // turned off.
        mLastLocation = null;
    }
}
