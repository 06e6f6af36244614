package eco.shift.camera.ui.settings;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import eco.shift.camera.R;
import eco.shift.camera.debug.Log;
import eco.shift.camera.settings.SettingsManager;
import eco.shift.camera.ui.MainActivityLayout;
import eco.shift.camera.ui.RotateImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The setting icons at the top of the camera screen (settings gear, flash, screen flash, HDR,
 * high pixel, video flash, microphone). The current module chooses which of them show. A click
 * writes the setting through SettingsManager, whose change listeners then act on it; a setting
 * with more than two values first opens its values in a sub menu in place of the icons.
 */
public class CameraSettingMenu implements View.OnClickListener {
    private static final String TAG = "CameraSettingMenu";
    private static final String KEY_SETTING = "pref_camera_setting_key";
    private static final String KEY_FLASH = "pref_camera_flash_key";
    private static final String KEY_VIDEO_FLASH = "pref_camera_video_flash_key";

    public interface SettingMenuListener {
        boolean isSecureCamera();

        boolean isLowBatteryLevel();

        boolean isFlashEnable();

        void onLowBatteryClick();

        /**
         * True when the click was handled there and the menu should do nothing.
         */
        boolean onSettingMenuItemClick(CameraSettingMenuItem item);
    }

    private final SettingsManager mSettingsManager;
    private final SettingMenuListener mListener;
    private final View mMenuLayout;
    private final LinearLayout mMenuGroup;
    private final LinearLayout mSubMenuGroup;
    private final List<CameraSettingMenuItem> mItems = new ArrayList<>();
    private final List<String> mSupportKeys = new ArrayList<>();
    /**
     * Keys switched off one by one (e.g. flash in pro mode); they stay off when the whole menu is
     * enabled again.
     */
    private final Set<String> mDisabledKeys = new HashSet<>();
    /**
     * The keys left visible while a video records; null when not recording.
     */
    private List<String> mRecordingKeys = null;
    private boolean mEnabled = true;
    private boolean mDimDisabled = true;
    private CameraSettingMenuItem mExpandedItem = null;
    private int mOrientation = 0;

