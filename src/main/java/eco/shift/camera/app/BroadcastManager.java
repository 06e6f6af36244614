/*
 * Forwards system broadcasts through two receivers to one callback. The media receiver is
 * registered from onCreate until onDestroy, and the battery receiver only between onResume and
 * onPause. Each receiver has a flag recording whether it is registered, so each unregister matches
 * an earlier register. onDestroy runs onPause first so that neither receiver stays registered.
 */
package eco.shift.camera.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/**
 * Forwards the system broadcasts the camera reacts to: media (un)mount for the whole life of the
 * screen, battery level only while it is in front.
 */
public class BroadcastManager {
    private final Context mContext;
    private final BroadcastCallback mCallback;
    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * These flags make repeated onPause or onDestroy calls no-ops instead.
     */
    private boolean mBatteryRegistered = false;
    private boolean mMediaRegistered = false;

    public interface BroadcastCallback {
        void onReceive(Context context, Intent intent);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mCallback.onReceive(context, intent);
        }
    };

    /**
     * This is kept apart from mReceiver so the battery receiver can be removed on pause while the
     * media one stays registered.
     */
    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mCallback.onReceive(context, intent);
        }
    };

    public BroadcastManager(Context context, BroadcastCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    public void onCreate() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_CHECKING);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: uri and match only a filter with that scheme.
        filter.addDataScheme("file");
        ContextCompat.registerReceiver(mContext, mReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        mMediaRegistered = true;
    }

    /**
     * ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery intent to the
     * callback at once. Each resume therefore starts with a fresh level.
     */
    public void onResume() {
        if (!mBatteryRegistered) {
            ContextCompat.registerReceiver(mContext, mBatteryReceiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            mBatteryRegistered = true;
        }
    }

    public void onPause() {
        if (mBatteryRegistered) {
            mContext.unregisterReceiver(mBatteryReceiver);
            mBatteryRegistered = false;
        }
    }

    /**
     * Calling onPause here removes the battery receiver even if the screen is destroyed without a
     * final pause.
     */
    public void onDestroy() {
        onPause();
        if (mMediaRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mMediaRegistered = false;
        }
    }
}
