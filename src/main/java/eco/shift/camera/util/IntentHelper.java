/*
 * Turns the camera activity's launch intent into launch state: the module to open, the secure
 * flag, the output URI and voice-assistant options for camera facing, open-only and capture delay.
 * Parsing runs from onCreate and again from onNewIntent. As side effects it writes the camera id
 * and mode into SettingsManager. For secure launches it backs up the mode key so that onPause can
 * restore it. getModuleName prefers the module named by the intent until a change to the mode
 * setting clears it.
 */
package eco.shift.camera.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import eco.shift.camera.SHCameraActivity;
import eco.shift.camera.debug.Log;
import eco.shift.camera.settings.SettingsManager;

public class IntentHelper {
    private static final String TAG = "IntentHelper";

    private final SHCameraActivity mActivity;

    private Uri mOutputUri;
    private Intent mIntent;
    private String mIntentAction;
    private String mIntentModuleName;
    private boolean mOutputUriValid;
    private boolean mSecureCamera;
    private boolean mVoiceInteractionRoot = false;
    private boolean mOnlyOpen = true;
    private boolean mCameraModeBackup = false;

    private SettingsManager mSettingsManager = null;
    /**
     * Capture delay in seconds, where 0 means no delay. It is set only on the assistant path and
     * capped at 8.
     */
    private int mDelayTimeFromAssistant = 0;

    /**
     * Used when a voice-interaction-root launch gives no timer.
     */
    private static final int DEF_VOICE_CAPTURE_DELAY_DURATION = 3;
    private static final int MAX_VOICE_CAPTURE_DELAY_DURATION = 8;

    private static final String ASSISTANT_IS_VOICE_QUERY = "isVoiceQuery";
    private static final String ASSISTANT_USE_FRONT_CAMERA = "com.google.assistant.extra.USE_FRONT_CAMERA";
    private static final String ASSISTANT_CAMERA_OPEN_ONLY = "com.google.assistant.extra.CAMERA_OPEN_ONLY";
    private static final String INTENT_USE_FRONT_CAMERA = "android.intent.extra.USE_FRONT_CAMERA";
    private static final String INTENT_CAMERA_OPEN_ONLY = "android.intent.extra.CAMERA_OPEN_ONLY";

    private static final String ASSISTANT_TIMER_DURATION_SECONDS = "com.google.assistant.extra.TIMER_DURATION_SECONDS";
    private static final String INTENT_TIMER_DURATION_SECONDS = "android.intent.extra.TIMER_DURATION_SECONDS";
    private static final String ASSISTANT_NO_UI_QUERY = "NoUiQuery";
    public static final String IS_VOICE_INTERACTION_ROOT = "is_voice_interaction_root";

    public IntentHelper(SHCameraActivity activity) {
        mActivity = activity;
        mSettingsManager = SettingsManager.instance();
    }

    public void onCreate() {
        Log.d(TAG, "onCreate");

        // Must run before the getters are used; until then they return field defaults.
        mIntent = mActivity.getIntent();
        mIntentAction = mIntent.getAction();
        parseIntent();
    }

