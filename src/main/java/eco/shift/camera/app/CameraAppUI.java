/*
 * Builds and drives the camera screen's on-screen controls and preview, as a go-between for the
 * controller and the views under the activity's root layout. The constructor only finds the root
 * view, and prepareModuleUI must run before anything touches the shutter button, bottom bar,
 * setting menu, mode switcher or overlays. updatePreviewMode picks and replaces the GL preview,
 * setPreviewSize lays it out, and resume, pause, releaseSurfaceTexture and destroy follow the
 * activity lifecycle. Callbacks from the mode switcher, mode manager and setting menu come back
 * into this object, which shows, hides or recolours the other views in response. Recording time,
 * burst count and review views are built lazily and added to the root on first use.
 */
package eco.shift.camera.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.params.Face;
import android.net.Uri;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.ColorUtils;

import eco.shift.camera.R;
import eco.shift.camera.Thumbnail;
import eco.shift.camera.debug.Log;
import eco.shift.camera.settings.SettingsManager;
import eco.shift.camera.ui.BottomBar;
import eco.shift.camera.ui.CameraScreenHint;
import eco.shift.camera.ui.CaptureAnimationOverlay;
import eco.shift.camera.ui.CountDownView;
import eco.shift.camera.ui.FaceView;
import eco.shift.camera.ui.GridLines;
import eco.shift.camera.ui.MainActivityLayout;
import eco.shift.camera.ui.ModeManager;
import eco.shift.camera.ui.ModeManagerView;
import eco.shift.camera.ui.ModeSwitch;
import eco.shift.camera.ui.ModeSwitcher;
import eco.shift.camera.ui.PreviewOverlay;
import eco.shift.camera.ui.RotateImageView;
import eco.shift.camera.ui.ShutterButton;
import eco.shift.camera.ui.preview.BlurView;
import eco.shift.camera.ui.preview.NormalGLPreview;
import eco.shift.camera.ui.preview.Preview;
import eco.shift.camera.ui.preview.PreviewAreaHelper;
import eco.shift.camera.ui.preview.PreviewCaptureRequest;
import eco.shift.camera.ui.preview.bokeh.BokehGLPreview;
import eco.shift.camera.ui.pro.ArcSeekBar;
import eco.shift.camera.ui.pro.ManualPanelBackground;
import eco.shift.camera.ui.settings.CameraSettingMenu;
import eco.shift.camera.ui.settings.CameraSettingMenuItem;
import eco.shift.camera.util.Callback;
import eco.shift.camera.util.DimensUtil;

import java.util.List;
import java.util.Locale;

/**
 * Acts as the listener for mode switching, the mode manager and the setting menu. Most methods do
 * nothing when their view is still null, so they are safe to call before prepareModuleUI; the
 * shutter methods have no such check.
 */
