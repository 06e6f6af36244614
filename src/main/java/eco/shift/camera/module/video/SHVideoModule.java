/*
 * Records video for a camera module: it builds a CamcorderProfile from the settings and the
 * launching intent, feeds camera frames into a persistent input surface, encodes them with
 * MediaRecorder, and publishes the file through MediaStore. A shutter tap on the main thread sets
 * RECORD_STARTING and posts to a record thread, which prepares and starts the recorder, sets
 * RECORD_STARTED and tells the main handler to start the on-screen timer. Stopping goes the same
 * way in reverse: RECORD_STOPPING, then the record thread stops the recorder, then the main
 * handler stops the camera stream, sets RECORD_STOPPED and later saves and releases everything.
 * Both threads share mRecordState, mMediaRecorder, mStopRecordFailed and the current file's uri
 * and values. initModule must run before any recording, because it creates the record thread that
 * every start and stop is posted to.
 */
package eco.shift.camera.module.video;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.location.Location;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.widget.Toast;

import eco.shift.camera.R;
import eco.shift.camera.Storage;
import eco.shift.camera.Thumbnail;
import eco.shift.camera.app.AppController;
import eco.shift.camera.app.MediaSaver;
import eco.shift.camera.app.SHCameraApp;
import eco.shift.camera.debug.Log;
import eco.shift.camera.device.CameraCharacteristicsInfo;
import eco.shift.camera.device.CameraDeviceInfo;
import eco.shift.camera.device.OneCamera;
import eco.shift.camera.imageprocessor.CaptureParameters;
import eco.shift.camera.imageprocessor.CapturedImage;
import eco.shift.camera.module.SHBaseModule;
import eco.shift.camera.settings.SettingsManager;
import eco.shift.camera.ui.ShutterButton;
import eco.shift.camera.util.AndroidServices;
import eco.shift.camera.util.CameraUtil;
import eco.shift.camera.util.SoundPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SHVideoModule extends SHBaseModule implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {
    private static final String TAG = "VideoModule";

    // Messages defined for the UI thread Handler.
    private static final int MSG_ENABLE_SHUTTER = 1;
    /**
     * Each handled tick reschedules itself from updateRecordingTime, so the timer keeps running
     * until stopVideoRecording removes the pending message.
     */
    private static final int MSG_UPDATE_RECORD_TIME = 2;
    private static final int MSG_UPDATE_SCREEN_TIPS = 3;

    /**
     * Sent by the record thread once MediaRecorder.stop() has returned or failed, so the
     * camera-side stop and UI reset run on the main thread.
     */
    private static final int MSG_HAL_RECORDER_STOP = 101;

    /**
     * Sent before MSG_HAL_RECORDER_STOP when stop() threw, so the saving hint is hidden first.
     */
    private static final int MSG_RECORDER_FAIL = 102;
    /**
     * Sent either at once or after the delay that the camera reports in its stop callback; the
     * save and release must wait for it.
     */
    private static final int MSG_DELAY_TO_UPDATE_MEDIA_STORE = 103;

    /**
     * These share values with the main-thread messages but go only to mRecordHandler, so they
     * never collide.
     */
    private static final int MSG_RECORDER_THREAD_START = 1;
    private static final int MSG_RECORDER_THREAD_STOP = 2;

    /**
     * Sent to the main handler, not the record handler, once the recorder has really started.
     */
    private static final int MSG_RECORDER_START = 100;
    /**
     * Created in initModule on the "RecordThread" looper; it stays null until then.
     */
    private Handler mRecordHandler;

    /**
     * Moves STOPPED to STARTING in startVideoRecording, to STARTED on the record thread, to
     * STOPPING in stopVideoRecording, and back to STOPPED in stopHalRecording. A failed start goes
     * from STARTING straight to the stop path.
     */
    private enum State {
        RECORD_STARTING, // Video recording is starting.
        RECORD_STARTED, // Video recording has started.
        RECORD_STOPPING, // Video recording is stopping.
        RECORD_STOPPED // Video recording is stopped.
    }

    /**
     * Created lazily on the record thread in initializeRecorder. It is released and set back to
     * null on the main thread in delayToUpdateMediaStore.
     */
    protected MediaRecorder mMediaRecorder = null;
    /**
     * Rebuilt by readVideoPreferences and cleared by pause(). It is null when the camera has no
     * profile for the chosen quality, and then the size, fps and frame-rate getters return null or
     * their defaults.
     */
    protected CamcorderProfile mVideoProfile = null;
    /**
     * The camera streams into this surface, and the recorder reads from it. setupVideoSurface
     * replaces it on every call.
     */
    protected Surface mVideoSurface = null;

    private AudioManager mAudioManager;
    /**
     * Recording limit in milliseconds taken from the intent; -1 means no limit.
     */
    private int mMaxVideoDurationInMs;

    /**
     * SystemClock.uptimeMillis() at the moment the recorder started; elapsed time is measured from
     * it.
     */
    private long mRecordingStartTime = 0;
    /**
     * Recorded time with pauses removed, refreshed only on timer ticks. It becomes the saved
     * DURATION and drives the under-one-second warning.
     */
    private long mRecordingTotalTime = 0L;
    private Uri mCurrentVideoUri;
    private ContentValues mCurrentVideoValues;
    /**
     * Uptime when the current pause began; resumeVideoRecording adds the gap to mTotalPausingTime.
     */
    private long mRecordPausingTime = 0L;
    private long mTotalPausingTime = 0L;
    protected boolean mVideoRecordingPaused = false;
    /**
     * Flipped on every tick so the recording indicator blinks.
     */
    private boolean mShowIndicator = false;
    /**
     * Second index for which a progress sound last played, so each index sounds only once.
     */
    private long mPrePlayIndex = -1L;
    private String mVideoFilename;
    private ParcelFileDescriptor mVideoFileDescriptor;

    /**
     * Ringer modes and vibrate-when-ringing value saved by pauseAudioPlayback and silentSwitch; -1
     * means nothing was saved.
     */
    private int mOldRingMode = -1;
    private int mCurRingMode = -1;
    private int mOldVibrate = -1;

    /**
     * Bound to the main looper, so every message here runs on the UI thread whichever thread sends
     * it.
     */
    private final Handler mMainHandler = new MainHandler(Looper.getMainLooper());//MainLooper

    private State mRecordState = State.RECORD_STOPPED;
    private boolean mShowScreenTips = true;
    /**
     * Written on the record thread in stopVideoRecordThread and read on the main thread in
     * delayToUpdateMediaStore.
     */
    private boolean mStopRecordFailed = false;

    public SHVideoModule(AppController app) {
        super(app);
    }

    /**
     * Runs timer ticks, the post-stop camera teardown and the deferred save, all on the main
     * thread.
     */
    private class MainHandler extends Handler {

        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RECORDER_START:
                    // The timer base is reset only here, after MediaRecorder.start() succeeded, so
                    // time spent in prepare() is not counted.
                    mRecordingStartTime = SystemClock.uptimeMillis();
                    mRecordingTotalTime = 0L;
                    updateRecordingTime();
                    if (needProgressAnim()) {
                        // Runs only when a subclass enables the progress animation; here
                        // needProgressAnim() returns false.
                        mAppController.startShutterAnim(ShutterButton.ANIM_TYPE_PROGRESS,
                                getShutterAnimDuration(), true);
                    }
                    break;
                case MSG_UPDATE_RECORD_TIME:
                    updateRecordingTime();
                    break;
                case MSG_UPDATE_SCREEN_TIPS:
                    updateScreenTips();
                    break;
                case MSG_HAL_RECORDER_STOP:
                    stopHalRecording();
                    break;
                case MSG_RECORDER_FAIL:
                    mAppController.hideScreenBottomHint();
                    break;
                case MSG_DELAY_TO_UPDATE_MEDIA_STORE:
                    delayToUpdateMediaStore();
                    break;
            }
        }
    }

    /**
     * Runs on the record thread. The listeners are cleared before stop() so that an info or error
     * callback during shutdown cannot start a second stop. MediaRecorder.stop() throws when no
     * valid data was recorded, for example after a very short take. That sets mStopRecordFailed,
     * which delayToUpdateMediaStore reads to skip saving.
     */
    private void stopVideoRecordThread() {
        Log.e(TAG, "stopVideoRecordThread E");
        mStopRecordFailed = false;
        try {
            mMediaRecorder.setOnErrorListener(null);
            mMediaRecorder.setOnInfoListener(null);
            mMediaRecorder.stop();
        } catch (Exception e) {
            Log.e(TAG, "stopVideoRecording, ", e);
            mStopRecordFailed = true;
        }
        Log.e(TAG, "stopVideoRecordThread, fail = "+mStopRecordFailed);
        // Restores the ringer state and audio focus changed by pauseAudioPlayback, even when
        // stop() failed.
        releaseAudioFocus();
        if (mStopRecordFailed) {
            mMainHandler.sendEmptyMessage(MSG_RECORDER_FAIL);
        }
        // Sent on success and on failure alike, so the state always returns to RECORD_STOPPED and
        // the recorder and descriptor are always released.
        mMainHandler.sendEmptyMessage(MSG_HAL_RECORDER_STOP);
        Log.e(TAG, "stopVideoRecordThread X");
    }

    /**
     * Runs on the record thread. It prepares the recorder, lets the camera start streaming into
     * the surface, and only then starts encoding, so the first frames have a started session to
     * feed.
     */
    private void startVideoRecordThread() {
        try {
            // If there is no profile, initializeRecorder throws NullPointerException, which the
            // catch below turns into the stop path.
            initializeRecorder();
            if (mMediaRecorder != null) {
                mMediaRecorder.prepare();
            }
            // In slo_mo mode this call is skipped, and stopHalRecording skips the matching camera
            // stop.
            if (!"slo_mo".equals(getCameraMode()) && mVideoSurface != null && mOneCamera != null) {
                mOneCamera.startVideoRecording();
            }
            // Takes audio focus and mutes ringing before capture, so notification sounds are not
            // recorded.
            pauseAudioPlayback();
            mMediaRecorder.start();
            setRecordState(State.RECORD_STARTED);
            mMainHandler.sendEmptyMessage(MSG_RECORDER_START);
        } catch (RuntimeException|IOException e) {
            Log.d(TAG, "startVideoRecording fail. e: ", e);
            // Posts the stop to this same thread. There stop() on an unstarted or null recorder
            // throws, which marks the stop as failed, so nothing is saved and the recorder is
            // still released.
            mRecordHandler.sendEmptyMessage(MSG_RECORDER_THREAD_STOP);
        }
    }

    /**
     * Must run before startVideoRecording, because that method posts to the record handler created
     * here.
     */
    @Override
    public void initModule() {
        super.initModule();
        final HandlerThread handlerThread = new HandlerThread("RecordThread");
        handlerThread.start();
        mRecordHandler = new RecordHandler(handlerThread.getLooper());
        mAppController.setShutterBottomState(ShutterButton.STATE_VIDEO);
        // Setting this key to true makes func_video_record_audio report support, so recordings
        // include audio by default after every init and pause.
        mSettingsManager.set("pref_camera_mute_sound_key", true);
        readVideoPreferences();
        // Paired with "IS_JM=off" in unInitModule.
        CameraUtil.setAudioParameters("IS_JM=on");
    }

    @Override
    public List<String> getSupportSettingKeys() {
        // For a capture intent the general settings entry is left out; flash appears only where
        // checkFeatureSupport allows it.
        ArrayList<String> settingKeys = new ArrayList<String>();
        boolean isCaptureIntent = mAppController.getIntentHelper().isCaptureIntent();
        if (!isCaptureIntent) {
            settingKeys.add("pref_camera_setting_key");
        }
        if (checkFeatureSupport("pref_camera_video_flash_key")) {
            settingKeys.add("pref_camera_video_flash_key");
        }
        settingKeys.add("pref_camera_mute_sound_key");
        return settingKeys;
    }

    @Override
    public String getCameraMode() {
        return "videomodule";
    }

    /**
     * Chooses the camera to open from the secure or normal camera id setting.
     */
    @Override
    public String getLogicCameraId() {
        String cameraIdKey = "pref_camera_id_key";
        boolean isSecureCamera = mAppController.getIntentHelper().isSecureCamera();
        String cameraId;
        if (isSecureCamera) {
            cameraIdKey = "pref_secure_camera_id_key";
        }
        cameraId = mSettingsManager.getString(cameraIdKey);
        if (!CameraDeviceInfo.isFrontCamera(cameraId)) {
            String videoSize = getVideoSizeType();
            // The back camera is switched to the main back camera for 1080p60, 720p60 and 4K; for
            // example, a back wide camera with 4K selected returns getBackMainCameraId(). Front
            // cameras and other sizes defer to the base class.
            if ("video_size_1080p_60".equals(videoSize) || "video_size_720p_60".equals(videoSize)
                    || "video_size_4k_30".equals(videoSize)) {
                return CameraDeviceInfo.getBackMainCameraId();
            }
        }
        return super.getLogicCameraId();
    }

    @Override
    public int getOperationMode() {
        mOneCamera.isFrontCamera();
        String videoSize = getVideoSizeType();
        // EIS mode is chosen only for the 30 fps sizes of 1080p, 720p and 480p with the EIS
        // preference on. beforeStartPreview compares against the same value to turn EIS on.
        if (mSettingsManager.getBoolean("pref_video_eis_key")
                && ("video_size_1080p_30".equals(videoSize) || "video_size_720p_30".equals(videoSize)
                || "video_size_480p_30".equals(videoSize))) {
            // Video operation mode with EIS enabled.
            return 32773;
        }
        return 32770;
    }

    /**
     * If a subclass returns true from needProgressAnim, this must be at least 1000 ms, because
     * updateRecordingTime divides by duration / 1000.
     */
    public long getShutterAnimDuration() {
        return 0L;
    }

    @Override
    public void resume() {
        super.resume();
        readVideoPreferences();
    }

    /**
     * Stops only a recording that is RECORD_STARTED; a start still in progress is not stopped
     * here.
     */
    @Override
    public void pause() {
        super.pause();
        //pause record when pause camera
        if (isVideoRecordStarted()) {
            stopVideoRecording();
        }
        mSettingsManager.set("pref_camera_mute_sound_key", true);
        // Cleared so that stale sizes are not used after resuming; resume() and beforeStartPreview
        // rebuild it.
        mVideoProfile = null;
    }

    @Override
    public Range<Integer> getFpsRange() {
        if (mVideoProfile != null) {
            // Fixed at the profile rate, for example [60, 60] for 1080p60.
            return Range.create(mVideoProfile.videoFrameRate, mVideoProfile.videoFrameRate);
        }
        return null;
    }

    @Override
    public Size getPictureSize() {
        if (mOneCamera.isFrontCamera()) {
            return new Size(3280 ,1856);
        } else {
            return new Size(3840, 2160);
        }
    }

    /**
     * A 4K recording previews at 1920x1080 and a 480p one at 1280x720; every other profile
     * previews at its recording size, and there is none when no profile exists.
     */
    @Override
    public Size getPreviewSize() {
        if (mVideoProfile != null) {
            if (mVideoProfile.videoFrameWidth == 3840 &&
                    mVideoProfile.videoFrameHeight == 2160) {
                return new Size(1920, 1080);
            }
            if (mVideoProfile != null && mVideoProfile.quality == CamcorderProfile.QUALITY_480P) {
                return new Size(1280, 720);
            }
        }
        return getVideoSize();
    }

    protected Size getVideoSize() {
        if (mVideoProfile != null) {
            return new Size(mVideoProfile.videoFrameWidth, mVideoProfile.videoFrameHeight);
        }
        return null;
    }

    @Override
    public int getPreviewTemplate() {
        return CameraDevice.TEMPLATE_RECORD;
    }

    @Override
    public boolean isCaptureMode() {
        return false;
    }

    @Override
    public int getDefaultFocusMode() {
        // Prefers continuous-video autofocus when the camera lists it, and otherwise falls back to
        // AUTO.
        if (mOneCamera != null) {
            if (CameraUtil.isSupport(mOneCamera.getCharacteristics().getAvailableAfModes(),
                    CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                return CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
            }
        }
        return CameraMetadata.CONTROL_AF_MODE_AUTO;
    }

    @Override
    public boolean checkFeatureSupport(String feature) {
        switch (feature) {
            case "func_camera_zoom":
                // Zoom and flash are offered only on a back-facing camera.
                return mOneCamera != null && !mOneCamera.isFrontCamera();
            case "func_camera_zoom_double":
                // The double zoom step is turned off while the EIS preference is on.
                return !mSettingsManager.getBoolean("pref_video_eis_key");
            case "func_camera_zoom_wide":
                return true;
            case "func_front_camera":
            case "type_capture_main_image":
                return true;
            case "pref_category_video":
            case "pref_video_eis_key":
                // True only while getCameraMode() is "videomodule", so subclasses with other modes
                // hide these preferences.
                return "videomodule".equals(getCameraMode());
            case "pref_camera_video_flash_key":
                return (mOneCamera != null && !mOneCamera.isFrontCamera());
            case "func_video_record_audio":
                // Audio is recorded exactly when the mute-sound key is true; initializeRecorder,
                // pauseAudioPlayback and releaseAudioFocus all branch on this.
                return mSettingsManager != null && mSettingsManager.getBoolean("pref_camera_mute_sound_key");
            default:
                return super.checkFeatureSupport(feature);
        }
    }

    @Override
    public boolean checkNeedUpdateThumbnail(CapturedImage image) {
        // Still captures taken during a recording leave the gallery thumbnail unchanged.
        return !isVideoRecordStarted();
    }

    @Override
    public void beforeStartPreview() {
        super.beforeStartPreview();
        // Reloaded so that the preview size and fps range follow the current settings before the
        // session is configured.
        readVideoPreferences();

        if (mOneCamera != null) {
            if (checkFeatureSupport("pref_camera_video_flash_key")) {
                String flashMode = mSettingsManager.getString("pref_camera_video_flash_key");
                mOneCamera.setFlashMode(flashMode);
            }
            if (checkFeatureSupport("pref_video_eis_key")) {
                // EIS is enabled exactly when getOperationMode picks the EIS operation mode.
                mOneCamera.setEisV3Enable(getOperationMode() == 32773);
            }
        }
    }

    @Override
    public int getTuningOperationMode() {
        String videoSize = getVideoSizeType();
        // 4K maps to one value, both 1080p sizes to another, and every other size to the default.
        if ("video_size_4k_30".equals(videoSize)) {
            return 12;
        } else if ("video_size_1080p_30".equals(videoSize) || "video_size_1080p_60".equals(videoSize)) {
            return 11;
        }
        return 10;
    }

    @Override
    public int getImageFormat() {
        return ImageFormat.JPEG;
    }

    @Override
    public void onPreviewStarted() {
        super.onPreviewStarted();
        // updateScreenTips is empty here; subclasses override it, and the post makes it run on the
        // main thread.
        mMainHandler.sendEmptyMessage(MSG_UPDATE_SCREEN_TIPS);
    }

    @Override
    public void onSettingChanged(SettingsManager settingsManager, String key) {
        super.onSettingChanged(settingsManager, key);
        // A flash change takes effect at once by re-issuing the repeating preview request.
        if ("pref_camera_video_flash_key".equals(key) &&
                checkFeatureSupport("pref_camera_video_flash_key")) {
            mOneCamera.setFlashMode(settingsManager.getString(key));
            mOneCamera.repeatingPreview();
        }
    }

    public void updateScreenTips() {
    }

    /**
     * Runs on the "RecordThread" looper and handles start and stop one at a time in the order they
     * were posted, keeping blocking MediaRecorder calls off the UI thread.
     */
    public class RecordHandler extends Handler {

        public RecordHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_RECORDER_THREAD_START:
                    startVideoRecordThread();
                    break;
                case MSG_RECORDER_THREAD_STOP:
                    stopVideoRecordThread();
                    break;
            }
        }
    }

    /**
     * Runs on the main thread after the recorder has stopped. The camera's stop callback supplies
     * how long to wait before the file is saved.
     */
    private void stopHalRecording() {
        Log.d(TAG, "stopHalRecording() E");
        if (!"slo_mo".equals(getCameraMode()) && mVideoSurface != null && mOneCamera != null) {
            boolean isVideoEis = mSettingsManager.getBoolean("pref_video_eis_key");
            mOneCamera.stopVideoRecording(isVideoEis, new OneCamera.RecordVideoCallback() {
                @Override
                public void onHalVideoCompletedWithDelayTime(long time) {
                    mMainHandler.sendEmptyMessageDelayed(MSG_DELAY_TO_UPDATE_MEDIA_STORE, time);
                }
            });
        } else {
            // With no camera-side stream to stop, the save is scheduled right away.
            mMainHandler.sendEmptyMessage(MSG_DELAY_TO_UPDATE_MEDIA_STORE);
        }
        mAppController.stopVideoRecording();
        mAppController.playSound(SoundPlayer.SOUND_RECORD_STOP);
        // Hides the audio icon that startVideoRecording showed under the same condition.
        if (!mAppController.getIntentHelper().isCaptureIntent() && "videomodule".equals(getCameraMode())
                && !checkFeatureSupport("func_video_record_audio")) {
            mAppController.hideCameraScreenIcon();
        }
        if (needProgressAnim()) {
            mAppController.stopShutterAnim();
        }
        // Set before the deferred save runs, so the shutter accepts a new start while the save is
        // still pending.
        setRecordState(State.RECORD_STOPPED);
        Log.d(TAG, "stopHalRecording() X");
    }

    public boolean needProgressAnim() {
        return false;
    }

    /**
     * Runs on the main thread. A failed stop skips saving, but the recorder is still released and
     * the descriptor closed.
     */
    private void delayToUpdateMediaStore() {
        if (!mStopRecordFailed) {
            if (mAppController.getIntentHelper().isCaptureIntent()) {
                Log.d(TAG, "stopVideoRecordThread, captureIntent.");
                mAppController.hideScreenBottomHint();
                String mimeType = Storage.convertOutputFormatToMimeType(mVideoProfile.fileFormat);
                // Read before closeVideoFileDescriptor below clears the video's uri.
                Bitmap thumbnail = getVideoThumbnail();
                // Posted rather than called directly, so the result screen appears after the
                // release and close below have run.
                mMainHandler.post(()->
                        mAppController.showVideoResult(
                                thumbnail, mAppController.getIntentHelper().getOutputUri(), mimeType));
                // The capture-intent file is also published to MediaStore when the intent's output
                // uri is not valid.
                if (!mAppController.getIntentHelper().isOutputUriValid()) {
                    updateVideoMediaStore();
                }
            } else {
                updateVideoMediaStore();
            }
        }
        releaseMediaRecorder();
        // Must come after anything that reads mCurrentVideoUri or mCurrentVideoValues, since
        // closing clears both.
        closeVideoFileDescriptor();
    }

    @Override
    public Surface getVideoSurface() {
        setupVideoSurface();
        return mVideoSurface;
    }

    /**
     * Set record state.
     *
     * @param state The state of the recorder.
     */
    private void setRecordState(State state) {
        Log.d(TAG, "setRecordState, mRecordState: " + mRecordState + " -> " + state);
        mRecordState = state;
    }

    public boolean isVideoRecordStarted() {
        return mRecordState == State.RECORD_STARTED;
    }

    public boolean isVideoRecordStopped() {
        return mRecordState == State.RECORD_STOPPED;
    }

    /**
     * Taps are ignored while the module is paused or while a start or stop is in progress, so
     * repeated taps cannot queue duplicate starts or stops.
     */
    @Override
    public void onVideoShutterButtonClick() {
        Log.d(TAG, "onVideoShutterButtonClick");
        if (!mPaused) {
            if (isVideoRecordStopped()) {
                // Refuses to start when free space is at or below the low-storage threshold,
                // leaving the warning to checkStorageState.
                if (Storage.getAvailableSpace() <= Storage.LOW_STORAGE_THRESHOLD_BYTES) {
                    mAppController.checkStorageState();
                    Log.e(TAG, "onVideoShutterButtonClick, no enough space.");
                    return;
                }
                startVideoRecording();
            } else if (isVideoRecordStarted()) {
                stopVideoRecording();
            }
        }
    }

    /**
     * Toggles between pause and resume based on mVideoRecordingPaused alone.
     */
    public void onCameraVideoPauseClick() {
        if (mVideoRecordingPaused == false) {
            pauseVideoRecording();
        } else {
            resumeVideoRecording();
        }
    }

    /**
     * Freezes the timer by stamping the pause start; updateRecordingTime stops advancing
     * mRecordingTotalTime while paused.
     */
    private void pauseVideoRecording() {
        if (!isVideoRecordStarted()) {
            Log.v(TAG, "pauseVideoRecording, video record is not started");
            return;
        }
        mVideoRecordingPaused = true;
        mRecordPausingTime = SystemClock.uptimeMillis();
        mAppController.updateVideoRecordingState(false);
        if (needProgressAnim()) {
            mAppController.pauseShutterAnim();
        }
        if (mMediaRecorder != null) {
            mMediaRecorder.pause();
        }
        // Gives back audio focus and restores the ringer while paused; resume takes them again.
        releaseAudioFocus();
    }

    private void resumeVideoRecording() {
        mVideoRecordingPaused = false;
        // Adds the length of this pause; for example, a pause from uptime 10,000 to 13,500 adds
        // 3,500 ms, so elapsed minus pauses stays equal to recorded time.
        mTotalPausingTime += (SystemClock.uptimeMillis() - mRecordPausingTime);
        mRecordPausingTime = 0;
        mAppController.updateVideoRecordingState(true);
        if (needProgressAnim()) {
            mAppController.resumeShutterAnim();
        }
        if (mMediaRecorder != null) {
            mMediaRecorder.resume();
        }
        pauseAudioPlayback();
    }

    /**
     * Takes a still image during recording through the burst path; with isCaptureMode() false,
     * checkNeedUpdateThumbnail keeps the thumbnail unchanged.
     */
    public void onCameraVideoCaptureClick() {
        Log.d(TAG, "onCameraVideoCaptureClick,");
        CaptureParameters captureParameters = getCaptureParameters();
        applyCommonParameters(captureParameters);
        mAppController.captureBurst(captureParameters);
    }

    @Override
    public boolean onBackPressed() {
        // Back stops an active recording instead of leaving the screen, and is consumed while
        // starting or stopping so the module is never left mid-transition.
        if (isVideoRecordStarted()) {
            stopVideoRecording();
            return true;
        } else if (mRecordState != State.RECORD_STOPPED) {
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    /**
     * Creates a new persistent input surface for video recording and binds it once
     * to a temporary recorder so that it is configured for the current profile.
     */
    protected void setupVideoSurface() {
        // Refreshes the profile first; with no profile the previous surface, possibly null, stays
        // in place.
        readVideoPreferences();
        if (mVideoProfile == null) {
            Log.e(TAG, "setupVideoSurface, VideoProfile is null return");
            return;
        }
        Context context = SHCameraApp.getAppContext();
        // This recorder only configures the surface for the profile's size and codec; it is
        // released below, and the surface outlives it.
        MediaRecorder mediaRecorder = new MediaRecorder(context);
        if (mVideoSurface != null) {
            // The old surface is released before it is replaced, so each call leaves exactly one
            // live surface.
            mVideoSurface.release();
        }
        mVideoSurface = MediaCodec.createPersistentInputSurface();
        mediaRecorder.setInputSurface(mVideoSurface);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        String cameraIdKey = "pref_camera_id_key";
        if (mAppController.getIntentHelper().isSecureCamera()) {
            cameraIdKey = "pref_secure_camera_id_key";
        }
        String cameraId = mSettingsManager.getString(cameraIdKey);
        CameraCharacteristicsInfo cameraInfo = CameraDeviceInfo.getCameraInfo(cameraId);
        if (cameraInfo != null) {
            mediaRecorder.setOrientationHint(cameraInfo.getJpegOrientation(mOrientation));
        }
        mediaRecorder.setCaptureRate(getCaptureRate());
        mediaRecorder.setVideoFrameRate(getVideoFrameRate());
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (mVideoProfile != null) {
            mediaRecorder.setVideoSize(mVideoProfile.videoFrameWidth, mVideoProfile.videoFrameHeight);
            mediaRecorder.setVideoEncodingBitRate(getVideoBitrate(
                    mVideoProfile.videoFrameWidth, mVideoProfile.videoFrameHeight));
        }
        // prepare() needs an output, so a temporary file is used and then deleted.
        File file = CameraUtil.createTmpFile();
        if (file != null) {
            mediaRecorder.setOutputFile(file.getAbsolutePath());
        }
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "Failed to prepare recorder to setup video surface", e);
        }
        // Released whether or not prepare() succeeded; a failed prepare still leaves the new
        // surface in mVideoSurface.
        mediaRecorder.release();
        CameraUtil.deleteTmpFile(file);
    }

    /**
     * Builds mVideoProfile from the intent's quality extra when there is one, otherwise from the
     * video size setting. The camera id is parsed as an integer, and any failure, including a
     * non-numeric id, leaves the profile null.
     */
    private void readVideoPreferences() {
        CamcorderProfile profile = null;
        String videoSize = getVideoSizeType();
        String cameraId = getLogicCameraId();
        int videoQuality = parseIntentExtraQuality(mAppController.getIntent());
        // parseIntentExtraQuality returns -1 only when the intent has no quality extra.
        if (videoQuality < 0) {
            videoQuality = getVideoQuality(videoSize);
        }
        try {
            if (CamcorderProfile.hasProfile(Integer.valueOf(cameraId), videoQuality)) {
                profile = CamcorderProfile.get(Integer.valueOf(cameraId), videoQuality);
            }
        } catch (Exception e) {
            Log.e(TAG, "readVideoPreferences, get profile error. quality = "+videoQuality+", cameraId = "+cameraId, e);
            profile = null;
        }
        if (profile != null) {
            // The frame rate comes from the size setting rather than the stock profile, for
            // example 60 for 720p60.
            profile.videoFrameRate = getVideoFrameRate();
            // getVideoQuality maps 4K to the 1080p profile, so here its frame size is widened to
            // 3840x2160 and its profile bitrate doubled.
            if ("videomodule".equals(getCameraMode()) && "video_size_4k_30".equals(videoSize)) {
                profile.videoFrameWidth = 3840;
                profile.videoFrameHeight = 2160;
                profile.videoBitRate *= 2;
            }
            int audioSamplingRate = getAudioSamplingRate();
            // A subclass can override the sample rate; -1 keeps the profile's own value.
            if (audioSamplingRate != -1) {
                profile.audioSampleRate = audioSamplingRate;
            }
        }
        mVideoProfile = profile;
    }

    /**
     * Settings keys left visible while recording; flash is listed only for a back-facing camera.
     */
    protected List<String> getVisibleKeysForRecording() {
        List allKeys = new ArrayList();
        boolean isFrontCamera = mOneCamera.getCharacteristics().isFrontCamera();
        if (!isFrontCamera) {
            allKeys.add("pref_camera_video_flash_key");
        }
        return allKeys;
    }

    /**
     * Runs on the main thread and only updates the UI and the state; the recorder itself is
     * started later on the record thread.
     */
    private void startVideoRecording() {
        Log.d(TAG, "startVideoRecording() E");
        mShowIndicator = false;
        mVideoRecordingPaused = false;
        mTotalPausingTime = 0L;
        mAppController.playSound(SoundPlayer.SOUND_RECORD_START);
        boolean isVideoModule = "videomodule".equals(getCameraMode());
        boolean isNotSlowMotion = !"slo_mo".equals(getCameraMode());
        if (mAppController.getIntentHelper().isCaptureIntent()) {
            // Capture intents start the recording UI without the module flags or the visible
            // settings keys.
            mAppController.startVideoRecording(false, false, null);
        } else {
            mAppController.startVideoRecording(isVideoModule, isNotSlowMotion, getVisibleKeysForRecording());
            if ("videomodule".equals(getCameraMode()) && !checkFeatureSupport("func_video_record_audio")) {
                mAppController.showCameraScreenIcon(R.drawable.ic_video_mute_off_tip);
            }
        }
        mMainHandler.sendEmptyMessageDelayed(MSG_ENABLE_SHUTTER, 2000);
        // Read here so that initializeRecorder, running later on the record thread, passes it to
        // setMaxDuration.
        mMaxVideoDurationInMs = parseIntentMaxDuration(mAppController.getIntent());
        String time = formatRecordingTime(0);
        boolean isOverTime = mMaxVideoDurationInMs != -1 ? mMaxVideoDurationInMs - mRecordingTotalTime <= 60 * 1000 : false;
        mAppController.updateVideoRecordingTime(time, isOverTime, mShowIndicator, mVideoRecordingPaused);
        // Set before the start is posted, so taps during the 200 ms delay find RECORD_STARTING and
        // are ignored.
        setRecordState(State.RECORD_STARTING);
        mRecordHandler.sendEmptyMessageDelayed(MSG_RECORDER_THREAD_START, 200);
        Log.d(TAG, "startVideoRecording() X");
    }

    /**
     * Main-thread half of the stop. It marks RECORD_STOPPING at once and leaves the blocking
     * MediaRecorder.stop() to the record thread.
     */
    private void stopVideoRecording() {
        Log.d(TAG, "stopVideoRecording() E");
        // mRecordingTotalTime changes only on ticks, so a take stopped at 0.9 s still holds the 0
        // from the first tick and triggers the warning.
        if (mRecordingTotalTime < 1000L && !mPaused
                && (isVideoRecordStarted())) {//Record Time less than 1 second.
            Log.w(TAG, "onStopVideoRecording, Record Time less than 1 second.");
            Toast.makeText(mAppController.getActivity(), R.string.video_recording_failed_low_duration, Toast.LENGTH_LONG).show();
        }
        setRecordState(State.RECORD_STOPPING);
        mVideoRecordingPaused = false;
        mTotalPausingTime = 0L;
        if ("videomodule".equals(getCameraMode())) {
            mMainHandler.post(() -> {
                if (mAppController != null) {
                    mAppController.showScreenBottomHint(R.string.session_saving_image, false);
                }
            });
        }
        mRecordHandler.sendEmptyMessage(MSG_RECORDER_THREAD_STOP);
        // Stops the timer; any tick that still arrives returns early because the state is no
        // longer RECORD_STARTED.
        if (mMainHandler.hasMessages(MSG_UPDATE_RECORD_TIME)) {
            mMainHandler.removeMessages(MSG_UPDATE_RECORD_TIME);
        }
        Log.d(TAG, "stopVideoRecording() X");
        return;
    }

    /**
     * Reads mCurrentVideoUri, so it must run before closeVideoFileDescriptor clears it; the frame
     * width sets the thumbnail size.
     */
    private Bitmap getVideoThumbnail() {
        return Thumbnail.createVideoThumbnailBitmap(SHCameraApp.getAppContext(), mCurrentVideoUri, mVideoProfile.videoFrameWidth);
    }

    /**
     * Runs on the record thread. Calls follow MediaRecorder's required order: input surface and
     * sources first, then output format, then sizes, rates and encoders, then output and limits,
     * all before prepare().
     */
    private void initializeRecorder() {
        Log.d(TAG, "initializeRecorder E");
        Context context = SHCameraApp.getAppContext();
        MediaRecorder mediaRecorder = mMediaRecorder;
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder(context);
            mMediaRecorder = mediaRecorder;
        }
        if (mVideoSurface != null) {
            mediaRecorder.setInputSurface(mVideoSurface);
        }
        Bundle extras = mAppController.getIntent().getExtras();
        // Reloaded here, so the codec changes below apply to a fresh profile; a null profile
        // throws at the next line and ends the start.
        readVideoPreferences();
        CamcorderProfile profile = mVideoProfile;
        profile.videoCodec = MediaRecorder.VideoEncoder.H264;
        if (checkFeatureSupport("func_video_record_audio")) {
            int audioSource = MediaRecorder.AudioSource.CAMCORDER;
            // The external microphone preference switches the source from CAMCORDER to MIC.
            if (mSettingsManager.getBoolean("pref_video_external_mic_mode")) {
                audioSource = MediaRecorder.AudioSource.MIC;
            } else {
                audioSource = MediaRecorder.AudioSource.CAMCORDER;
            }
            Log.i(TAG, "Selected audio source: " + audioSource);
            mMediaRecorder.setAudioSource(audioSource);
            profile.audioCodec = MediaRecorder.AudioEncoder.AAC;
        } else {
            profile.audioCodec = -1;
        }
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(profile.fileFormat);
        mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);
        mMediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
        mMediaRecorder.setVideoEncodingBitRate(getVideoBitrate(profile.videoFrameWidth, profile.videoFrameHeight));
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (checkFeatureSupport("func_video_record_audio")) {
            mMediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
            mMediaRecorder.setAudioChannels(profile.audioChannels);
            mMediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        // Closing also clears the uri and values, so each take outside a capture intent gets its
        // own new MediaStore row.
        closeVideoFileDescriptor();
        createVideoFileDescriptor();
        ParcelFileDescriptor descriptor = mVideoFileDescriptor;
        MediaRecorder recorder = mMediaRecorder;
        // Writes through the MediaStore descriptor when it could be opened, and otherwise falls
        // back to the file path.
        if (descriptor != null) {
            recorder.setOutputFile(descriptor.getFileDescriptor());
        } else {
            recorder.setOutputFile(mVideoFilename);
        }
        mMediaRecorder.setMaxDuration(mMaxVideoDurationInMs);
        // The limit is the intent's size limit when it is positive and smaller than free space
        // less the threshold; otherwise it is that free space. For example, a 10 MB intent limit
        // with 500 MB usable stays 10 MB, and a missing limit becomes 500 MB.
        long maxFileSize = 0;
        if (mAppController.getIntentHelper().isCaptureIntent() && extras != null) {
            maxFileSize = extras.getLong(MediaStore.EXTRA_SIZE_LIMIT);
        }
        long maxAvailableSpace = Storage.getAvailableSpace() - Storage.LOW_STORAGE_THRESHOLD_BYTES;
        if (maxFileSize <= 0 || maxFileSize >= maxAvailableSpace) {
            maxFileSize = maxAvailableSpace;
        }
        // Files on the SD card are capped below the FAT32 file size limit.
        if (Storage.isSaveSDCard() && maxFileSize > Storage.SDCARD_SIZE_LIMIT) {
            maxFileSize = Storage.SDCARD_SIZE_LIMIT;
        }

        Log.i(TAG, "MediaRecorder setMaxFileSize: " + maxFileSize);
        // A RuntimeException from setMaxFileSize is swallowed and the start continues.
        try {
            mMediaRecorder.setMaxFileSize(maxFileSize);
        } catch (RuntimeException exception) {
        }
        mMediaRecorder.setCaptureRate(getCaptureRate());
        Location loc = mAppController.getLocationManager().getCurrentLocation();
        if (loc != null) {
            mMediaRecorder.setLocation((float) loc.getLatitude(), (float) loc.getLongitude());
        }
        // The orientation is fixed when the recording starts, so rotating the device later does
        // not change it.
        int orientation = mOneCamera.getCharacteristics().getJpegOrientation(mOrientation);
        mMediaRecorder.setOrientationHint(orientation);
        // Set last, and cleared in stopVideoRecordThread before stop(), so callbacks only arrive
        // for a running take.
        mMediaRecorder.setOnErrorListener(this);
        mMediaRecorder.setOnInfoListener(this);
        Log.d(TAG, "initializeRecorder X");
    }

    /**
     * Modify video bitrate by video width and height.
     *
     * @param width  The width of the video.
     * @param height The height of the video.
     * @return The best video bitrate.
     */
    private int getVideoBitrate(int width, int height) {
        Log.d(TAG, "getVideoBitrate, width = "+width+",height = "+height);
        int bitrate;
        // Chosen by pixel count, so 1080x1920 matches 1920x1080 as well. For example, 1280x720 =
        // 921,600 gives 14 Mbps, and any area not listed falls to the 20 Mbps default.
        switch (width * height) {
            // HD
            case 1280 * 720:
                bitrate = 14000000;
                break;
            // FHD
            case 1920 * 1080:
                bitrate = 20000000;
                break;
            // UHD
            case 3840 * 2160:
                bitrate = 50000000;
                break;
            default:
                bitrate = 20000000;
        }
        return bitrate;
    }

    /**
     * Publishes the pending row by clearing IS_PENDING with the final size, date and duration. It
     * does nothing when mCurrentVideoValues is null, which is the case when the uri came from the
     * intent instead of from createVideoFileDescriptor.
     */
    private void updateVideoMediaStore() {
        Log.e(TAG, "updateVideoMediaStore, mCurrentVideoValues = " + mCurrentVideoValues);
        // The duration is the last timer value, so it can lag the real length by up to one tick.
        long duration = mRecordingTotalTime;
        if (mCurrentVideoValues != null) {
            // Size is read from mVideoFilename; File.length() returns 0 when no file exists at
            // that path.
            mCurrentVideoValues.put(MediaStore.Video.Media.SIZE, new File(mVideoFilename).length());
            mCurrentVideoValues.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            mCurrentVideoValues.put(MediaStore.Video.Media.DURATION, duration);
            mCurrentVideoValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            MediaSaver.instance().addVideo(mCurrentVideoUri, mCurrentVideoValues, mAppController.getMediaSavedListener());
        }
    }

    /**
     * Set back to null so that the next initializeRecorder creates a new recorder instead of
     * reusing a released one.
     */
    private void releaseMediaRecorder() {
        Log.v(TAG, "Releasing media recorder.");
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * Besides closing the descriptor it forgets the current uri and values, which ends the link
     * between this module and the saved row.
     */
    private void closeVideoFileDescriptor() {
        Log.d(TAG, "closeVideoFileDescriptor()");
        if (mVideoFileDescriptor != null) {
            try {
                mVideoFileDescriptor.close();
            } catch (Exception e) {
                Log.e(TAG, "Failed to close video file descriptor", e);
            }
            mVideoFileDescriptor = null;
        }
        mCurrentVideoUri = null;
        if (mCurrentVideoValues != null) {
            mCurrentVideoValues.clear();
            mCurrentVideoValues = null;
        }
    }

    /**
     * One timer tick: it refreshes the total, plays progress sounds, updates the UI and schedules
     * the next tick.
     */
    private void updateRecordingTime() {
        if (!isVideoRecordStarted()) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        long elapsed = now - mRecordingStartTime;

        // While paused the total is not updated, but the indicator still blinks and ticks keep
        // coming.
        if (!mVideoRecordingPaused) {
            mRecordingTotalTime = elapsed - mTotalPausingTime;
            if (mRecordingTotalTime > 1000 && needProgressAnim()) {//first 1 second not need progress anim.
                // Example: a 10,000 ms animation gives a period of 10; at 23,400 ms the index is
                // 23 % 10 = 3 and the timer sound plays, and at 30,100 ms the index is 0 and the
                // shutter sound plays.
                long period = getShutterAnimDuration() / 1000L;
                long index = mRecordingTotalTime / 1000L % period;
                if (mPrePlayIndex != index) {
                    if (index == 0) {
                        mAppController.playSound(SoundPlayer.SOUND_SHUTTER);
                    } else {
                        mAppController.playSound(SoundPlayer.SOUND_TIMER_INCREMENT);
                    }
                    mPrePlayIndex = index;
                }
            }
        }
        String text = formatRecordingTime(mRecordingTotalTime);
        long delta = getNextUpdateDelay();
        boolean isOverTime = mMaxVideoDurationInMs != -1 ? mMaxVideoDurationInMs - mRecordingTotalTime <= 60 * 1000 : false;
        mShowIndicator = !mShowIndicator;
        mAppController.updateVideoRecordingTime(text, isOverTime, mShowIndicator, mVideoRecordingPaused);

        // Lines ticks up with whole multiples of the delay; for example, a total of 2,300 ms with
        // a 1,000 ms delay schedules the next tick in 700 ms.
        long actualNext = delta - mRecordingTotalTime % delta;
        mMainHandler.sendEmptyMessageDelayed(MSG_UPDATE_RECORD_TIME, actualNext);

    }

    /**
     * Tick period in milliseconds; subclasses can override it to change how often the timer
     * updates.
     */
    public long getNextUpdateDelay() {
        return 1000L;
    }

    /**
     * Only when audio is recorded: it takes transient audio focus and silences ringing. A vibrate
     * ringer is first switched to normal so the ring stream can be muted. Failures are swallowed.
     */
    private void pauseAudioPlayback() {
        if (checkFeatureSupport("func_video_record_audio")) {
            try {
                mAudioManager = AndroidServices.instance().provideAudioManager();
                mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                mOldRingMode = mAudioManager.getRingerMode();
                if (mOldRingMode == AudioManager.RINGER_MODE_VIBRATE) {
                    mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    mCurRingMode = mAudioManager.getRingerMode();
                }
                // mCurRingMode stays -1 unless the mode was changed above, so a silent ringer gets
                // neither change.
                if (mCurRingMode == AudioManager.RINGER_MODE_NORMAL || mOldRingMode == AudioManager.RINGER_MODE_NORMAL) {
                    silentSwitch(true);
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Undoes pauseAudioPlayback: it unmutes ringing, and restores the old ringer mode only while
     * the mode is still the one set here, so a change made by the user during recording is kept.
     */
    private void releaseAudioFocus() {
        if (checkFeatureSupport("func_video_record_audio")) {
            try {
                Log.d(TAG, "releaseAudioFocus, getRingerMode = " + mAudioManager.getRingerMode());
                if (mAudioManager != null) {
                    if (mCurRingMode == AudioManager.RINGER_MODE_NORMAL || mOldRingMode == AudioManager.RINGER_MODE_NORMAL) {
                        silentSwitch(false);
                    }
                    // When nothing was changed, mCurRingMode is -1, which no ringer mode equals,
                    // so no restore happens.
                    if (mCurRingMode == mAudioManager.getRingerMode()) {
                        mAudioManager.setRingerMode(mOldRingMode);
                    }
                    mAudioManager.abandonAudioFocus(null);
                    // Reset so that a later pause or resume starts from unsaved values.
                    mCurRingMode = -1;
                    mOldRingMode = -1;
                }
            } catch (Exception exception) {
                Log.d(TAG, "releaseAudioFocus: E = " + exception.getLocalizedMessage());
            }
        }
    }

    /**
     * Turning on mutes the ring stream and saves, then zeroes, the system vibrate-when-ringing
     * setting; turning off unmutes and writes the saved value back. Failures are only logged.
     */
    private void silentSwitch(boolean on) {
        final AudioManager audioManager = mAudioManager;
        try {
            if (on) {
                audioManager.setStreamMute(AudioManager.STREAM_RING, true);
                mOldVibrate = Settings.System.getInt(mAppController.getActivity().getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0);
                Settings.System.putInt(mAppController.getActivity().getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0);
            } else {
                audioManager.setStreamMute(AudioManager.STREAM_RING, false);
                Settings.System.putInt(mAppController.getActivity().getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, mOldVibrate);
            }
        } catch (Exception exception) {
            Log.d(TAG, "silentSwitch: " + exception.getLocalizedMessage());
        }
    }

    /**
     * Modify the recording time to integer consistent with multiple of seconds.
     *
     * @param timeInMillis The recording time.
     * @return string of formatted recording time.
     */
    public String formatRecordingTime(long timeInMillis) {
        // Rounds to the nearest second: 1,499 ms shows 1 s and 1,500 ms shows 2 s.
        int seconds = Math.round(timeInMillis / 1000.0f);
        long time = seconds * 1000;
        Log.d(TAG, "formatRecordingTime, time = " + time + " mMaxVideoDurationInMs = " + mMaxVideoDurationInMs);
        StringBuilder timeText = new StringBuilder();
        // A capture intent with a limit shows remaining time over total; for example, a 30,000 ms
        // limit at 12,400 ms shows the string for 18,000 ms, a slash, then the one for 30,000 ms.
        if (mAppController.getIntentHelper().isCaptureIntent() && mMaxVideoDurationInMs != -1) {
            String remainTime = CameraUtil.millisecondToTimeString(mMaxVideoDurationInMs - time);
            String totalTime = CameraUtil.millisecondToTimeString(mMaxVideoDurationInMs);
            timeText.append(remainTime);
            timeText.append('/');
            timeText.append(totalTime);
        } else {
            timeText.append(CameraUtil.millisecondToTimeString(time));
        }
        return timeText.toString();
    }

    /**
     * Finds the output for a take: the capture intent's uri when it has one, otherwise a new
     * pending MediaStore row, then opens it read-write.
     */
    private void createVideoFileDescriptor() {
        Log.d(TAG, "createVideoFileDescriptor() E");
        if (mAppController.getIntentHelper().isCaptureIntent()) {
            mCurrentVideoUri = mAppController.getIntentHelper().getOutputUri();
        }
        ContentResolver contentResolver = SHCameraApp.getAppContext().getContentResolver();
        // mCurrentVideoUri was cleared by closeVideoFileDescriptor just before, so this branch
        // runs for every take without an intent uri.
        if (mCurrentVideoUri == null) {
            long dateTaken = System.currentTimeMillis();
            String title = CameraUtil.instance().createVideoName(dateTaken);
            String fileName = title + Storage.convertOutputFormatToFileExt(mVideoProfile.fileFormat);
            String mime = Storage.convertOutputFormatToMimeType(mVideoProfile.fileFormat);
            String cameraDirPath = Storage.getDirectory();
            String path = cameraDirPath + File.separator + fileName;
            mCurrentVideoValues = new ContentValues();
            mCurrentVideoValues.put(MediaStore.Video.Media.TITLE, title);
            mCurrentVideoValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
            mCurrentVideoValues.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
            // DATE_TAKEN is in milliseconds and DATE_MODIFIED in seconds.
            mCurrentVideoValues.put(MediaStore.Video.Media.DATE_MODIFIED, dateTaken / 1000);
            mCurrentVideoValues.put(MediaStore.Video.Media.MIME_TYPE, mime);
            mCurrentVideoValues.put(MediaStore.Video.Media.RELATIVE_PATH, Storage.RELATIVE_PATH);
            // The row is inserted as pending, so it stays hidden until updateVideoMediaStore sets
            // IS_PENDING to 0.
            mCurrentVideoValues.put(MediaStore.Video.Media.IS_PENDING, 1);
            mCurrentVideoUri = contentResolver.insert(Storage.getVideoUri(Storage.isSaveSDCard()), mCurrentVideoValues);

            // These are added after the insert, so they reach MediaStore only through the final
            // update.
            mCurrentVideoValues.put(MediaStore.Video.VideoColumns.WIDTH, mVideoProfile.videoFrameWidth);
            mCurrentVideoValues.put(MediaStore.Video.VideoColumns.HEIGHT, mVideoProfile.videoFrameHeight);
            mCurrentVideoValues.put(MediaStore.Video.VideoColumns.RESOLUTION,
                    Integer.toString(mVideoProfile.videoFrameWidth) + "x" + Integer.toString(mVideoProfile.videoFrameHeight));
            Location loc = mAppController.getLocationManager().getCurrentLocation();
            if (loc != null) {
                mCurrentVideoValues.put(MediaStore.Video.Media.LATITUDE, loc.getLatitude());
                mCurrentVideoValues.put(MediaStore.Video.Media.LONGITUDE, loc.getLongitude());
            }
            mVideoFilename = path;
            if (mAppController.getIntentHelper().isCaptureIntent()) {
                // Hands the new uri back to the intent helper, so the caller's result points at
                // the file recorded here.
                mAppController.getIntentHelper().setOutputUri(mCurrentVideoUri);
            }
        }
        try {
            // On failure the descriptor stays null, and initializeRecorder writes to
            // mVideoFilename instead.
            mVideoFileDescriptor = contentResolver.openFileDescriptor(mCurrentVideoUri, "rw");
        } catch (Exception ex) {
            Log.e(TAG, "Could not create video file descriptor", ex);
        }
        Log.d(TAG, "createVideoFileDescriptor() X");
    }

    /**
     * Returns -1 when the intent has no EXTRA_VIDEO_QUALITY, QUALITY_HIGH for a positive value,
     * and QUALITY_LOW for 0 or a negative value.
     */
    private int parseIntentExtraQuality(Intent intent) {
        int quality = CamcorderProfile.QUALITY_LOW;
        int extraVideoQuality = -1;
        if (intent != null && intent.hasExtra(MediaStore.EXTRA_VIDEO_QUALITY)) {
            extraVideoQuality = intent.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            if (extraVideoQuality > 0) {
                quality = CamcorderProfile.QUALITY_HIGH;
            } else {
                quality = CamcorderProfile.QUALITY_LOW;
            }
        } else {
            quality = extraVideoQuality;
        }
        return quality;
    }

    /**
     * Converts the intent's duration limit from seconds to milliseconds, for example 15 to 15,000.
     * A missing or negative value gives -1, meaning no limit, and 0 stays 0.
     */
    private int parseIntentMaxDuration(Intent intent) {
        int duration = -1;
        if (intent != null && intent.hasExtra(MediaStore.EXTRA_DURATION_LIMIT)) {
            int seconds = intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, -1);
            if (seconds >= 0) {
                duration = seconds * 1000;
            }
        }
        return duration;
    }

    protected String getVideoSizeType() {
        return mSettingsManager.getString("pref_video_size_key");
    }

    /**
     * -1 keeps the profile's sampling rate; subclasses can return a real rate.
     */
    protected int getAudioSamplingRate() {
        return -1;
    }

    /**
     * Equal to the frame rate, so recordings play back at normal speed; 30 is used when there is
     * no profile.
     */
    protected double getCaptureRate() {
        return mVideoProfile != null ? mVideoProfile.videoFrameRate : 30.0;
    }

    /**
     * 60 fps only for the two 60 fps sizes; every other size, 4K included, records at 30.
     */
    protected int getVideoFrameRate() {
        String videoSize = getVideoSizeType();
        if ("video_size_1080p_60".equals(videoSize) || "video_size_720p_60".equals(videoSize)) {
            return 60;
        }
        return 30;
    }

    /**
     * Get video quality from video size type.
     *
     * @param videoSize Video size type.
     * @return Video quality for MediaRecorder.
     */
    public int getVideoQuality(String videoSize) {
        // Unknown size types fall to the 1080p profile. A null size throws NullPointerException
        // from the string switch.
        int quality;
        switch (videoSize) {
            case "video_size_480p_30":
                quality = CamcorderProfile.QUALITY_480P;
                break;
            case "video_size_720p_30":
            case "video_size_720p_60":
                quality = CamcorderProfile.QUALITY_720P;
                break;
            case "video_size_1080p_30":
            case "video_size_1080p_60":
            case "video_size_4k_30":
            default:
                quality = CamcorderProfile.QUALITY_1080P;
        }
        return quality;
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        Log.e(TAG, "onError, what: " + what + ", extra: " + extra);
        Toast.makeText(mAppController.getActivity(), R.string.video_recording_failed, Toast.LENGTH_LONG).show();
        if (isVideoRecordStarted()) {
            stopVideoRecording();
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        Log.d(TAG, "onInfo, what: " + what + ", extra: " + extra);
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            if (isVideoRecordStarted()) {
                stopVideoRecording();
            }
        } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            if (isVideoRecordStarted()) {
                stopVideoRecording();
            }
            Toast.makeText(mAppController.getActivity(), R.string.video_reach_size_limit, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void unInitModule() {
        super.unInitModule();
        // Pending starts and stops are dropped before the looper quits, so none runs after the
        // module is torn down; quitSafely still finishes messages that are already due.
        mRecordHandler.removeMessages(MSG_RECORDER_THREAD_START);
        mRecordHandler.removeMessages(MSG_RECORDER_THREAD_STOP);
        mRecordHandler.getLooper().quitSafely();
        CameraUtil.setAudioParameters("IS_JM=off");
    }
}
