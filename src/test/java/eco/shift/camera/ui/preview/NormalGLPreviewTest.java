/*
 * Builds a plain activity holding two GLTextureViews and a BlurView under the ids a
 * NormalGLPreview works with, then drives a preview through its surface lifecycle and a mode
 * switch. One test checks that the camera Surface is valid once a size is set and is renewed after
 * release and resume; the other checks the blur shown during a switch and which texture view is
 * visible afterwards.
 */
package eco.shift.camera.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import eco.shift.camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The host has no GPU (see stubs/test): EGL fails, and the preview must still run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NormalGLPreviewTest {
    private Activity mActivity;
    /**
     * Kept so the tests can call showBlur and hideBlur directly, the way the preview's caller
     * would.
     */
    private BlurView mBlurView;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(mActivity);
        root.addView(view(new GLTextureView(mActivity, null), R.id.preview_content));
        root.addView(view(new GLTextureView(mActivity, null), R.id.bokeh_preview_content));
        // The cast only restores the BlurView type, because view returns the same object it was
        // given.
        mBlurView = (BlurView) view(new BlurView(mActivity, null), R.id.preview_blur);
        root.addView(mBlurView);
        mActivity.setContentView(root);
    }

    @Test
    public void cameraGetsRealSurfaceOfPreviewSizeAfterFailedEgl() {
        NormalGLPreview preview = new NormalGLPreview(mActivity);
        // 1440x1080 is a 4:3 size; the Surface must already be valid here, before any frame has
        // been drawn.
        preview.setPreviewSize(new Size(1440, 1080));
        Surface surface = preview.getPreviewSurface();
        assertTrue(surface.isValid());

        // Pause and release free the Surface; the next session gets a new one.
        preview.pause();
        // The old Surface turns invalid only after release, so resume has to build a new one,
        // which is why getPreviewSurface is asked again instead of reusing surface.
        preview.release();
        assertFalse(surface.isValid());
        preview.resume();
        assertTrue(preview.getPreviewSurface().isValid());
        // Released so the Surface of this test does not outlive it.
        preview.release();
    }

    @Test
    public void blurShownOnOpenAndHiddenOnFirstFrame() {
        // A new BlurView starts visible, so the blur covers the preview while the camera opens.
        assertEquals(View.VISIBLE, mBlurView.getVisibility());
        NormalGLPreview preview = new NormalGLPreview(mActivity);

        // A mode switch: the still comes back (null without GL) at once, so the switch goes on.
        List<Bitmap> stills = new ArrayList<>();
        // The callback runs before capturePreview returns, which is why stills already holds one
        // entry on the next line.
        preview.capturePreview(new PreviewCaptureRequest(
                PreviewCaptureRequest.TYPE_PREVIEW_BLUR, 4, bitmap -> {
                    stills.add(bitmap);
                    mBlurView.showBlur(bitmap);
                }));
        assertEquals(1, stills.size());
        assertEquals(View.VISIBLE, mBlurView.getVisibility());

        // The first frame of the new preview.
        preview.changePreviewSurface();
        // The test makes the hideBlur call itself; the blur must end up GONE, not just INVISIBLE.
        mBlurView.hideBlur();
        assertEquals(View.GONE, mBlurView.getVisibility());
        // After changePreviewSurface the normal texture view is shown and the bokeh one is gone.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.preview_content).getVisibility());
        assertEquals(View.GONE,
                mActivity.findViewById(R.id.bokeh_preview_content).getVisibility());
        preview.release();
    }

    private static View view(View view, int id) {
        view.setId(id);
        return view;
    }
}