    /**
     * Replaces the stored intent and parses again. Every field is recomputed except mSecureCamera,
     * which parsing only ever sets to true and only onDestroy clears.
     */
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        mIntent = intent;
        mIntentAction = mIntent.getAction();
        parseIntent();
    }

    private void parseIntent() {
        Bundle myExtras = mIntent.getExtras();
        if (myExtras != null && !myExtras.isEmpty()) {
            for (String key : myExtras.keySet()) {
                Log.d(TAG, "parseIntent: intentExtras, " + key + " = " + myExtras.get(key));
            }

            boolean isVoiceQuery = myExtras.getBoolean(ASSISTANT_IS_VOICE_QUERY);
            boolean isVoiceInteractionRoot = myExtras.getBoolean(IS_VOICE_INTERACTION_ROOT);

            // The assistant path applies only to the still-image camera action with either voice
            // flag set. Either front-camera extra selects camera id "1"; otherwise "0" is written.
            if (MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(mIntentAction) && (isVoiceQuery || isVoiceInteractionRoot)) {
                if (myExtras.getBoolean(ASSISTANT_USE_FRONT_CAMERA) || myExtras.getBoolean(INTENT_USE_FRONT_CAMERA)) {
                    mSettingsManager.set("pref_camera_id_key", "1");
                } else {
                    mSettingsManager.set("pref_camera_id_key", "0");
                }

                mOnlyOpen = myExtras.getBoolean(ASSISTANT_CAMERA_OPEN_ONLY) || myExtras.getBoolean(INTENT_CAMERA_OPEN_ONLY);
                mDelayTimeFromAssistant = getTimerDuration(myExtras);
                // Only a voice-interaction-root launch gets the 3-second default. A voice query
                // with no timer keeps 0.
                if (mDelayTimeFromAssistant == 0 && isVoiceInteractionRoot) {
                    mDelayTimeFromAssistant = DEF_VOICE_CAPTURE_DELAY_DURATION;
                }
                mVoiceInteractionRoot = true;
            } else {
                // Extras without an assistant launch reset the assistant fields to their defaults.
                mOnlyOpen = true;
                mDelayTimeFromAssistant = 0;
                mVoiceInteractionRoot = false;
            }

            // The key's presence alone marks the URI valid, even when its value is null.
            if (myExtras.containsKey(MediaStore.EXTRA_OUTPUT)) {
                mOutputUri = myExtras.getParcelable(MediaStore.EXTRA_OUTPUT);
                mOutputUriValid = true;
            } else {
                mOutputUri = null;
                mOutputUriValid = false;
            }
        } else {
            // No extras at all: output and assistant state go back to defaults.
            mOutputUri = null;
            mOutputUriValid = false;
            mOnlyOpen = true;
            mDelayTimeFromAssistant = 0;
            mVoiceInteractionRoot = false;
        }

        // The mode comes from the action. Secure actions also request a mode backup, and the
        // selfie shortcut also forces camera id "1". Last-shot and unknown actions leave the
        // module null, so the stored mode setting is used.
        mCameraModeBackup = false;
        if (MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(mIntentAction)
                || MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(mIntentAction)) {
            mSecureCamera = true;
            mIntentModuleName = "photomodule";
            mCameraModeBackup = true;
        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(mIntentAction)) {
            mIntentModuleName = "photomodule";
        } else if (MediaStore.ACTION_VIDEO_CAPTURE.equals(mIntentAction) ||
                MediaStore.INTENT_ACTION_VIDEO_CAMERA.equals(mIntentAction)) {
            mIntentModuleName = "videomodule";
        } else if (MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(mIntentAction)) {
            mIntentModuleName = "photomodule";
        } else if ("com.android.camera.action.shortcut_mode.pro".equals(mIntentAction)) {
            // start camera in pro mode
            mIntentModuleName = "pro";
        } else if ("com.android.camera.action.shortcut_mode.selfie".equals(mIntentAction)) {
            // start camera with photo mode with front camera
            mSettingsManager.set("pref_camera_id_key", "1");
            mIntentModuleName = "photomodule";
        } else if ("com.android.camera.action.shortcut_mode.video".equals(mIntentAction)) {
            // start camera in video mode
            mIntentModuleName = "videomodule";
        } else if ("com.android.camera.action.shortcut_last_shot".equals(mIntentAction)) {
            mIntentModuleName = null;
        } else {
            mIntentModuleName = null;
        }

        // The backup is taken before the intent's mode is written, so a restore returns the user's
        // previous mode and not the forced one.
        if (mSettingsManager != null) {
            if (mCameraModeBackup) {
                mSettingsManager.backupKey("pref_camera_mode_key");
            }
            if (!TextUtils.isEmpty(mIntentModuleName)) {
                mSettingsManager.set("pref_camera_mode_key", mIntentModuleName);
            }
        }

        Log.d(TAG, "parserIntent, action = " + mIntentAction
                + ", mIntentModuleName = " + mIntentModuleName
                + ", mDelayTimeFromAssistant = " + mDelayTimeFromAssistant);
    }

    /**
     * The assistant key is read first. The intent key is used only when that value is not
     * positive; a missing key reads as 0. Values above 8 are capped: 15 becomes 8, while 5 stays
     * 5.
     */
    private int getTimerDuration(Bundle bundle) {
        int timeDuration = 0;
        if (bundle.containsKey(ASSISTANT_TIMER_DURATION_SECONDS) ||
                bundle.containsKey(INTENT_TIMER_DURATION_SECONDS)) {
            timeDuration = bundle.getInt(ASSISTANT_TIMER_DURATION_SECONDS);
            if (timeDuration <= 0) {
                timeDuration = bundle.getInt(INTENT_TIMER_DURATION_SECONDS);
            }

            if (timeDuration > 0 && timeDuration <= MAX_VOICE_CAPTURE_DELAY_DURATION) {
                // delay the given seconds
            } else if (timeDuration > MAX_VOICE_CAPTURE_DELAY_DURATION) {
                // cap the delay at the max
                timeDuration = MAX_VOICE_CAPTURE_DELAY_DURATION;
            }
        }
        return timeDuration;
    }

    /**
     * Clearing the intent's module makes getModuleName fall back to the setting, so a user's mode
     * change overrides the launch intent.
     */
    public void onSettingChanged(SettingsManager settingsManager, String key) {
        if ("pref_camera_mode_key".equals(key)) {
            // camera mode changed, reset to get mode from setting
            mIntentModuleName = null;
        }
    }

    public String getModuleName() {
        if (TextUtils.isEmpty(mIntentModuleName)) {
            return mSettingsManager.getString("pref_camera_mode_key");
        } else {
            return mIntentModuleName;
        }
    }

    public boolean isSecureCamera() {
        return mSecureCamera;
    }

    /**
     * Counts the image, video and secure image capture actions, but not the secure still-image
     * camera action.
     */
    public boolean isCaptureIntent() {
        return MediaStore.ACTION_VIDEO_CAPTURE.equals(mIntentAction)
                || MediaStore.ACTION_IMAGE_CAPTURE.equals(mIntentAction)
                || MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(mIntentAction);
    }

    /**
     * Only the pro, selfie and video shortcuts count; last-shot does not.
     */
    public boolean isShortcutIntent() {
        return "com.android.camera.action.shortcut_mode.pro".equals(mIntentAction)
                || "com.android.camera.action.shortcut_mode.selfie".equals(mIntentAction)
                || "com.android.camera.action.shortcut_mode.video".equals(mIntentAction);
    }

    public Uri getOutputUri() {
        if (mOutputUri != null) {
            return mOutputUri;
        } else {
            return null;
        }
    }

    /**
     * Leaves mOutputUriValid as parsing set it.
     */
    public void setOutputUri(Uri uri) {
        mOutputUri = uri;
    }

    public boolean isOutputUriValid() {
        return mOutputUriValid;
    }

    public boolean isLaunchFromAssistant() {
        return mVoiceInteractionRoot;
    }

    public int getDelayTimeFromAssistant() {
        return mDelayTimeFromAssistant;
    }

    public boolean isOnlyOpenCamera() {
        return mOnlyOpen;
    }

    public boolean isCameraModeBackup() {
        return mCameraModeBackup;
    }

    /**
     * Returns the assistant fields to their defaults so that a delay or non-open-only request is
     * not reused. The camera id written during parsing is not touched.
     */
    public void resetAssistantStatus() {
        mDelayTimeFromAssistant = 0;
        mVoiceInteractionRoot = false;
        mOnlyOpen = true;
    }

    /**
     * Restores the mode saved in parseIntent, and only for secure launches that backed it up.
     */
    public void onPause() {
        if (mCameraModeBackup) {
            mSettingsManager.restoreKey("pref_camera_mode_key");
        }
    }

    /**
     * Clears the secure flag and the output URI. mOutputUriValid keeps its parsed value.
     */
    public void onDestroy() {
        mSecureCamera = false;
        if (mOutputUri != null) {
            mOutputUri = null;
        }
    }
}
