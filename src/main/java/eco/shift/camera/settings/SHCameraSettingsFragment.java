/*
 * Builds the camera settings screen from a preference XML and trims it to what the launching
 * activity passed in its arguments bundle: photo and video categories, EIS, timer and zoom on the
 * volume key. While the screen is shown it keeps summaries and linked values in step. Values are
 * read and written through the SettingsManager singleton, and the on-screen picture and video size
 * keys are copied on each change into the ratio and video size keys that SettingsManager keeps per
 * camera. The change listener and the media broadcast receiver are registered in onResume and
 * removed in onPause, so summary and storage updates run only while the screen is resumed. The
 * volume-key choice is tracked in a field and written back when the view is destroyed, unless a
 * reset happened.
 */
package eco.shift.camera.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Size;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import eco.shift.camera.R;
import eco.shift.camera.SHCameraActivity;
import eco.shift.camera.Storage;
import eco.shift.camera.debug.Log;
import eco.shift.camera.device.CameraDeviceInfo;
import eco.shift.camera.util.PermissionUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener twice: for every change in the screen's shared preferences, which
 * refreshes summaries and linked values, and for proposed changes to the record-location switch,
 * which it can refuse.
 */
public class SHCameraSettingsFragment extends SHBasePreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener {

    private static final String TAG = "CameraSettingsFragment";

    private static DecimalFormat sMegaPixelFormat = new DecimalFormat("##0");

    private PreferenceScreen mRootPreferenceScreen;
    private PreferenceCategory mPhotoPreferenceCategory;
    private PreferenceCategory mVideoPreferenceCategory;
    private PreferenceCategory mCommonPreferenceCategory;
    private PreferenceCategory mMetadataPreferenceCategory;

    private SettingsManager mSettingsManager = null;
    private String mLastCaptureMode = null;
    /**
     * Last volume-key function known to this screen: set from the stored value in
     * fillVolumeListPreference and from each change seen in onSharedPreferenceChanged;
     * onDestroyView writes it back if the stored value differs.
     */
    private String mLastVolumeFunc = null;
    /**
     * Set once the user confirms a reset, so onDestroyView does not write the old volume-key value
     * into the freshly cleared preferences.
     */
    private boolean mNeedReset = false;

    /**
     * Derived from the camera id argument in filterPreference; it chooses between the front and
     * back video size arrays.
     */
    private boolean mIsFrontCamera = false;

    /**
     * Order matters: the categories must be looked up after the XML is inflated and before
     * filterPreference removes or fills entries in them.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        mSettingsManager = SettingsManager.instance();
        addPreferencesFromResource(R.xml.camera_preferences);
        initPreferenceCategory();

        filterPreference(getArguments());
    }

    private void initPreferenceCategory(){
        mRootPreferenceScreen = findPreference("pref_root_screen");
        mPhotoPreferenceCategory = findPreference("pref_category_photo");
        mVideoPreferenceCategory = findPreference("pref_category_video");
        mCommonPreferenceCategory = findPreference("pref_category_common");
        mMetadataPreferenceCategory = findPreference("pref_category_metadata");
    }

    /**
     * Applies the arguments bundle to the inflated screen. A category whose flag is missing or
     * false is removed whole; without any arguments nothing is removed or filled, and the full XML
     * screen stays as it is.
     */
    private void filterPreference(Bundle bundle){
        if (bundle == null){
            Log.e(TAG,"filterPreference, arguments is null");
            return;
        }

        boolean hasPhotoCategory = bundle.getBoolean("pref_category_photo", false);
        boolean hasVideoCategory = bundle.getBoolean("pref_category_video", false);
        // A missing camera id is taken as "0" for front or back detection.
        String cameraId = bundle.getString("pref_camera_id_key", "0");
        boolean isEISSupported = bundle.getBoolean("pref_video_eis_key", false);
        // No default is given, so a missing timer flag counts as false and the timer entry is
        // removed below.
        boolean isTimerEnabled = bundle.getBoolean("pref_camera_timer_key");

        mIsFrontCamera = CameraDeviceInfo.isFrontCamera(cameraId);
        if (hasPhotoCategory){
            fillPhotoListPreference(cameraId, mIsFrontCamera);
        } else {
            mRootPreferenceScreen.removePreference(mPhotoPreferenceCategory);
        }

        if (hasVideoCategory){
            fillVideoSizeListPreference(mIsFrontCamera);
            if (!isEISSupported) {
                // Only the EIS entry is dropped when the launching activity reports it
                // unsupported; the rest of the video category stays.
                mVideoPreferenceCategory.removePreferenceRecursively("pref_video_eis_key");
            }
        } else {
            mRootPreferenceScreen.removePreference(mVideoPreferenceCategory);
        }

        if (isTimerEnabled) {
            setSummary("pref_camera_timer_key");
        } else {
            // Hide the timer option when it is not available.
            if (mCommonPreferenceCategory != null) {
                mCommonPreferenceCategory.removePreferenceRecursively("pref_camera_timer_key");
            }
        }

        // Unlike the other flags this one defaults to true, so without it the zoom option is kept.
        boolean hasZoomFuncAbility = bundle.getBoolean("pref_volume_func_key", true);
        fillVolumeListPreference(hasZoomFuncAbility);

        setSummary("pref_storage_location_key");
        // Disables the storage location choice when no SD card is available; the receiver
        // registered in onResume repeats this check on mount changes.
        updateStoragePreference();
        if (mMetadataPreferenceCategory != null) {
            Preference locationPref = mMetadataPreferenceCategory.findPreference("pref_camera_record_location_key");
            if (locationPref != null){
                // Only the location switch gets this listener, so onPreferenceChange can refuse
                // turning it on without permission or location service.
                locationPref.setOnPreferenceChangeListener(this);
            }
        }

        Preference versionPreference = findPreference("pref_app_version_key");
        if (versionPreference != null) {
            String version;
            try {
                Context context = requireContext();
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // The summary is the version name followed by the long version code in
                // parentheses.
                version = String.format(Locale.ENGLISH, "%s (%s)", packageInfo.versionName, packageInfo.getLongVersionCode());
            } catch (Exception e) {
                Log.e(TAG, "Could not get package info", e);
                // Any failure to read the package info falls back to a fixed summary instead of
                // leaving it empty.
                version = "1.0.0 (1)";
            }
            versionPreference.setSummary(version);
        }
    }

