/*
 * Builds and drives the camera's bottom control bar inside the given Activity. The constructor
 * sizes the bar above the navigation bar, finds the camera switch, thumbnail and lens buttons in
 * the activity layout and registers this object as their click listener. onClick then forwards
 * each click, matched by view id, to a BottomBarListener. The video capture and video recording
 * buttons are inflated only on the first call that sets their visibility, and are pinned left and
 * right of the shutter button. updateThumbnailView caches the latest thumbnail so that a thumbnail
 * click hands it to the listener.
 */
package eco.shift.camera.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import eco.shift.camera.R;
import eco.shift.camera.Thumbnail;
import eco.shift.camera.debug.Log;
import eco.shift.camera.util.ActivityUtil;
import eco.shift.camera.util.DimensUtil;
import eco.shift.camera.util.GoogleLensUtils;
import eco.shift.camera.util.VibratorUtil;

/**
 * The bottom bar of camera stores thumbnails, control capture buttons (e.g. switch camera,
 * thumbnail, video capture and pause).
 */
public class BottomBar implements View.OnClickListener {

    private static final String TAG = "BottomBar";
  
    /**
     * Source of every view lookup and resource string; it is also handed to GoogleLensUtils and
     * ActivityUtil.
     */
    private Activity mActivity;
    /**
     * Receives the forwarded clicks; while it is null, onClick only logs and drops every click.
     */
    private BottomBarListener mBottomBarListener;
    
    // Cached thumbnail in the ui.
    private Thumbnail mCurrentThumbnail = null;

    // Common views
    private RelativeLayout mBottomBarLayout;
    private RotateImageView mCameraSwitchButton;
    private ThumbnailView mThumbnailView;
    private RotateImageView mGoogleLensView;

    /** Interface on the clicks on the bottom controls. */
    public interface BottomBarListener {
        void onCameraSwitchButtonClick();

        void onCameraVideoCaptureClick();

        void onCameraVideoPauseClick();

        /**
         * Gets the cached thumbnail, which is null until updateThumbnailView is called with a
         * non-null value.
         */
        void onThumbnailButtonClick(Thumbnail thumbnail);
    }
    
    //Layout shown for Video capture
    private VideoCaptureLayout mVideoCaptureLayout;
    /**
     * Both video layouts stay null until their visibility setter first runs; every method that
     * uses them does nothing for a layout that is still null.
     */
    private VideoRecordingLayout mVideoRecordingLayout;
    /**
     * Parent ConstraintLayout for the lazily added video buttons; if the layout has no such id,
     * those buttons are never created.
     */
    private ConstraintLayout mBottomControlCapture;
    
    /**
     * The activity's content view must already contain the bar's views, because initialize runs at
     * once and calls setOnClickListener on the switch, thumbnail and lens views without null
     * checks.
     */
    public BottomBar(Activity activity, BottomBarListener listener) {
        mActivity = activity;
        mBottomBarListener = listener;
        initialize();
    }