public class CameraAppUI implements ModeSwitch.OnModeSwitchListener, ModeSwitch.OnOpenModeManagerListener,
        ModeManager.OnEditModeManagerListener, CameraSettingMenu.SettingMenuListener, VisibilityListener {

    private static final String TAG = "CameraAppUI";
    private FaceView mFaceView = null;
    private final Activity mActivity;
    private final AppController mController;
    private final SettingsManager mSettingsManager;
    private final MainActivityLayout mAppRootView;
    private CameraSettingMenu mCameraSettingMenu;
    private ModeSwitcher mModeSwitcher;
    private BottomBar mBottomBar;
    private PreviewOverlay mPreviewOverlay;
    private ShutterButton mShutterButton;
    private CaptureAnimationOverlay mCaptureOverlay;
    private ModeManagerView mModeManagerView;
    private CountDownView mCountDownView;
    private TextView mVideoRecordingTime = null;
    private Drawable mRecordingIndicator = null;
    private Drawable mRecordingPausedIndicator = null;
    private GridLines mGridLines;
    private AppCompatTextView mBurstShotTextView = null;
    private ScreenFlashView mScreenFlashView = null;
    private CameraScreenHint mCameraScreenHint = null;
    /**
     * Current preview: a bokeh or normal GL preview, chosen by updatePreviewMode. Null until the
     * first mode is set and again after destroy.
     */
    private Preview mPreview;
    private NormalGLPreview mNormalGLPreview;
    private BokehGLPreview mBokehGLPreview;
    private BlurView mBlurView;
    /**
     * Review overlay for capture intents. Inflated on demand by initIntentReviewView and removed
     * from the root in destroy.
     */
    private FrameLayout mReviewImageLayout = null;
    private RotateImageView mCameraRetakeButton = null;
    private RotateImageView mCameraDoneButton = null;
    private RotateImageView mBtnPlay = null;
    private ImageView mIntentReviewImageview = null;
    /**
     * handle all animations
     */
    private final AnimationManager mAnimationManager;
    /**
     * Mode the current preview was built for. updatePreviewMode uses it to skip rebuilding, and
     * releasePreviewGL uses it to tell whether a bokeh preview is active.
     */
    private String mLastModeName;

    /**
     * Resolves only the root layout here; the child views are looked up later in prepareModuleUI,
     * after the activity's content has been set.
     */
    public CameraAppUI(Activity activity, AppController controller, SettingsManager settings) {
        mActivity = activity;
        mController = controller;
        mSettingsManager = settings;
        mAppRootView = activity.findViewById(R.id.camera_app_root);
        mAnimationManager = new AnimationManager();
    }

    /**
     * Keeps the existing preview when the mode name is unchanged, so switching between two
     * non-bokeh modes still rebuilds it once, but a repeated call does nothing. modeName must be
     * non-null or equals throws.
     */
    public void updatePreviewMode(String modeName) {
        Log.d(TAG, "updatePreviewMode E, modeName = " + modeName
                + ", mLastModeName = " + mLastModeName);
        if (modeName.equals(mLastModeName)) {
            return;
        }
        // The old preview is released before the field is replaced, so two GL previews never hold
        // resources at the same time.
        if (mPreview != null) {
            mPreview.release();
            mPreview = null;
        }

        mLastModeName = modeName;
        // Only the exact name "bokeh" gets the bokeh preview; every other mode name gets a normal
        // GL preview.
        if ("bokeh".equals(mLastModeName)) {
            mPreview = new BokehGLPreview(mActivity, mController);
        } else {
            mPreview = new NormalGLPreview(mActivity);
        }
    }

    /**
     * Releases GL resources only while a bokeh preview is current; a normal preview is left as is.
     */
    public void releasePreviewGL() {
        if (mPreview != null && "bokeh".equals(mLastModeName)) {
            mPreview.releasePreviewGL();
        }
    }

    public void prepareModuleUI() {
        mBottomBar = new BottomBar(mActivity, mController);
        mCameraSettingMenu = new CameraSettingMenu(mAppRootView, mSettingsManager, this);
        mShutterButton = mActivity.findViewById(R.id.shutter_button_view);
        mGridLines = mActivity.findViewById(R.id.grid_lines);
        mPreviewOverlay = mActivity.findViewById(R.id.preview_overlay);
        // Touches on the preview overlay go to the setting menu first and then to the controller;
        // see MyTouchListener.
        mPreviewOverlay.setOnTouchListener(new MyTouchListener());
        mCaptureOverlay = mActivity.findViewById(R.id.capture_overlay);
        mModeSwitcher = mActivity.findViewById(R.id.mode_switch_view);
        // The switcher must be initialised before initDefaultMode, which reads the stored mode and
        // selects it on the switcher.
        mModeSwitcher.init(mSettingsManager, mController.getSoundPlayer());
        initDefaultMode();
        // Listeners are registered after initDefaultMode, so selecting the stored mode there
        // cannot call back into this object synchronously.
        mModeSwitcher.setOnOpenMoreManagementListener(this);
        mModeSwitcher.setOnModeSwitchListener(this);
        mModeManagerView = mActivity.findViewById(R.id.mode_manager_layout);
        mModeManagerView.init(mSettingsManager);
        mModeManagerView.setOnEditModeManagerListener(this);
        mModeManagerView.setModeSwitcher(mModeSwitcher);
        mFaceView = mActivity.findViewById(R.id.face_view);
        mCountDownView = mActivity.findViewById(R.id.count_down_view);
        mCountDownView.setCountDownStatusListener(mController);
        mCameraScreenHint = new CameraScreenHint(mActivity, mAppRootView);
        mScreenFlashView = mActivity.findViewById(R.id.screen_flash_view);
        mBlurView = mActivity.findViewById(R.id.preview_blur);
    }

    public ViewGroup getAppRootView() {
        return mAppRootView;
    }

    /**
     * Passes the size to the preview at once but posts the overlay layout to the UI thread. The
     * resulting preview rect is then pushed to the preview, blur view and screen flash view.
     * Nothing happens if no preview exists yet.
     */
    public void setPreviewSize(Size previewSize) {
        if (mPreview != null) {
            mPreview.setPreviewSize(previewSize);
            mPreviewOverlay.post(() -> {
                PreviewAreaHelper.instance().layoutPreviewOverlay(mPreviewOverlay, previewSize,
                        (rect) -> {
                            // The preview is checked again inside the callback because it may have
                            // been released or replaced between the post and the layout.
                            if (mPreview != null) {
                                mPreview.setPreviewArea(rect);
                            }

                            if (mBlurView != null) {
                                mBlurView.setPreviewRect(rect);
                            }

                            if (mScreenFlashView != null) {
                                mScreenFlashView.setPreviewSize(rect);
                                mScreenFlashView.setPreviewRect(rect);
                            }
                        });
            });
        }
    }

    /**
     * Asks the preview for a blur-type frame capture. When the bitmap arrives, showing it is
     * posted to the blur view's thread, and the callback runs right away with null. So the
     * callback can fire before the blur is actually on screen.
     */
    public void showBlurImage(Callback callback) {
        if (mPreview != null) {
            PreviewCaptureRequest request = new PreviewCaptureRequest(
                    PreviewCaptureRequest.TYPE_PREVIEW_BLUR,
                    4,
                    bitmap -> {
                        // Posted because the capture callback is not assumed to run on the UI
                        // thread.
                        mBlurView.post(() -> mBlurView.showBlur(bitmap));

                        if (callback != null) {
                            callback.onCallback(null);
                        }
                    });
            mPreview.capturePreview(request);
        }
    }

    public void obtainPreviewBitmap(PreviewCaptureRequest request) {
        if (mPreview != null) {
            mPreview.capturePreview(request);
        }
    }

    /**
     * Assumes a preview exists; unlike the other preview methods it has no null check.
     */
    public void changePreviewUI() {
        mPreview.changePreviewSurface();
    }

    /**
     * Posted so it can be called from any thread, and so it runs after any showBlur already queued
     * by showBlurImage.
     */
    public void hideBlurImage() {
        mBlurView.post(() -> {
            Log.d(TAG, "hide blur image");
            mBlurView.hideBlur();
        });
    }

    public void setFirstCaptureTimestamp(long timestamp) {
        if (mPreview != null) {
            mPreview.setFirstAvailableTimestamp(timestamp);
        }
    }

    /**
     * Collapses any open sub-setting before enabling or disabling the menu, so no expanded panel
     * is left in a state the user cannot use. The mode switcher follows isEnable but is always
     * given alpha false, whatever alpha is passed here.
     */
    public void enableAllViews(boolean isEnable, boolean alpha) {
        if (mCameraSettingMenu != null) {
            mCameraSettingMenu.collapseSubSetting();
            mCameraSettingMenu.enableCameraSetting(isEnable, alpha);
        }
        if (mBottomBar != null) {
            mBottomBar.enableAllViews(isEnable, alpha);
        }
        setSwitcherEnabled(isEnable, false);
    }

    public void enableCameraSetting(String settingKey, boolean isEnable, boolean alpha) {
        if (mCameraSettingMenu != null) {
            mCameraSettingMenu.enableCameraSetting(settingKey, isEnable, alpha);
        }
    }

    public void setCameraSwitchButtonVisibility(int visibility) {
        if (mBottomBar != null) {
            mBottomBar.setCameraSwitchButtonVisibility(visibility);
        }
    }

    /**
     * Returns early when the switcher is missing, or when the intent is both a shortcut and a
     * capture intent. Because && binds tighter than ||, that pair is tested as one condition.
     */
    private void initDefaultMode() {
        if (mModeSwitcher == null || mController.getIntentHelper().isShortcutIntent()
                && mController.getIntentHelper().isCaptureIntent()) {
            return;
        }

        // Reads the mode stored by onModeSwitchEnd under the same key.
        String cameraDefaultMode = mSettingsManager.getString("pref_camera_mode_key");
        mModeSwitcher.setCurrentModeWithModeIndex(cameraDefaultMode, false);
    }

    public void setSwitcherEnabled(boolean isEnable, boolean alpha) {
        if (mModeSwitcher != null) {
            mModeSwitcher.setEnabled(isEnable, alpha);
        }

    }

    /**
     * Swiping is turned on and off by resuming or pausing the switcher, not by changing its
     * enabled state.
     */
    public void setSwipeEnabled(boolean enable) {
        if (mModeSwitcher != null) {
            if (enable) {
                mModeSwitcher.resume();
            } else {
                mModeSwitcher.pause();
            }
        }
    }

    /**
     * While the mode editor is shown, the switcher, setting menu and bottom bar become INVISIBLE
     * rather than GONE, so the layout keeps their space and does not shift.
     */
    @Override
    public void onEditModeManager(boolean editShow) {
        if (mModeSwitcher != null) {
            mModeSwitcher.setVisibility(editShow ? View.INVISIBLE : View.VISIBLE);
        }
        if (mCameraSettingMenu != null) {
            mCameraSettingMenu.setVisibility(editShow ? View.INVISIBLE : View.VISIBLE);
        }
        if (mBottomBar != null) {
            mBottomBar.setVisibility(editShow ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * The hint icon shows the opposite state to the view that reported the change: VISIBLE hides
     * the icon, and any other value shows it.
     */
    @Override
    public void onVisibilityChanged(int visibility) {
        if (mCameraScreenHint != null) {
            if (visibility == View.VISIBLE) {
                mCameraScreenHint.setHintIconVisibility(View.INVISIBLE);
            } else {
                mCameraScreenHint.setHintIconVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void openModeManager() {
        if (mModeManagerView != null) {
            mModeManagerView.openModeManager();
        }
        if (mCameraSettingMenu != null) {
            mCameraSettingMenu.setVisibility(View.INVISIBLE);
        }
        if (mCameraScreenHint != null) {
            mCameraScreenHint.setHintIconVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void closeModeManager() {
        if (mModeManagerView != null) {
            mModeManagerView.closeModeManager();
        }
        if (mCameraSettingMenu != null) {
            mCameraSettingMenu.setVisibility(View.VISIBLE);
        }
        if (mCameraScreenHint != null) {
            mCameraScreenHint.setHintIconVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onModeSwitchStart() {
        Log.d(TAG, "onModeSwitchStart, mode switch is start");
    }

    /**
     * Stores the new mode as the default only when it differs from the module the intent helper
     * reports as current, so re-selecting the current module writes nothing.
     */
    @Override
    public void onModeSwitchEnd(String moduleName) {
        Log.d(TAG, "onModeSwitchEnd, mode switch is end moduleName = " + moduleName + " E");
        if (!moduleName.equals(mController.getIntentHelper().getModuleName())) {
            mSettingsManager.set("pref_camera_mode_key", moduleName);
            Log.d(TAG, "onModeSwitchEnd, mode switch is end moduleName = " + moduleName + " X");
        }
    }

    public void onSettingChanged(SettingsManager settings, String key) {
        if (mCameraSettingMenu != null) {
            mCameraSettingMenu.onSettingChanged(settings, key);
        }
    }

    /**
     * Passes the device orientation to every rotating control that exists. The retake and done
     * buttons exist only after the review layout has been inflated.
     */
    public void onOrientationChanged(int orientation) {
        if (mShutterButton != null) {
            mShutterButton.setOrientation(orientation, true);
        }
        if (mBottomBar != null) {
            mBottomBar.setOrientation(orientation);
        }
        if (mModeManagerView != null) {
            mModeManagerView.setOrientation(orientation);
        }
        if (mCameraSettingMenu != null) {
            mCameraSettingMenu.setOrientation(orientation);
        }
        if (mCountDownView != null) {
            mCountDownView.setOrientation(orientation);
        }
        if (mCameraScreenHint != null) {
            mCameraScreenHint.setOrientation(orientation, true);
        }
        if (mCameraRetakeButton != null) {
            mCameraRetakeButton.setOrientation(orientation, true);
        }
        if (mCameraDoneButton != null) {
            mCameraDoneButton.setOrientation(orientation, true);
        }
    }

    /**
     * For capture intents the mode switcher is removed from the layout and the thumbnail button
     * hidden. Otherwise the switcher is synced to the current module, unless the mode manager is
     * visible, so an open editor is not disturbed.
     */
    public void resume() {
        if (mFaceView != null) {
            mFaceView.resume();
        }

        if (mPreview != null) {
            mPreview.resume();
        }

        if (mModeSwitcher != null) {
            mModeSwitcher.resume();
            if (mController.getIntentHelper().isCaptureIntent()) {
                mModeSwitcher.setVisibility(View.GONE);
            } else {
                if (mModeManagerView == null
                        || mModeManagerView.getVisibility() != View.VISIBLE) {
                    mModeSwitcher.setCurrentModeWithModeIndex(
                            mController.getIntentHelper().getModuleName(), false);
                }
            }
        }

        setThumbnailButtonVisibility(
                mController.getIntentHelper().isCaptureIntent() ? View.GONE : View.VISIBLE);
    }

    /**
     * The zoom bar's bottom margin is worked out in a post, after layout, so the measured heights
     * are valid. It starts at bottom controls plus navigation bar. In "pro" mode it adds the
     * manual item row, the arc background and half of the arc seek bar, but only when that bar is
     * visible. For example, 200 + 48 + 120 + 80 + 60/2 gives 478.
     */
    public void updateZoomUIHeight(String moduleName) {
        if (mController.getZoomManager() != null && moduleName != null && mModeSwitcher != null) {
            Log.d(TAG, "updateZoomUIHeight moduleName=" + moduleName);
            mAppRootView.post(() -> {
                int bottom = DimensUtil.getBottomControlHeight() +
                        DimensUtil.getNavigationBarHeight();

                if ("pro".equals(moduleName)) {
                    LinearLayout manualLayout =
                            mActivity.findViewById(R.id.manual_item_layout);
                    ManualPanelBackground arcBackground =
                            mActivity.findViewById(R.id.manual_arc_bg);
                    ArcSeekBar arcSeekBar =
                            mActivity.findViewById(R.id.arc_seek_bar);
                    if (manualLayout != null) {
                        bottom += manualLayout.getMeasuredHeight();
                    }
                    if (arcBackground != null) {
                        bottom += arcBackground.getMeasuredHeight();
                    }
                    if (arcSeekBar != null && arcSeekBar.getVisibility() == View.VISIBLE) {
                        bottom += (arcSeekBar.getMeasuredHeight() / 2);
                    }
                }
                // The zoom manager is checked again because it may be gone by the time the post
                // runs.
                if (mController.getZoomManager() != null) {
                    mController.getZoomManager().setViewMarginBottom(bottom);
                }
            });
        }
    }

    /**
     * Grid lines are hidden on pause. updateGridLinesState changes them only while the grid
     * preference is on, so with it off they are left as they are.
     */
    public void pause() {
        if (mModeSwitcher != null) {
            mModeSwitcher.pause();
        }

        if (mFaceView != null) {
            mFaceView.pause();
        }

        if (mPreview != null) {
            mPreview.pause();
        }

        if (mCameraSettingMenu != null) {
            mCameraSettingMenu.pause();
        }

        updateGridLinesState(View.GONE);
    }

    /**
     * Releases the preview but keeps the reference, unlike updatePreviewMode, so a later resume
     * still has a preview object.
     */
    public void releaseSurfaceTexture() {
        if (mPreview != null) {
            mPreview.release();
        }
    }

    /**
     * Drops the menu and preview references without calling their release. Views created here on
     * demand are destroyed and detached, so the review layout is inflated again the next time it
     * is needed.
     */
    public void destroy() {
        mCameraSettingMenu = null;
        mPreview = null;
        if (mScreenFlashView != null) {
            mScreenFlashView.destroy();
            mScreenFlashView = null;
        }
        if (mCameraScreenHint != null) {
            mCameraScreenHint.destroy();
            mCameraScreenHint = null;
        }
        if (mReviewImageLayout != null) {
            mAppRootView.removeView(mReviewImageLayout);
            mReviewImageLayout = null;
        }
    }

    /**
     * back pressed handler. if mode manger is shown, close it first; if more mode is shown, hide
     * it; otherwise handle back press by system
     */
    public boolean onBackPressed() {
        // first close manage mode layout if it is shown
        if (mModeManagerView != null && mModeManagerView.onBackPressed()) {
            return true;
        }

        // While a countdown runs with the more-modes panel open, back is consumed and does nothing
        // else.
        if (isCountingDown() && mModeSwitcher != null
                && mModeSwitcher.isMoreModeShowing()) {
            Log.d(TAG, "onBackPressed, snapshot progressing");
            return true;
        }

        // then hide more mode view if more mode view is shown
        return mModeManagerView != null && mModeSwitcher.onBackPressed();
    }

    public void updateThumbnailView(Thumbnail thumbnail, boolean animation) {
        if (mBottomBar != null) {
            mBottomBar.updateThumbnailView(thumbnail, animation);
        }
    }

    /**
     * Only logs; the blur is removed elsewhere through hideBlurImage.
     */
    public void onPreviewStarted() {
        Log.v(TAG, "onPreviewStarted");
    }

    public void startFlashAnimation(boolean shortFlash) {
        mCaptureOverlay.startFlashAnimation(shortFlash);
    }

    /**
     * The pre- and post-capture cancel methods both stop every animation the manager holds; it
     * keeps no separate sets.
     */
    public void cancelPreCaptureAnimation() {
        mAnimationManager.cancelAnimations();
    }

    public void cancelPostCaptureAnimation() {
        mAnimationManager.cancelAnimations();
    }

    /**
     * Returns null when no preview has been created, or after destroy has cleared it.
     */
    public Surface getPreviewSurface() {
        Surface surface = null;
        if (mPreview != null) {
            surface = mPreview.getPreviewSurface();
        }
        return surface;
    }

    public void setCameraSettingVisibility(int visibility) {
        if (mCameraSettingMenu != null) {
            mCameraSettingMenu.setVisibility(visibility);
        }
    }

    /**
     * The supported keys must be set before updateCameraSetting, which rebuilds the menu from
     * them.
     */
    public void updateCameraSettingMenu() {
        if (mCameraSettingMenu != null) {
            mCameraSettingMenu.setSupportSettingKeys(mController.getSupportSettingKeys());
            mCameraSettingMenu.updateCameraSetting();
        }
    }

    /**
     * Each answer is false when there is no controller, so the menu treats a missing controller as
     * not secure, not low on battery and without flash.
     */
    @Override
    public boolean isSecureCamera() {
        return mController != null && mController.getIntentHelper().isSecureCamera();
    }

    @Override
    public boolean isLowBatteryLevel() {
        return mController != null && mController.isLowBatteryLevel();
    }

    @Override
    public boolean isFlashEnable() {
        return mController != null && mController.isFlashEnable();
    }

    @Override
    public void onLowBatteryClick() {
        showScreenTopHint(R.string.low_battery_disable_flash);
    }

    /**
     * Returning false leaves the click to the menu's own handling; this only logs the key.
     */
    @Override
    public boolean onSettingMenuItemClick(CameraSettingMenuItem item) {
        Log.d(TAG, "onSettingItemClick: " + item.getKey());
        return false;
    }

    /**
     * With the grid preference off, the grid keeps whatever visibility it had, so calling this
     * with VISIBLE shows nothing.
     */
    public void updateGridLinesState(int visibility) {
        if (mGridLines != null && mSettingsManager != null) {
            if (mSettingsManager.getBoolean("pref_camera_grid_lines")) {
                mGridLines.setVisibility(visibility);
            }
        }
    }

    /**
     * Clears faces from an earlier session before showing the view, so stale boxes are not drawn
     * while new results are awaited.
     */
    public void startFaceDetection() {
        if (mFaceView != null) {
            mFaceView.clear();
            mFaceView.setVisibility(View.VISIBLE);
            mFaceView.resume();
        }
    }

    public void stopFaceDetection() {
        if (mFaceView != null) {
            mFaceView.clear();
            mFaceView.setVisibility(View.GONE);
            mFaceView.pause();
        }
    }

    public void setMirror(boolean isMirror) {
        if (mFaceView != null) {
            mFaceView.setMirror(isMirror);
        }
    }

    public void setCropRegion(Rect rect) {
        if (mFaceView != null) {
            mFaceView.setCropRegion(rect);
        }
    }

    public void onFaceDetection(Face[] faces) {
        if (mFaceView != null) {
            mFaceView.setFaces(faces);
        }
    }

    public void setDisplayOrientation(int displayOrientation) {
        if (mFaceView != null) {
            mFaceView.setDisplayOrientation(displayOrientation);
        }
    }

    ///////////////////////////////////Shutter button
    public int getShutterBottomState() {
        return mShutterButton.getShutterBottomState();
    }

    public void setShutterBottomState(int state) {
        mShutterButton.setShutterBottomState(state);
    }

    public void setShutterButtonEnabled(boolean enable) {
        mShutterButton.setEnabled(enable);
    }

    public void startShutterAnim(int type, long duration, boolean hold) {
        mShutterButton.startShutterAnim(type, duration, hold);
    }

    public void pauseShutterAnim() {
        mShutterButton.pauseShutterAnim();
    }

    public void resumeShutterAnim() {
        mShutterButton.resumeShutterAnim();
    }

    public void stopShutterAnim() {
        mShutterButton.stopShutterAnim();
    }

    public boolean isShutterButtonEnabled() {
        return mShutterButton.isEnabled();
    }

    public void setOnShutterButtonListener(ShutterButton.OnShutterButtonListener listener) {
        mShutterButton.setOnShutterButtonListener(listener);
    }

    ////////////////////////////////CountDown
    public void startCountDown(int sec) {
        setShutterBottomState(ShutterButton.STATE_COUNTING_DOWN);

        if (mCountDownView != null) {
            mCountDownView.startCountDown(sec);
        }
    }

    /**
     * Always returns the shutter to photo state, even if no countdown view exists.
     */
    public void cancelCountDown() {
        setShutterBottomState(ShutterButton.STATE_PHOTO);

        if (mCountDownView != null) {
            mCountDownView.cancelCountDown();
        }
    }

    public boolean isCountingDown() {
        return mCountDownView != null && mCountDownView.isCountingDown();
    }

    ////////////////////////////////GoogleLens
    public void setGoogleLensVisibility(int visibility) {
        if (mBottomBar != null) {
            mBottomBar.setGoogleLensVisibility(visibility);
        }
    }

    ///////////////////////////////ThumbnailView
    public void setThumbnailButtonVisibility(int visibility) {
        if (mBottomBar != null) {
            mBottomBar.setThumbnailButtonVisibility(visibility);
        }
    }

    /////////////////////////////ModeSwitcher
    public void setModeSwitcherVisibility(int visibility) {
        if (mModeSwitcher != null) {
            mModeSwitcher.setVisibility(visibility);
        }
    }

    /**
     * The shutter changes state first. Lens and thumbnail buttons are hidden only when the bottom
     * bar exists, and the mode switcher is always hidden. The menu is passed the keys that may
     * stay visible while recording.
     */
    public void startVideoRecording(boolean isCaptureVisible, boolean isRecordingVisible,
                                    List<String> visibleKeys) {
        if (mShutterButton != null) {
            mShutterButton.setShutterBottomState(ShutterButton.STATE_RECORDING);
        }
        if (mBottomBar != null) {
            mBottomBar.setVideoPauseButtonState(true);
            mBottomBar.setVideoCaptureVisibility(isCaptureVisible ? View.VISIBLE : View.GONE);
            mBottomBar.setVideoRecordingVisibility(isRecordingVisible ? View.VISIBLE : View.GONE);
            setGoogleLensVisibility(View.GONE);
            setThumbnailButtonVisibility(View.GONE);
        }

        setModeSwitcherVisibility(View.GONE);

        if (mCameraSettingMenu != null) {
            mCameraSettingMenu.startVideoRecording(visibleKeys);
        }
    }

    public void stopVideoRecording() {
        if (mVideoRecordingTime != null) {
            mVideoRecordingTime.setVisibility(View.GONE);
        }
        if (mShutterButton != null) {
            mShutterButton.setShutterBottomState(ShutterButton.STATE_VIDEO);
        }
        // For capture intents the lens, thumbnail and switcher stay hidden after recording,
        // matching what resume does for such intents.
        if (!mController.getIntentHelper().isCaptureIntent()) {
            if (mBottomBar != null) {
                mBottomBar.setVideoCaptureVisibility(View.GONE);
                mBottomBar.setVideoRecordingVisibility(View.GONE);
                setGoogleLensVisibility(View.VISIBLE);
                setThumbnailButtonVisibility(View.VISIBLE);
            }
            setModeSwitcherVisibility(View.VISIBLE);
        }

        if (mCameraSettingMenu != null) {
            mCameraSettingMenu.stopVideoRecording();
        }
    }

    private void showZoomUI(int visibility) {
        if (mController != null && mController.getZoomManager() != null) {
            mController.getZoomManager().setZoomBarVisibility((visibility == View.GONE));
        }
    }

    public void updateVideoRecordingState(boolean isRecording) {
        if (mBottomBar != null) {
            mBottomBar.setVideoPauseButtonState(isRecording);
        }
    }

    /**
     * The time label is created and attached to the root on first use, then reused. It sits
     * centred at the bottom, above the navigation bar, by a dimension resource. A label created
     * while the root is null is never attached.
     */
    public void updateVideoRecordingTime(String time, boolean infoStyle, boolean isIndicatorShow,
                                         boolean isPaused) {
        if (mVideoRecordingTime == null) {
            mVideoRecordingTime = new TextView(mActivity);
            mVideoRecordingTime.setAllCaps(false);
            mVideoRecordingTime.setTextSize(15);
            if (mAppRootView != null) {
                mAppRootView.addView(mVideoRecordingTime);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.bottomMargin = DimensUtil.getNavigationBarHeight()
                    + mActivity.getResources()
                    .getDimensionPixelSize(R.dimen.recording_time_margin_bottom);
            mVideoRecordingTime.setLayoutParams(params);
        }
        if (mRecordingIndicator == null) {
            mRecordingIndicator = AppCompatResources.getDrawable(mActivity,
                    R.drawable.ic_video_recording_indicator);
        }
        if (mRecordingPausedIndicator == null) {
            mRecordingPausedIndicator = AppCompatResources.getDrawable(mActivity,
                    R.drawable.ic_video_paused_indicator);
        }

        mVideoRecordingTime.setTextColor(infoStyle
                ? mActivity.getColor(R.color.recording_time_remaining_text) : Color.WHITE);
        mVideoRecordingTime.setText(time);

        // While paused, the paused icon stays fully opaque and the whole label follows
        // isIndicatorShow. While recording, the label stays visible and only the red icon's alpha
        // switches between 255 and 0, so the text does not move when the icon blinks.
        Drawable indicator = (isPaused) ? mRecordingPausedIndicator : mRecordingIndicator;
        if (indicator != null)
            indicator.setAlpha((isIndicatorShow || isPaused) ? 255 : 0);
        mVideoRecordingTime.setCompoundDrawablesWithIntrinsicBounds(indicator, null, null, null);

        if (isPaused) {
            mVideoRecordingTime.setVisibility(isIndicatorShow ? View.VISIBLE : View.GONE);
        } else
            mVideoRecordingTime.setVisibility(View.VISIBLE);
    }

    /**
     * Built lazily and placed at the same bottom position as the recording time label. The text is
     * num over a fixed 20, padded to two digits, so 5 becomes " 5/20" and 12 becomes "12/20".
     */
    public void showBurstShotNum(int num) {
        if (mBurstShotTextView == null) {
            mBurstShotTextView = new AppCompatTextView(mActivity);
            mBurstShotTextView.setTextColor(Color.WHITE);
            mBurstShotTextView.setAllCaps(false);
            mBurstShotTextView.setPadding(28, 12, 28, 12);
            mBurstShotTextView.setGravity(Gravity.CENTER);
            mBurstShotTextView.setBackground(
                    mActivity.getDrawable(R.drawable.burst_num_textview_bg));
            mBurstShotTextView.setTextSize(15);
            if (mAppRootView != null) {
                mAppRootView.addView(mBurstShotTextView);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.bottomMargin = DimensUtil.getNavigationBarHeight()
                    + mActivity.getResources()
                    .getDimensionPixelSize(R.dimen.recording_time_margin_bottom);
            mBurstShotTextView.setLayoutParams(params);
        }
        mBurstShotTextView.setText(String.format(Locale.US, "%2d/%d", num, 20));
        mBurstShotTextView.setVisibility(View.VISIBLE);
    }

    public void hideBurstShotNum() {
        if (mBurstShotTextView != null) {
            mBurstShotTextView.setVisibility(View.GONE);
        }
    }

    public void showCameraScreenIcon(@DrawableRes int resId) {
        if (mCameraScreenHint != null) {
            mCameraScreenHint.showCameraScreenIcon(resId);
        }
    }

    public void hideCameraScreenIcon() {
        if (mCameraScreenHint != null) {
            mCameraScreenHint.hideCameraScreenIcon();
        }
    }

    public void showScreenTopHint(@StringRes int resId) {
        if (mCameraScreenHint != null) {
            mCameraScreenHint.showTopHint(resId);
        }
    }

    /**
     * Bottom hints given only a resource id hide themselves automatically.
     */
    public void showScreenBottomHint(@StringRes int resId) {
        showScreenBottomHint(resId, true);
    }

    public void showScreenBottomHint(@StringRes int resId, boolean autoHide) {
        if (mCameraScreenHint != null) {
            mCameraScreenHint.showBottomHint(resId, autoHide);
        }
    }

    public void showScreenBottomHint(String text, boolean autoHide) {
        if (mCameraScreenHint != null) {
            mCameraScreenHint.showBottomHint(text, autoHide);
        }
    }

    public void hideScreenBottomHint() {
        if (mCameraScreenHint != null) {
            mCameraScreenHint.hideBottomHint();
        }
    }

    /**
     * Inflates the review overlay full screen over the root, keeps its image view and buttons, and
     * adds it as the last child so it draws above the preview.
     */
    private void initIntentReviewView() {
        mReviewImageLayout =
                (FrameLayout) View.inflate(mActivity, R.layout.review_image_layout, null);
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        mReviewImageLayout.setLayoutParams(params);

        mIntentReviewImageview =
                mReviewImageLayout.findViewById(R.id.intent_review_imageview);
        mCameraRetakeButton =
                mReviewImageLayout.findViewById(R.id.camera_retake_button);
        mCameraDoneButton =
                mReviewImageLayout.findViewById(R.id.camera_done_button);
        mBtnPlay =
                mReviewImageLayout.findViewById(R.id.btn_play);

        mAppRootView.addView(mReviewImageLayout);
    }

    /**
     * Sizes the review image to the current preview area and sets its margins from that rect's
     * edges, so the result appears where the preview was.
     */
    private void setIntentPreviewBitmap(Bitmap bitmap) {
        Rect previewArea = PreviewAreaHelper.instance().getPreviewArea();
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(previewArea.width(), previewArea.height());
        layoutParams.setMargins(previewArea.left, previewArea.top, previewArea.right,
                previewArea.bottom);
        mIntentReviewImageview.setLayoutParams(layoutParams);
        mIntentReviewImageview.setImageBitmap(bitmap);
    }

    /**
     * Re-inflates when the layout was never made or was detached by destroy. Click listeners are
     * replaced on every call, so the done button always sends the JPEG bytes of the latest result.
     */
    public void showCaptureResult(Bitmap bitmap, byte[] jpegData) {
        if (mReviewImageLayout == null || mReviewImageLayout.getParent() == null) {
            initIntentReviewView();
        }
        mReviewImageLayout.setVisibility(View.VISIBLE);
        setIntentPreviewBitmap(bitmap);

        mBtnPlay.setVisibility(View.GONE);
        mCameraRetakeButton.setOnClickListener(view ->
                mController.onCameraRetakeButtonClick());
        mCameraDoneButton.setOnClickListener(view ->
                mController.onCameraDoneButtonClick(jpegData));

    }

    /**
     * Same as for a photo, but the play button is shown and opens the given uri. The done button
     * passes null instead of image bytes.
     */
    public void showVideoResult(Bitmap bitmap, Uri uri, String mimeType) {
        if (mReviewImageLayout == null || mReviewImageLayout.getParent() == null) {
            initIntentReviewView();
        }
        mReviewImageLayout.setVisibility(View.VISIBLE);
        setIntentPreviewBitmap(bitmap);
        mBtnPlay.setVisibility(View.VISIBLE);
        mBtnPlay.setOnClickListener(view ->
                mController.onVideoPlayButtonClick(uri, mimeType));
        mCameraRetakeButton.setOnClickListener(view ->
                mController.onCameraRetakeButtonClick());
        mCameraDoneButton.setOnClickListener(view ->
                mController.onCameraDoneButtonClick(null));
    }

    /**
     * Makes sure the overlay exists before hiding it, so later show calls find it already
     * attached.
     */
    public void hideReviewImage() {
        if (mReviewImageLayout == null || mReviewImageLayout.getParent() == null) {
            initIntentReviewView();
        }
        mReviewImageLayout.setVisibility(View.GONE);
    }

    /**
     * Needs prepareModuleUI to have run, since the bottom bar is not checked for null.
     */
    public void setCameraId(String cameraId) {
        Log.d(TAG, "setCameraId: " + cameraId);
        mBottomBar.setCameraId(cameraId);
    }

    /**
     * blendARGB with ratio 0 returns the first colour and with 1 the second. So with selfie flash
     * on, the top content is white on the bottom-bar colour. With it off, the pair swaps to the
     * bar colour on white.
     */
    public void onTopSelfieScreenFlash(boolean isSelfieFlash) {
        if (mCameraSettingMenu != null) {
            int bottomBg = mActivity.getResources().getColor(R.color.bottom_bar_bg_color);
            int topColor = ColorUtils.blendARGB(Color.WHITE, bottomBg, isSelfieFlash ? 0 : 1);
            int topBg = ColorUtils.blendARGB(bottomBg, Color.WHITE, isSelfieFlash ? 0 : 1);
            mCameraSettingMenu.setTopColor(topColor, topBg);
        }
    }

    public void onSelfieScreenFlashChanged(boolean isSelfieFlash) {
        if (mScreenFlashView != null) {
            mScreenFlashView.onSelfieScreenFlashChanged(isSelfieFlash);
        }
    }

    /**
     * Uses the same colour swap as the top bar for the bottom bar, shutter and mode switcher.
     * During selfie flash the bar background is made transparent so the flash shows through. The
     * shutter and switcher are not null-checked here.
     */
    public void onBottomSelfieScreenFlash(boolean isSelfieFlash) {
        if (mBottomBar != null) {
            int bottomBg = mActivity.getResources().getColor(R.color.bottom_bar_bg_color);
            int color = ColorUtils.blendARGB(Color.WHITE, bottomBg, isSelfieFlash ? 0 : 1);
            int bg = ColorUtils.blendARGB(bottomBg, Color.WHITE, isSelfieFlash ? 0 : 1);

            mBottomBar.setBottomColor(color, bg);
            mBottomBar.setBottomBarBackgroundColor(isSelfieFlash ? Color.TRANSPARENT : color);
            mShutterButton.setBottomColor(color, bg);
            mModeSwitcher.setBottomColor(isSelfieFlash, color, bg);
        }
    }

    /**
     * Returns null, not false, when no screen flash view exists, so callers can tell "unknown"
     * apart from "off".
     */
    public Boolean isFillLightOn() {
        if (mScreenFlashView != null) {
            return mScreenFlashView.getVisibility() == View.VISIBLE;
        }
        return null;
    }

    /**
     * Implemented by the controller; the review overlay's buttons call these methods.
     */
    public interface OnIntentReviewClickListener {
        /**
         * camera retake click listener
         */
        void onCameraRetakeButtonClick();

        /**
         * camera done click listener
         */
        void onCameraDoneButtonClick(byte[] data);

        /**
         * Opens the recorded video given by its uri and MIME type.
         */
        void onVideoPlayButtonClick(Uri uri, String mimeType);
    }

    /**
     * Gives the setting menu the first chance at each touch, for example to close an open panel.
     * Only touches it does not consume reach the controller; with no controller they are not
     * consumed.
     */
    private class MyTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mCameraSettingMenu != null && mCameraSettingMenu.onTouchEvent(event)) {
                return true;
            }
            return mController != null && mController.onTouchEvent(event);
        }
    }
}