    /**
     * Records the current volume-key value before any filtering, so onDestroyView can restore it.
     * When zoom is unsupported, labels and values are rebuilt in their original order without the
     * "zoom" value; both lists are filled in the same iteration, so they stay index-aligned.
     */
    private void fillVolumeListPreference(boolean isZoomSupported) {
        Preference pref = findPreference("pref_volume_func_key");
        if (pref instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) pref;
            mLastVolumeFunc = listPreference.getValue();

            if (!isZoomSupported) {
                CharSequence[] entries = listPreference.getEntries();
                CharSequence[] entryValues = listPreference.getEntryValues();
                ArrayList<String> newEntries = new ArrayList<>();
                ArrayList<String> newEntryValues = new ArrayList<>();
                for (int index = 0; index < entries.length; index++) {
                    // Drop the zoom option
                    if (!"zoom".equals(entryValues[index].toString())) {
                        newEntries.add(entries[index].toString());
                        newEntryValues.add(entryValues[index].toString());
                    }
                }

                listPreference.setEntries(newEntries.toArray(new String[0]));
                listPreference.setEntryValues(newEntryValues.toArray(new String[0]));
                // A stored "zoom" would match no entry after filtering, so the value becomes
                // "shutter". This runs before the change listener is registered, so
                // mLastVolumeFunc keeps "zoom" and onDestroyView writes it back.
                if ("zoom".equals(mLastVolumeFunc)) {
                    listPreference.setValue("shutter");
                }
            }

            // getEntry maps the current value to its label; it is null when the value is not among
            // the entry values, which leaves the summary empty.
            listPreference.setSummary(listPreference.getEntry());
        }
    }

    /**
     * Keeps, in resource order, each picture size value that is also a key of the given map; a
     * null map or an empty resource array yields an empty list. For example, resource values A, B,
     * C with map keys C and A give [A, C].
     */
    private List<String> filterPhotoSizeEntries(HashMap<String, Size> photoSizeHashMap) {
        String[] originalPhotoSizeEntries = getResources().getStringArray(
                R.array.pref_picture_size_entry_values);
        ArrayList<String> filteredPhotoSizeEntries = new ArrayList<>();

        if (originalPhotoSizeEntries != null && originalPhotoSizeEntries.length > 0) {
            for (int index = 0; index < originalPhotoSizeEntries.length; index++) {
                String resStr = originalPhotoSizeEntries[index];
                if ((photoSizeHashMap != null) && (photoSizeHashMap.containsKey(resStr))) {
                    filteredPhotoSizeEntries.add(resStr);
                }
            }
        }
        return filteredPhotoSizeEntries;
    }

    private void fillPhotoListPreference(String cameraId, boolean isFrontCamera) {
        // Labels come from the same resource values, with only "Full" replaced by a localized
        // string; an empty array leaves the preference untouched.
        List<String> sizes = Arrays.asList(getResources().getStringArray(R.array.pref_picture_size_entry_values));
        if (sizes.isEmpty()) {
            return;
        }

        String[] summaryEntries = new String[sizes.size()];
        String[] entryValues = new String[sizes.size()];
        for (int index = 0; index < sizes.size(); index++) {
            summaryEntries[index] = getSizeSummaryString(sizes.get(index));
            entryValues[index] = sizes.get(index);
        }

        // The selection comes from the ratio key, which SettingsManager stores in the current
        // camera's file; onSharedPreferenceChanged copies each pick back into that key.
        String aspectRatio = mSettingsManager.getString("pref_camera_ratio_key");
        ListPreference pref = findPreference("pref_camera_picture_size_key");
        if (pref != null) {
            // The value is stored before the entries are replaced; the summary is read last, once
            // both arrays are in place.
            pref.setValue(aspectRatio);
            pref.setEntries(summaryEntries);
            pref.setEntryValues(entryValues);
            pref.setSummary(pref.getEntry());
        }
    }

    /**
     * Loads the front or back size arrays, then selects the size stored under the per-camera video
     * size key; a stored size missing from the chosen arrays leaves the summary empty.
     */
    private void fillVideoSizeListPreference(boolean isFrontCamera){
        ListPreference videoSizePreference = findPreference("pref_camera_video_size_key");
        String videoSize = mSettingsManager.getString("pref_video_size_key");
        if (isFrontCamera){
            videoSizePreference.setEntries(R.array.pref_video_size_front_entries);
            videoSizePreference.setEntryValues(R.array.pref_video_size_front_entryvalues);
        } else {
            videoSizePreference.setEntries(R.array.pref_video_size_back_entries);
            videoSizePreference.setEntryValues(R.array.pref_video_size_back_entryvalues);
        }
        videoSizePreference.setValue(videoSize);
        videoSizePreference.setSummary(videoSizePreference.getEntry());
    }

    /**
     * Called at setup and from the media receiver. With the common category present and no SD
     * card, the location is forced to "0" and locked; otherwise the choice is enabled again.
     */
    private void updateStoragePreference(){
        if ((mCommonPreferenceCategory != null) && (!Storage.isSDCardAvailable())){
            ListPreference preference = mCommonPreferenceCategory.
                    findPreference("pref_storage_location_key");
            // setValue persists the value, so "0" is also what the app reads afterwards.
            preference.setValue(String.valueOf(0));
            preference.setEnabled(false);
        } else if (mCommonPreferenceCategory != null) {
            // A card mounted meanwhile makes the choice available again.
            mCommonPreferenceCategory.findPreference("pref_storage_location_key").setEnabled(true);
        }
    }

    /**
     * The switch ends up checked only when the requested state is on, location permission is
     * granted and the location service is enabled; any one missing forces it unchecked. Callers
     * pass the stored setting on resume and true after returning from system settings.
     */
    public void updateLocationPreference(boolean enabled) {
        boolean checked = enabled && PermissionUtils.isLocationGranted(getActivity()) && PermissionUtils.isLocationEnabled(getActivity());
        ManagedSwitchPreference locationPreference = getPreferenceScreen().findPreference("pref_camera_record_location_key");
        if (locationPreference != null) {
            locationPreference.setChecked(checked);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme("file");
        // Registered on the application context with the "file" data scheme, which the media mount
        // broadcasts carry; onPause unregisters the same receiver on the same context.
        getActivity().getApplication().registerReceiver(mMediaActionReceiver, filter);
        // Registered here, after onCreatePreferences, so value changes made while building the
        // screen raise no callbacks.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Re-evaluated on each resume, since permission or the location service may have changed
        // while the screen was hidden.
        updateLocationPreference(mSettingsManager.getBoolean("pref_camera_record_location_key"));
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().
                unregisterOnSharedPreferenceChangeListener(this);
        // Paired with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().getApplication().unregisterReceiver(mMediaActionReceiver);
        mLastCaptureMode = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Writes back the remembered volume function when it differs from the stored one, which
        // undoes the "shutter" substitution made for devices without zoom; this is skipped after a
        // reset so the cleared preferences stay cleared.
        if (!mNeedReset && mLastVolumeFunc != null) {
            if (!mLastVolumeFunc.equals(mSettingsManager.getString("pref_volume_func_key"))) {
                mSettingsManager.set("pref_volume_func_key", mLastVolumeFunc);
            }
        }

        if (mPhotoPreferenceCategory != null){
            mPhotoPreferenceCategory.removeAll();
            mPhotoPreferenceCategory = null;
        }

        if (mVideoPreferenceCategory != null) {
            mVideoPreferenceCategory.removeAll();
            mVideoPreferenceCategory = null;
        }

        if (mCommonPreferenceCategory != null) {
            mCommonPreferenceCategory.removeAll();
            mCommonPreferenceCategory = null;
        }

        if (mRootPreferenceScreen != null) {
            mRootPreferenceScreen.removeAll();
            mRootPreferenceScreen = null;
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == null) {
            return false;
        }
        if (preference.getKey().equals("pref_camera_record_location_key")) {
            if (!PermissionUtils.isLocationGranted(getActivity())) {
                PermissionUtils.showSnackBar(getActivity(), getView(), R.string.location_snack_setting, R.string.grant_access_settings);
                return false;
            } else if (!PermissionUtils.isLocationEnabled(getActivity())) {
                PermissionUtils.showLocationDialog(getActivity());
                return false;
            }
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG,"onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode);
        if (requestCode == PermissionUtils.REQUEST_LOCATION_SETTINGS) {
            updateLocationPreference(true);
            return;
        }
        if (requestCode == PermissionUtils.REQUEST_APP_SETTINGS) {
            updateLocationPreference(true);
            // Permission can be granted in app settings while location stays off, so the location
            // dialog follows as the next step.
            if (PermissionUtils.isLocationGranted(getActivity()) && !PermissionUtils.isLocationEnabled(getActivity())) {
                PermissionUtils.showLocationDialog(getActivity());
            }
            return;
        }
    }

    /**
     * Only the restore entry is handled here, and its reset runs in the dialog's listener, only
     * after the user confirms.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        if ("pref_restore_settings_key".equals(key)) {
            ResetDialog dialog = new ResetDialog();
            dialog.setOnResetListener(() -> {
                // Must be set before the activity finishes and onDestroyView runs.
                mNeedReset = true;
                Log.d(TAG, "Reset");

                // Clears the global file and both per-camera files; the camera activity is then
                // restarted with NEW_TASK and CLEAR_TASK, so no open screen keeps values read
                // before the reset.
                mSettingsManager.reset();
                Intent intent = new Intent(getActivity(), SHCameraActivity.class);
                // Restart the camera activity in a fresh task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                getActivity().finish();
            });
            dialog.show(getChildFragmentManager(), "ResetDialog");
            return true;
        }

        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key == null) {
            return;
        }

        setSummary(key);

        if ("pref_camera_video_size_key".equals(key)) {
            String videoSize = mSettingsManager.getString(key);
            Log.d(TAG, "onSharedPreferenceChanged: " + videoSize);
            // EIS is turned off for 60fps and 4K sizes.
            if (videoSize.contains("60") || videoSize.contains("4k")) {
                PreferenceScreen screen = getPreferenceScreen();
                ManagedSwitchPreference eisPreference = screen.findPreference("pref_video_eis_key");
                if (eisPreference != null) {
                    eisPreference.setChecked(false);
                }
            }
            // Copied into the per-camera key so fillVideoSizeListPreference shows it for this
            // camera next time.
            mSettingsManager.set("pref_video_size_key", videoSize);
        } else if ("pref_camera_picture_size_key".equals(key)) {
            String pictureSizeRatio = mSettingsManager.getString(key);
            // The picture size choice is stored as the per-camera ratio, which
            // fillPhotoListPreference reads back.
            mSettingsManager.set("pref_camera_ratio_key", pictureSizeRatio);
        } else if ("pref_volume_func_key".equals(key)) {
            // Tracks the user's choice so onDestroyView does not undo it.
            mLastVolumeFunc = mSettingsManager.getString(key);
        } else if ("pref_video_eis_key".equals(key)) {
            String eis = mSettingsManager.getString(key);
            // EIS is stored as a "1"/"0" string; only switching it on can conflict with the
            // current size.
            if ("1".equals(eis)) {
                String videoSize = mSettingsManager.getString("pref_camera_video_size_key");
                // Fall back to 1080p 30fps when EIS is turned on.
                if (videoSize.contains("60") ||
                        videoSize.contains("4k")) {
                    ListPreference videoSizePreference = findPreference("pref_camera_video_size_key");
                    // setValue persists the value and raises another change callback for the video
                    // size key, which copies the 1080p 30fps value into the per-camera size key.
                    videoSizePreference.setValue(getContext().getResources().getString(R.string.camera_video_size_value_1080p_30fps));
                    videoSizePreference.setSummary(videoSizePreference.getEntry());
                }
            }
        }
    }

    /**
     * Only list preferences get their selected label as summary; other preference types and
     * unknown keys are left as they are.
     */
    private void setSummary(String key){
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            listPref.setSummary(listPref.getEntry());
        }
    }

    /**
     * "Full" gets a localized label; any other value is shown as it is.
     */
    private String getSizeSummaryString(String size) {
        if ("Full".equals(size)) {
            return getResources().getString(R.string.aspect_ratio_and_megapixels_full_no_size);
        } else {
            return size;
        }
    }

    /**
     * Any of the three media actions re-runs updateStoragePreference, enabling or disabling the
     * storage location choice as a card comes and goes.
     */
    private BroadcastReceiver mMediaActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action) ||
                    Intent.ACTION_MEDIA_UNMOUNTED.equals(action) ||
                    Intent.ACTION_MEDIA_EJECT.equals(action)) {
                updateStoragePreference();
            }
        }
    };
}