    private void initialize() {
        mBottomBarLayout = mActivity.findViewById(R.id.bottom_bar);
        // The height adds the navigation bar height, and the padding below takes the same amount
        // back, so the controls keep exactly the bottom-control height. For example, 200 + 48
        // gives a 248 px bar with 48 px of bottom padding. These are RelativeLayout params, so the
        // bar's parent must be a RelativeLayout.
        RelativeLayout.LayoutParams marginLayoutParams= new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, DimensUtil.getBottomControlHeight() +
                DimensUtil.getNavigationBarHeight());
        marginLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if (mBottomBarLayout != null) {
            mBottomBarLayout.setLayoutParams(marginLayoutParams);
            mBottomBarLayout.setPadding(0, 0, 0, DimensUtil.getNavigationBarHeight());
        }
        mBottomControlCapture = mActivity.findViewById(R.id.bottom_control_capture);
        mCameraSwitchButton = mActivity.findViewById(R.id.camera_switch_button);
        mCameraSwitchButton.setOnClickListener(this);
        mThumbnailView = mActivity.findViewById(R.id.thumbnail_view);
        mThumbnailView.setOnClickListener(this);
        mGoogleLensView = mActivity.findViewById(R.id.google_lens_button);
        mGoogleLensView.setOnClickListener(this);
        // Availability is checked once here; setGoogleLensVisibility checks it again, so an
        // unavailable lens button stays GONE for good.
        if (GoogleLensUtils.INSTANCE.isGoogleLensAvailable(mActivity)) {
            mGoogleLensView.setVisibility(View.VISIBLE);
        } else {
            mGoogleLensView.setVisibility(View.GONE);
        }
    }

    /**
     * The null check on mVideoCaptureLayout makes inflation happen once, so repeated visibility
     * calls never add a second copy to the parent.
     */
    private void initVideoCapture() {
        if (mBottomControlCapture != null) {
            if (mVideoCaptureLayout == null) {
                mVideoCaptureLayout = (VideoCaptureLayout) View.inflate(mActivity,
                        R.layout.camera_video_capture_layout, null);
                // The inflated root must carry the id video_capture_layout, because both the click
                // dispatch in onClick and the constraints below refer to it.
                mVideoCaptureLayout.setOnClickListener(this);
                mBottomControlCapture.addView(mVideoCaptureLayout);
                // The set is cloned after addView so it includes the new child. Linking top and
                // bottom to the parent centres the button vertically, and its right edge meets the
                // shutter button's left edge. applyTo writes the result back.
                ConstraintSet set = new ConstraintSet();
                set.clone(mBottomControlCapture);
                set.connect(R.id.video_capture_layout, ConstraintSet.TOP,
                        ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                set.connect(R.id.video_capture_layout, ConstraintSet.RIGHT,
                        R.id.shutter_button_view, ConstraintSet.LEFT);
                set.connect(R.id.video_capture_layout, ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
                set.applyTo(mBottomControlCapture);
            }
        }
    }

    private void initVideoRecording() {
        if (mBottomControlCapture != null) {
            // Mirrors initVideoCapture, but places the pause/resume button against the shutter
            // button's right edge. Its root must carry the id video_recording_layout.
            if (mVideoRecordingLayout == null) {
                mVideoRecordingLayout = (VideoRecordingLayout) View.inflate(mActivity,
                        R.layout.camera_video_pause_layout, null);
                mVideoRecordingLayout.setOnClickListener(this);
                mBottomControlCapture.addView(mVideoRecordingLayout);
                ConstraintSet set = new ConstraintSet();
                set.clone(mBottomControlCapture);
                set.connect(R.id.video_recording_layout, ConstraintSet.TOP,
                        ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                set.connect(R.id.video_recording_layout, ConstraintSet.LEFT,
                        R.id.shutter_button_view, ConstraintSet.RIGHT);
                set.connect(R.id.video_recording_layout, ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
                set.applyTo(mBottomControlCapture);
            }
        }
    }

    /**
     * The lens launch runs only as the callback given to ActivityUtil.dismissKeyguardAndRun, so
     * when it runs depends on that helper.
     */
    private void onGoogleLensClicked() {
        KeyguardManager keyguardManager = mActivity.getSystemService(KeyguardManager.class);
        ActivityUtil.INSTANCE.dismissKeyguardAndRun(mActivity, keyguardManager, () -> {
            GoogleLensUtils.INSTANCE.launchGoogleLens(mActivity);
        });
    }

    /**
     * Rotates each existing control with animation. A video layout inflated after this call keeps
     * its default orientation until the next call.
     */
    public void setOrientation(int orientation) {
        if (mThumbnailView != null) {
            mThumbnailView.setOrientation(orientation, true);
        }
        if (mGoogleLensView != null) {
            mGoogleLensView.setOrientation(orientation, true);
        }
        if (mCameraSwitchButton != null) {
            mCameraSwitchButton.setOrientation(orientation, true);
        }
        if (mVideoCaptureLayout != null) {
            mVideoCaptureLayout.setOrientation(orientation, true);
        }
        if (mVideoRecordingLayout != null) {
            mVideoRecordingLayout.setOrientation(orientation, true);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on any view are dropped while no listener is set, including the lens button,
        // which needs no listener.
        if (mBottomBarListener == null) {
            Log.d(TAG, "mBottomBarListener is null, return");
            return;
        }
        int id = v.getId();
        if (id == R.id.thumbnail_view) {
            mBottomBarListener.onThumbnailButtonClick(mCurrentThumbnail);
        } else if (id == R.id.camera_switch_button) {
            // Only the camera switch gives haptic feedback, and it does so before the listener
            // runs.
            VibratorUtil.instance().vibrate();
            mBottomBarListener.onCameraSwitchButtonClick();
        } else if (id == R.id.video_capture_layout) {
            mBottomBarListener.onCameraVideoCaptureClick();
        } else if (id == R.id.video_recording_layout) {
            mBottomBarListener.onCameraVideoPauseClick();
        } else if (id == R.id.google_lens_button) {
            // The lens click is handled here and never reaches the listener.
            onGoogleLensClicked();
        }
    }

    /**
     * The argument is cached even when it is null. A null thumbnail, or one without a bitmap,
     * shows the placeholder, and then needAnimation is ignored.
     */
    public void updateThumbnailView(Thumbnail thumbnail, boolean needAnimation) {
        mCurrentThumbnail = thumbnail;
        if (mThumbnailView != null) {
            if (thumbnail != null && thumbnail.getBitmap() != null) {
                mThumbnailView.setBitmap(thumbnail.getBitmap(), needAnimation);
            } else {
                mThumbnailView.setImageResource(R.drawable.ic_thumb_placeholder);
            }
        }
    }

    /**
     * Only the three common buttons are toggled; the video buttons keep their own enabled state.
     */
    public void enableAllViews(boolean enable, boolean needAnimation) {
        if (mThumbnailView != null) {
            mThumbnailView.setEnabled(enable, needAnimation);
        }
        if (mGoogleLensView != null) {
            mGoogleLensView.setEnabled(enable, needAnimation);
        }
        if (mCameraSwitchButton != null) {
            mCameraSwitchButton.setEnabled(enable, needAnimation);
        }
    }

    public void setBottomBarBackgroundColor(@ColorInt int color) {
        if (mBottomBarLayout != null) {
            mBottomBarLayout.setBackgroundColor(color);
        }
    }

    /**
     * true shows the pause icon with the pause description, false shows the start icon with the
     * resume description. Before the recording layout is inflated, this does nothing.
     */
    public void setVideoPauseButtonState(boolean isPause) {
        if (mVideoRecordingLayout != null) {
            mVideoRecordingLayout.setImageResource(isPause
                     ? R.drawable.ic_video_pause
                     : R.drawable.start_video_30px);
            if (mActivity != null) {
                mVideoRecordingLayout.setContentDescription(
                        mActivity.getResources().getString(
                                isPause ? R.string.description_video_pause
                                        : R.string.description_video_resume));
            }
        }
    }

    /**
     * This inflates the button even when the requested visibility is GONE, so the first call of
     * any kind creates it.
     */
    public void setVideoCaptureVisibility(int visibility) {
        initVideoCapture();
        if (mVideoCaptureLayout != null) {
            mVideoCaptureLayout.setVisibility(visibility);
        }
    }

    public void setVideoRecordingVisibility(int visibility) {
        initVideoRecording();
        if (mVideoRecordingLayout != null) {
            mVideoRecordingLayout.setVisibility(visibility);
        }
    }

    public void setThumbnailButtonVisibility(int visibility) {
        if (mThumbnailView != null) {
            mThumbnailView.setVisibility(visibility);
        }
    }

    public void setCameraSwitchButtonVisibility(int visibility) {
        if (mCameraSwitchButton != null) {
            mCameraSwitchButton.setVisibility(visibility);
        }
    }

    /**
     * Requests are ignored while the lens is unavailable, so passing VISIBLE cannot reveal the
     * button.
     */
    public void setGoogleLensVisibility(int visibility) {
        if (mGoogleLensView != null && GoogleLensUtils.INSTANCE.isGoogleLensAvailable(mActivity)) {
            mGoogleLensView.setVisibility(visibility);
        }
    }

    public void setVisibility(int visibility) {
        if (mBottomBarLayout != null) {
            mBottomBarLayout.setVisibility(visibility);
        }
    }

    /**
     * Only the exact id "1" selects the front description; null, empty or any other id gets the
     * back description.
     */
    public void setCameraId(String id) {
        boolean isFrontCamera = false;
        if (!TextUtils.isEmpty(id)) {
            isFrontCamera = id.equals("1");
        }
        if (isFrontCamera) {
            mCameraSwitchButton.setContentDescription(mActivity.getResources().getString(R.string.camera_id_front_desc));
        } else {
            mCameraSwitchButton.setContentDescription(mActivity.getResources().getString(R.string.camera_id_back_desc));
        }
    }

    /**
     * SRC_IN keeps the icon's alpha shape and fills it with iconColor.
     */
    public void setBottomColor(@ColorInt int iconBgColor, @ColorInt int iconColor) {
        mCameraSwitchButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
}