    public CameraSettingMenu(MainActivityLayout root, SettingsManager settings,
                             SettingMenuListener listener) {
        mSettingsManager = settings;
        mListener = listener;
        mMenuLayout = LayoutInflater.from(root.getContext())
                .inflate(R.layout.camera_setting_menu, root, false);
        root.addView(mMenuLayout);
        mMenuGroup = mMenuLayout.findViewById(R.id.camera_setting_menu_group);
        mSubMenuGroup = mMenuLayout.findViewById(R.id.camera_sub_setting_menu_group);
        for (int i = 0; i < mMenuGroup.getChildCount(); i++) {
            View child = mMenuGroup.getChildAt(i);
            if (child instanceof CameraSettingMenuItem) {
                CameraSettingMenuItem item = (CameraSettingMenuItem) child;
                item.setOnClickListener(this);
                item.setVisibility(View.GONE);
                mItems.add(item);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getParent() == mSubMenuGroup) {
            if (mExpandedItem != null) {
                mSettingsManager.set(mExpandedItem.getKey(), (String) v.getTag());
            }
            collapseSubSetting();
            return;
        }
        CameraSettingMenuItem item = (CameraSettingMenuItem) v;
        if (mListener.onSettingMenuItemClick(item)) {
            return;
        }
        String key = item.getKey();
        if ((KEY_FLASH.equals(key) || KEY_VIDEO_FLASH.equals(key))
                && mListener.isLowBatteryLevel()) {
            collapseSubSetting();
            mListener.onLowBatteryClick();
            return;
        }
        if (item == mExpandedItem) {
            collapseSubSetting();
            return;
        }
        collapseSubSetting();
        if (item.isOnOff()) {
            // A change is what the listeners see, so the settings gear also just flips its value.
            mSettingsManager.set(key, item.getNextValue(mSettingsManager.getString(key)));
        } else {
            expandSubSetting(item);
        }
    }

    private void expandSubSetting(CameraSettingMenuItem item) {
        Log.d(TAG, "expandSubSetting " + item.getKey());
        String current = mSettingsManager.getString(item.getKey());
        String[] values = item.getValues();
        mSubMenuGroup.removeAllViews();
        for (int i = 0; i < values.length; i++) {
            RotateImageView option = new RotateImageView(item.getContext());
            option.setImageResource(item.getIconId(i));
            option.setContentDescription(item.getDescription(i));
            option.setTag(values[i]);
            option.setSelected(values[i].equals(current));
            option.setOrientation(mOrientation, false);
            option.setOnClickListener(this);
            mSubMenuGroup.addView(option, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        mExpandedItem = item;
        mMenuGroup.setVisibility(View.INVISIBLE);
        mSubMenuGroup.setVisibility(View.VISIBLE);
    }

    public void collapseSubSetting() {
        if (mExpandedItem == null) {
            return;
        }
        mExpandedItem = null;
        mSubMenuGroup.setVisibility(View.GONE);
        mSubMenuGroup.removeAllViews();
        mMenuGroup.setVisibility(View.VISIBLE);
    }

    /**
     * alpha tells whether disabled items show dimmed (false during a capture).
     */
    public void enableCameraSetting(boolean enable, boolean alpha) {
        mEnabled = enable;
        mDimDisabled = alpha;
        for (CameraSettingMenuItem item : mItems) {
            applyEnabled(item);
        }
    }

    /**
     * A key switched off by itself always shows dimmed, as its state is the point.
     */
    public void enableCameraSetting(String key, boolean enable, boolean alpha) {
        if (enable) {
            mDisabledKeys.remove(key);
        } else {
            mDisabledKeys.add(key);
        }
        CameraSettingMenuItem item = findItem(key);
        if (item != null) {
            applyEnabled(item);
        }
    }

    private void applyEnabled(CameraSettingMenuItem item) {
        boolean keyEnabled = !mDisabledKeys.contains(item.getKey());
        item.setEnabled(mEnabled && keyEnabled, keyEnabled ? mDimDisabled : true);
    }

    public void setVisibility(int visibility) {
        if (visibility != View.VISIBLE) {
            collapseSubSetting();
        }
        mMenuLayout.setVisibility(visibility);
    }

    public void onSettingChanged(SettingsManager settings, String key) {
        CameraSettingMenuItem item = findItem(key);
        if (item != null) {
            item.setValue(settings.getString(key));
        }
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
        for (CameraSettingMenuItem item : mItems) {
            item.setOrientation(orientation, true);
        }
        for (int i = 0; i < mSubMenuGroup.getChildCount(); i++) {
            ((RotateImageView) mSubMenuGroup.getChildAt(i)).setOrientation(orientation, true);
        }
    }

    public void pause() {
        collapseSubSetting();
    }

    public void setSupportSettingKeys(List<String> keys) {
        mSupportKeys.clear();
        if (keys != null) {
            mSupportKeys.addAll(keys);
        }
    }

    /**
     * Shows the items of the supported keys with their current values. The settings gear stays
     * hidden on the lock screen, and only the recording keys show while a video records.
     */
    public void updateCameraSetting() {
        for (CameraSettingMenuItem item : mItems) {
            String key = item.getKey();
            boolean visible = mSupportKeys.contains(key)
                    && !(KEY_SETTING.equals(key) && mListener.isSecureCamera())
                    && (mRecordingKeys == null || mRecordingKeys.contains(key));
            item.setVisibility(visible ? View.VISIBLE : View.GONE);
            item.setValue(mSettingsManager.getString(key));
        }
        enableCameraSetting(KEY_FLASH, mListener.isFlashEnable(), true);
    }

    /**
     * keys are those left usable while recording (the torch); null hides every item.
     */
    public void startVideoRecording(List<String> keys) {
        collapseSubSetting();
        mRecordingKeys = keys != null ? new ArrayList<>(keys) : new ArrayList<>();
        updateCameraSetting();
    }

    public void stopVideoRecording() {
        mRecordingKeys = null;
        updateCameraSetting();
    }

    /**
     * The menu background takes color; the front screen flash turns it white. The icons keep
     * their own colours, which tell their states apart, so bg is not laid over them.
     */
    public void setTopColor(int color, int bg) {
        mMenuLayout.setBackgroundColor(color);
    }

    /**
     * A touch on the preview while the sub menu is open only closes it.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (mExpandedItem != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            collapseSubSetting();
            return true;
        }
        return false;
    }

    private CameraSettingMenuItem findItem(String key) {
        for (CameraSettingMenuItem item : mItems) {
            if (item.getKey().equals(key)) {
                return item;
            }
        }
        return null;
    }
}
