/*
 * Runs a panorama capture mode on top of the base camera module and also serves as the listener of
 * the MorphoPanoramaEngine. While idle, live preview frames are scaled into a thumbnail for the
 * panorama view. Once capture has started, the frames are handed to the engine instead. A State
 * field moves STOPPED to STARTING on the shutter, to STARTED when the engine reports its start,
 * and through STOPPING back to STOPPED on shutter, back press, pause, engine end or failure. UI
 * changes go as messages to a main-looper handler, and the finished JPEG is tagged with EXIF from
 * the last preview result and queued with MediaSaver.
 */
package eco.shift.camera.module.panorama;

import android.graphics.Bitmap;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galvetec.core.params.MorphoAlgoParamDecision;
import com.galvetec.core.params.MorphoPanoramaParam;

import eco.shift.camera.R;
import eco.shift.camera.app.AppController;
import eco.shift.camera.app.MediaSaver;
import eco.shift.camera.app.SHCameraApp;
import eco.shift.camera.debug.DebugPropertyHelper;
import eco.shift.camera.debug.Log;
import eco.shift.camera.device.RatioValue;
import eco.shift.camera.module.SHBaseModule;
import eco.shift.camera.ui.ShutterButton;
import eco.shift.camera.util.CameraUtil;
import eco.shift.camera.util.DimensUtil;
import eco.shift.camera.util.ExifUtil;
import eco.shift.camera.util.SoundPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public class PanoramaModule extends SHBaseModule
        implements MorphoPanoramaEngine.PanoramaProcessListener {

    public static final String TAG = "PanoramaModule";
    private static final int MSG_PANORAMA_INIT = 1;
    private static final int MSG_PANORAMA_START = 2;
    private static final int MSG_PANORAMA_FINISH = 3;
    private static final int MSG_PANORAMA_START_ANIM = 4;
    private static final int MSG_PANORAMA_END_ANIM = 5;
    private static final int MSG_PANORAMA_ERROR_TIP_SHOW = 6;
    private static final int MSG_PANORAMA_ERROR_TIP_HIDE = 7;
    /**
     * Applies every UI change of the capture cycle on the main looper; callers send message codes
     * instead of touching views, so the order of sends fixes the order of UI updates.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PANORAMA_INIT:
                    // The view can be null because it is created in initView and cleared in
                    // destroy.
                    if (mRearPanoramaView != null) {
                        mRearPanoramaView.setVisibility(View.VISIBLE);
                        mRearPanoramaView.reset();
                        // The input size is the fixed 2560x1440 preview size, so the view gets the
                        // same dimensions that getInputSize reports to the engine.
                        mRearPanoramaView.setInputSize(getInputSize());
                    }
                    break;
                case MSG_PANORAMA_START:
                    mAppController.setShutterBottomState(ShutterButton.STATE_RECORDING);
                    mAppController.setCameraSettingVisibility(View.INVISIBLE);
                    mAppController.setThumbnailVisibility(View.GONE);
                    mAppController.setZoomBarVisibility(View.GONE);
                    if (mRearPanoramaView != null) {
                        mRearPanoramaView.start();
                    }
                    mAppController.enableKeepScreenOn(true);
                    break;
                case MSG_PANORAMA_FINISH:
                    // FINISH undoes each change START made to the shutter, settings, thumbnail,
                    // zoom bar and keep-screen-on.
                    mAppController.setShutterBottomState(ShutterButton.STATE_PHOTO);
                    mAppController.setCameraSettingVisibility(View.VISIBLE);
                    mAppController.setThumbnailVisibility(View.VISIBLE);
                    mAppController.setZoomBarVisibility(View.VISIBLE);
                    if (mRearPanoramaView != null) {
                        mRearPanoramaView.reset();
                    }

                    // The engine-drawn preview bitmap is recycled after the view reset;
                    // getPreviewThumbSize allocates a new one on its next call because it checks
                    // for null.
                    releaseBitmap(mPreviewBitmap);
                    mPreviewBitmap = null;

                    mAppController.enableKeepScreenOn(false);
                    break;
                case MSG_PANORAMA_START_ANIM:
                    mAppController.startShutterAnim(ShutterButton.ANIM_TYPE_SPIN, 15L, true);
                    break;
                case MSG_PANORAMA_END_ANIM:
                    mAppController.stopShutterAnim();
                    break;
                case MSG_PANORAMA_ERROR_TIP_SHOW:
                    if (mRearPanoramaView != null) {
                        // Removing a pending hide before scheduling a new one restarts the 3000 ms
                        // timer, so a second error shown 2 s after the first stays up a full 3 s
                        // from the latest show.
                        mMainHandler.removeMessages(MSG_PANORAMA_ERROR_TIP_HIDE);
                        mMainHandler
                                .sendEmptyMessageDelayed(MSG_PANORAMA_ERROR_TIP_HIDE, 3000L);
                        mRearPanoramaView.showErrorMsg();
                    }
                    break;
                case MSG_PANORAMA_ERROR_TIP_HIDE:
                    if (mRearPanoramaView != null) {
                        mRearPanoramaView.hideErrorMsg();
                    }
                    break;
            }
        }
    };
    private ViewGroup mAppRootView = null;
    private MorphoPanoramaEngine mMorphoPanoramaEngine = null;
    /**
     * Starting at STOPPED makes the first shutter click go to startPanoramaCapture.
     */
    private State mState = State.STOPPED;
    /**
     * Filled by the engine in onPanoProcessStateUpdate during capture, whereas mPreviewFrameBitmap
     * holds the idle thumbnail built from live frames.
     */
    private Bitmap mPreviewBitmap = null;
    private RearPanoramaView mRearPanoramaView = null;
    private byte[] mPreviewFrame = null;
    private Bitmap mPreviewFrameBitmap = null;
    /**
     * Replaced on every completed preview capture; onPanoCaptureDone reads whichever result is
     * newest when the JPEG arrives and uses it for the EXIF tags.
     */
    private AtomicReference<TotalCaptureResult> mLastTotalCaptureResult = new AtomicReference<>();


    public PanoramaModule(AppController appController) {
        super(appController);
    }

    @Override
    public String getCameraMode() {
        return "panorama";
    }

    @Override
    public List<String> getSupportSettingKeys() {
        List<String> supportSettingKeys = new ArrayList<>();
        // The settings key is offered only when the activity was not started by a capture intent;
        // otherwise the list is empty.
        if (!mAppController.getIntentHelper().isCaptureIntent()) {
            supportSettingKeys.add("pref_camera_setting_key");
        }
        return supportSettingKeys;
    }

    @Override
    public void initModule() {
        super.initModule();

        mAppController.setShutterBottomState(ShutterButton.STATE_PHOTO);
        mAppRootView = mAppController.getAppRootView();
        initView();
    }

    private void initView() {
        // Inflation happens once, and later initModule calls reuse the same view until destroy
        // nulls it.
        if (mRearPanoramaView == null) {
            LayoutInflater inflater = LayoutInflater.from(mAppController.getActivity());
            mRearPanoramaView =
                    (RearPanoramaView) inflater.inflate(R.layout.camera_module_panorama, null);
            mRearPanoramaView.setVisibility(View.GONE);
            mAppRootView.removeView(mRearPanoramaView);
            final View overlayView = mAppRootView.findViewById(R.id.preview_overlay);
            int overlayViewIndex = mAppRootView.indexOfChild(overlayView);
            // Inserts the view just above the preview overlay: with the overlay at index 2 of 5
            // children it goes to index 3, and when the overlay is the last child it is appended.
            if (overlayViewIndex < mAppRootView.getChildCount() - 1) {
                mAppRootView.addView(mRearPanoramaView, overlayViewIndex + 1);
            } else {
                mAppRootView.addView(mRearPanoramaView);
            }
        }
    }

    @Override
    protected RatioValue getRatioType() {
        return RatioValue.RATIO_16_9;
    }

    @Override
    public Size getPreviewImageSize() {
        // A fixed 16:9 size that matches getRatioType.
        return new Size(2560, 1440);
    }

    @Override
    public boolean checkFeatureSupport(String featureKey) {
        switch (featureKey) {
            case "func_camera_zoom":
            case "func_camera_zoom_wide":
                // Zoom is allowed only on a non-front camera; with no camera or a front one the
                // case breaks out and returns false.
                if (mOneCamera != null && !mOneCamera.isFrontCamera()) {
                    return true;
                }
                break;
            case "func_touch_focus":
            case "func_face_detection":
                return false;
            case "type_preview_image":
                // Turning on the preview image stream is what delivers frames to
                // onPreviewImageAvailable.
                return true;
            default:
                return super.checkFeatureSupport(featureKey);
        }
        return false;
    }

    @Override
    public void beforeStartPreview() {
        super.beforeStartPreview();

        // The engine is created lazily and reused across preview restarts until unInitModule
        // destroys it.
        if (mMorphoPanoramaEngine == null) {
            mMorphoPanoramaEngine =
                    new MorphoPanoramaEngine(mAppController.getActivity(), this);
        }
        if (mRearPanoramaView != null) {
            // Only camera id "0" is flagged as the back camera.
            mRearPanoramaView.setBackCamera("0".equals(mOneCamera.getCameraId()));
        }

        // Drops the old thumbnail reference so that the next preview frame produces a fresh one.
        mPreviewFrameBitmap = null;
    }

    @Override
    public void onPreviewStarted() {
        // View initialisation waits until the preview is actually running and is done on the
        // handler.
        mMainHandler.sendEmptyMessage(MSG_PANORAMA_INIT);
    }

    @Override
    public void unInitModule() {
        super.unInitModule();

        if (mMorphoPanoramaEngine != null) {
            // Capture is stopped while the engine still exists, so stop() is never called on a
            // destroyed engine.
            stopPanoramaCapture();

            mMorphoPanoramaEngine.destroy();
            mMorphoPanoramaEngine = null;
        }
        if (mRearPanoramaView != null) {
            mRearPanoramaView.setVisibility(View.GONE);
        }

        releaseBitmap(mPreviewFrameBitmap);
        mPreviewFrameBitmap = null;
    }

    @Override
    public void pause() {
        super.pause();

        // Pausing reuses the back-press path: an active capture is stopped, and when idle nothing
        // happens.
        onBackPressed();

        if (mRearPanoramaView != null) {
            mRearPanoramaView.setVisibility(View.GONE);
        }
    }

    @Override
    public void destroy() {
        super.destroy();

        if (mRearPanoramaView != null) {
            mRearPanoramaView.destroy();
            // The view is removed and nulled, so the next initModule inflates a new one.
            mAppRootView.removeView(mRearPanoramaView);
            mRearPanoramaView = null;
        }
    }


    // 设置当前引擎状态
    // @param state 引擎状态
    private void setState(State state) {
        // Only real transitions are logged, but the state is pushed to the view even when it is
        // unchanged.
        if (mState != state) {
            Log.d(TAG, "setState, mState: " + mState + " -> " + state);
        }
        mState = state;
        if (mRearPanoramaView != null) {
            mRearPanoramaView.setState(state);
        }
    }

    @Override
    public void onPreviewCaptureCompleted(TotalCaptureResult totalCaptureResult) {
        // The result is stored before delegating, so EXIF building can read it later.
        mLastTotalCaptureResult.set(totalCaptureResult);
        super.onPreviewCaptureCompleted(totalCaptureResult);
    }

    @Override
    public boolean onShutterButtonClick() {
        // STARTED and STARTING count as running; in any other state the click calls
        // startPanoramaCapture, which ignores every state except STOPPED.
        if (mState == State.STARTED
                || mState == State.STARTING) {
            // The handler receives START_ANIM, then the FINISH and END_ANIM sent by
            // stopPanoramaCapture, in that order.
            mMainHandler.sendEmptyMessage(MSG_PANORAMA_START_ANIM);
            stopPanoramaCapture();
        } else {
            startPanoramaCapture();
        }

        return super.onShutterButtonClick();
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // Taps during any capture state go to the base module, and only idle taps reach the
        // panorama view.
        if (mState != State.STOPPED) {
            Log.e(TAG, "onSingleTapUp, mState: " + mState);
            return super.onSingleTapUp(event);
        } else {
            if (mRearPanoramaView != null) {
                return mRearPanoramaView.onSingleTapUp(event);
            }
            return super.onSingleTapUp(event);
        }
    }

    private void startPanoramaCapture() {
        // The precondition is STOPPED; in any other state the call does nothing.
        if (mState == State.STOPPED) {
            setState(State.STARTING);

            // If the engine or the view is null, the engine is not started, yet the state still
            // becomes STARTING and the camera locks and UI start still happen.
            if (mMorphoPanoramaEngine != null) {
                if (mRearPanoramaView != null) {
                    // 根据设置的移动方向选择引擎方向
                    int direction = mRearPanoramaView.getDirection() != 0 ? 3 : 4;
                    // 获取参数
                    MorphoPanoramaParam.ParamItem paramItem =
                            MorphoAlgoParamDecision.instance()
                                    .getPanoramaParam(mOneCamera.getCameraId());
                    Log.d(TAG, "startPanoramaCapture, param: " + CameraUtil.toJson(paramItem));
                    mMorphoPanoramaEngine.start(direction, paramItem);
                    // With the debug property set, input frames are dumped under the external
                    // files dir at panorama/<millis>.
                    if (DebugPropertyHelper.isDumpPanoramaInput()) {
                        long timeMillis = System.currentTimeMillis();
                        String path = Objects.requireNonNull(SHCameraApp.getAppContext()
                                .getExternalFilesDir(""))
                                .getAbsolutePath()
                                + File.separator
                                + getCameraMode()
                                + File.separator
                                + timeMillis;
                        mMorphoPanoramaEngine
                                .enableSaveInputImages(path, timeMillis, false);
                    }
                }
            }

            // AF, AE and AWB are locked and the repeating preview is reissued, so focus, exposure
            // and white balance stay fixed for the sweep.
            if (mOneCamera != null) {
                mOneCamera.setAfLock();
                mOneCamera.setAeLock(true);
                mOneCamera.setAwbLock(true);
                mOneCamera.repeatingPreview();
            }

            // Removing any pending START first keeps at most one queued.
            mMainHandler.removeMessages(MSG_PANORAMA_START);
            mMainHandler.sendEmptyMessage(MSG_PANORAMA_START);

            mAppController.playSound(SoundPlayer.SOUND_RECORD_START);
        }
    }

    private boolean stopPanoramaCapture() {
        // Returns true only when it actually stopped a STARTED or STARTING capture. Because
        // STOPPED is set before it returns, later calls from onPanoCaptureEnd or
        // onPanoCaptureFailed return false and do nothing.
        Log.d(TAG, "stopPanoramaCapture,mState: " + mState);
        if (mState == State.STARTED
                || mState == State.STARTING) {
            setState(State.STOPPING);
            mMainHandler.removeMessages(MSG_PANORAMA_FINISH);
            mMainHandler.sendEmptyMessage(MSG_PANORAMA_FINISH);

            mAppController.playSound(SoundPlayer.SOUND_RECORD_STOP);

            if (mMorphoPanoramaEngine != null) {
                mMorphoPanoramaEngine.stop();
            }

            mMainHandler.sendEmptyMessage(MSG_PANORAMA_END_ANIM);

            setState(State.STOPPED);

            // 设置对焦状态和曝光状态
            if (mOneCamera != null) {
                // Restores the default focus mode and releases the AWB and AE locks taken in
                // startPanoramaCapture, then reissues the repeating preview.
                mOneCamera.setFocusMode(getDefaultFocusMode(), true);
                mOneCamera.setAwbLock(false);
                mOneCamera.setAeLock(false);
                mOneCamera.repeatingPreview();
            }

            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // The back key is consumed only while a capture is running.
        if (stopPanoramaCapture()) {
            mMainHandler.sendEmptyMessage(MSG_PANORAMA_START_ANIM);
            return true;
        }
        return false;
    }

    @Override
    public boolean onPreviewImageAvailable(Image image) {
        try {
            // While STARTED, each frame goes to the engine and the method returns true without
            // closing the frame here; when paused and not started it returns false.
            if (mState == State.STARTED
                    && mMorphoPanoramaEngine != null) {
                mMorphoPanoramaEngine.attachImage(image);
                return true;
            }

            if (!mPaused) {
                int srcWidth = image.getWidth();
                int srcHeight = image.getHeight();

                int dstWidth;
                if ("0".equals(mOneCamera.getCameraId())) {
                    dstWidth = mAppController.getActivity().getResources()
                            .getDimensionPixelSize(R.dimen.panorama_preview_height_back);
                } else {
                    dstWidth = mAppController.getActivity().getResources()
                            .getDimensionPixelSize(R.dimen.panorama_preview_height_wide);
                }
                // Keeps the aspect ratio: a 2560x1440 frame with a dimension of 720 gives
                // 1440*720/2560 = 405. The values are passed height first, then width.
                int dstHeight = (int) (srcHeight * dstWidth / (float) srcWidth);
                mPreviewFrameBitmap =
                        CameraUtil.getBitmapFromYuvReader(image, dstHeight, dstWidth);
                // The frame is closed right after conversion, before the post.
                image.close();
                // The lambda reads the field when it runs, so it shows the newest thumbnail at
                // that moment.
                mMainHandler.post(() -> {
                    if (mRearPanoramaView != null) {
                        // 设置预览图给mRearPanoramaView
                        mRearPanoramaView.setPreviewImage(mPreviewFrameBitmap, null, -1);
                    }
                });
                return true;
            }
        } catch (Exception e) {
            // Any exception is logged and the method falls through to return false.
            Log.d(TAG, "onPreviewImageAvailable, e: ", e);
        }
        return false;
    }

    private void releaseBitmap(Bitmap bitmap) {
        // Skips null and bitmaps that are already recycled, so FINISH can run repeatedly.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    public Size getInputSize() {
        return getPreviewImageSize();
    }

    @Override
    public int getCameraOrientation() {
        // Without a camera the orientation queries fall back to 0, the view angle to an empty
        // array and the pixel array size to null.
        if (mOneCamera != null) {
            return mOneCamera.getCharacteristics().getSensorOrientation();
        } else {
            return 0;
        }
    }

    @Override
    public int getOutputOrientation() {
        if (mOneCamera != null) {
            return mOneCamera.getCharacteristics().getJpegOrientation(mOrientation);
        } else {
            return 0;
        }
    }

    @Override
    public float[] getCameraViewAngle() {
        if (mOneCamera != null) {
            return new float[]{mOneCamera.getCharacteristics().getHorizontalViewAngle(),
                    mOneCamera.getCharacteristics().getVerticalViewAngle()};
        } else {
            return new float[0];
        }
    }

    @Override
    public Size getPixelArraySize() {
        if (mOneCamera != null) {
            return mOneCamera.getCharacteristics().getPixelArraySize();
        } else {
            return null;
        }
    }

    @Override
    public Size getPreviewThumbSize(int width, int height) {
        int screenWidth = DimensUtil.getScreenWidth();
        Size inputSize = getInputSize();
        float scaleXY = (float) width / screenWidth;
        // 转换到当前屏幕上预览的高度
        int ratioHeight = (int) (inputSize.getWidth() / scaleXY);

        // 力求最终的宽高对齐
        int finalWidth = screenWidth & ~0x1;
        int finalHeight = ratioHeight & ~0x1;

        Log.d(TAG, "getPreviewThumbSize, outputWidth = " + width
                + ", outputHeight = " + height
                + ", viewWidth = " + finalWidth
                + ", viewHeight = " + finalHeight
                + ", scale = " + scaleXY);

        if (mRearPanoramaView != null) {
            mRearPanoramaView.setOutputSize(width, height);
            mRearPanoramaView.setPreviewImageSize(finalWidth, finalHeight);
        }

        // Allocated once per capture; FINISH recycles it and resets the field to null.
        if (mPreviewBitmap == null) {
            mPreviewBitmap =
                    Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
        }
        return new Size(finalWidth, finalHeight);
    }

    @Override
    public void onPanoCaptureStart() {
        // STARTED is reached only through this engine callback; until then the shutter still
        // treats STARTING as running.
        setState(State.STARTED);
    }

    @Override
    public void onPanoProcessStateUpdate(final float[] center, final int status) {
        // 更新预览的bitmap
        if (mMorphoPanoramaEngine != null
                && mMorphoPanoramaEngine.updatePreviewImage(mPreviewBitmap)) {
            mMainHandler.post(() -> {
                if (mRearPanoramaView != null) {
                    mRearPanoramaView.setPreviewImage(mPreviewBitmap, center, status);
                }
            });
        }
    }

    @Override
    public void onPanoCaptureEnd(int resultCode) {
        // A too fast sweep also shows the error tip, and every end stops the capture.
        if (resultCode == PositionDetector.RESULT_TOO_FAST) {
            mMainHandler.sendEmptyMessage(MSG_PANORAMA_ERROR_TIP_SHOW);
        }
        mMainHandler.sendEmptyMessage(MSG_PANORAMA_START_ANIM);
        // stopPanoramaCapture returns false here if the shutter already stopped the capture.
        stopPanoramaCapture();
    }

    @Override
    public void onPanoCaptureDone(byte[] jpeg, int width, int height) {
        // The jpeg parameter holds the image bytes from the engine.
        Log.d(TAG, "onCaptureDone jpeg = " + jpeg + ", width = " + width + ", height = " + height);

        // Create and add location to the EXIF data.
        Location location = mAppController.getLocationManager().getCurrentLocation();
        // EXIF orientation is 0 and is paired with MediaInfo orientation 0 below; the capture
        // result is the newest preview result, not one tied to the JPEG.
        byte[] data =
                ExifUtil.addExifTags(jpeg, width, height,
                        0,
                        mLastTotalCaptureResult.get(),
                        location, null);

        // 保存图片
        MediaSaver.MediaInfo photoInfo = new MediaSaver.MediaInfo();
        photoInfo.resolver = SHCameraApp.getAppContext().getContentResolver();
        // No capture result is attached; the title is built from dateTaken, and mUpdateThumbnail
        // asks for a thumbnail refresh after saving.
        photoInfo.captureResult = null;
        photoInfo.data = data;
        photoInfo.dateTaken = System.currentTimeMillis();
        photoInfo.title = CameraUtil.instance().createJpegName(photoInfo.dateTaken);
        photoInfo.width = width;
        photoInfo.height = height;
        photoInfo.orientation = 0;
        photoInfo.location = location;
        photoInfo.listener = mAppController.getMediaSavedListener();
        photoInfo.mUpdateThumbnail = true;
        MediaSaver.instance().addImage(photoInfo);

        // The spin animation ends once the save has been queued.
        mMainHandler.sendEmptyMessage(MSG_PANORAMA_END_ANIM);
    }

    @Override
    public void onPanoCaptureFailed() {
        Log.d(TAG, "onCaptureFailed");
        // Stopping is a no-op if the state already left STARTED or STARTING, yet END_ANIM is still
        // sent.
        stopPanoramaCapture();
        mMainHandler.sendEmptyMessage(MSG_PANORAMA_END_ANIM);
    }

    @Override
    public int getOperationMode() {
        return 32777;
    }

    @Override
    public int getTuningOperationMode() {
        return 8;
    }

    /**
     * STOPPING exists only inside stopPanoramaCapture, between setting it and setting STOPPED.
     */
    public enum State {
        STARTING,
        STARTED,
        STOPPING,
        STOPPED
    }
}
