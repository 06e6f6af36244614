/*
 * Shows the camera preview with a bokeh effect through an OpenGL renderer drawn into a
 * GLTextureView. The constructor creates the BokehPreviewEngine, registers itself as the engine's
 * frame callback and hands the engine to the app controller. It then builds a GLES 2 EGL context,
 * rendering thread and renderer for the view. Work that touches the renderer (resizing, preview
 * area, capture, per-frame update) is posted with queueEvent to run on the view's GL thread and is
 * followed by a render request. pause and release tear down the engine, renderer and GL objects,
 * and isGLReady lets setPreviewSize rebuild the GL setup afterwards.
 */
package eco.shift.camera.ui.preview.bokeh;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.Size;
import android.view.Surface;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import eco.shift.camera.R;
import eco.shift.camera.app.AppController;
import eco.shift.camera.debug.Log;
import eco.shift.camera.ui.egl.CustomEGLContextFactory;
import eco.shift.camera.ui.egl.EGLHandler;
import eco.shift.camera.ui.egl.GLESVersion;
import eco.shift.camera.ui.egl.GLRenderingThread;
import eco.shift.camera.ui.preview.GLTextureView;
import eco.shift.camera.ui.preview.Preview;
import eco.shift.camera.ui.preview.PreviewCaptureRequest;
import eco.shift.camera.util.CameraUtil;

import java.util.Locale;

public class BokehGLPreview implements Preview,BokehPreviewEngine.PreviewCallback {
    private static final String TAG = "BokehGLPreview";
    private final GLTextureView mGLTextureView;
    private GLRenderingThread mGLThread;
    private EGLHandler mEGLHandler;
    private BokehRenderer mBokehRenderer;
    private BokehPreviewEngine mBokehEngine;
    private GLSurfaceView.EGLContextFactory mEGLContextFactory;
    private SurfaceTexture mPreviewSurfaceTexture;
    private Activity mActivity;
    /**
     * True while the EGL handler and rendering thread exist; releasePreviewGL clears it and
     * setPreviewSize checks it to decide whether to rebuild them.
     */
    private boolean isGLReady;
    private int mViewWidth;
    private int mViewHeight;

    public BokehGLPreview(Activity activity, AppController appController) {
        mActivity = activity;
        mBokehEngine = new BokehPreviewEngine(activity,appController);
        mBokehEngine.setPreviewCallback(this);
        appController.setBokehEngine(mBokehEngine);
        mGLTextureView = activity.findViewById(R.id.bokeh_preview_content);
        mGLTextureView.setVisibility(View.VISIBLE);
        mGLThread = new GLRenderingThread();
        mEGLHandler = new EGLHandler();
        mEGLHandler.initialize(GLESVersion.GLES20, new CustomEGLContextFactory(2));
        // The view receives the handler's context twice, once inside this factory and once
        // directly below, along with client version 2.
        mEGLContextFactory = new CustomEGLContextFactory(2, mEGLHandler.getContext());
        mGLTextureView.setEGLHandler(mEGLHandler);
        mGLTextureView.setGLRenderingThread(mGLThread);
        mGLTextureView.setEGLContextFactory(mEGLContextFactory);
        mGLTextureView.setEGLContext(mEGLHandler.getContext());
        mGLTextureView.setEGLContextClientVersion(2);
        // The rendering loop is started here only when the view's surface is already available.
        if (mGLTextureView.isAvailable()) {
            mGLTextureView.startRunnable();
        }
        isGLReady = true;

        mBokehRenderer = new BokehRenderer();
        // Width and height are 0 before the view is laid out, so the renderer's size is set only
        // when both are known.
        if (mGLTextureView.getWidth() != 0 && mGLTextureView.getHeight() != 0) {
            mBokehRenderer.setSurfaceViewSize(mGLTextureView.getWidth(),
                    mGLTextureView.getHeight());
        }
        mGLTextureView.setRenderer(mBokehRenderer);
        // Created with texture name 0; setPreviewSize later gives it a default buffer size.
        mPreviewSurfaceTexture = new SurfaceTexture(0);
    }
    @Override
    public void setPreviewSize(final Size previewSize) {
        Log.d(TAG, "setPreviewSize, previewSize = " + previewSize);
        // After releasePreviewGL the handler and thread are gone, so the constructor's GL setup is
        // repeated before any event is queued.
        if (!isGLReady) {
            mGLThread = new GLRenderingThread();
            mEGLHandler = new EGLHandler();
            mEGLHandler.initialize(GLESVersion.GLES20, new CustomEGLContextFactory(2));
            mEGLContextFactory = new CustomEGLContextFactory(2, mEGLHandler.getContext());
            mGLTextureView.setEGLHandler(mEGLHandler);
            mGLTextureView.setGLRenderingThread(mGLThread);
            mGLTextureView.setEGLContextFactory(mEGLContextFactory);
            mGLTextureView.setEGLContext(mEGLHandler.getContext());
            mGLTextureView.setEGLContextClientVersion(2);
            if (mGLTextureView.isAvailable()) {
                mGLTextureView.startRunnable();
            }
            isGLReady = true;
        }
        // On the GL thread, the renderer is finished and reinitialized with the engine's
        // single-camera object and the new size, for example 1920x1080.
        queueEvent(()->{
            mBokehRenderer.finish();
            mBokehRenderer.initialize(mBokehEngine.getSingleCamera(),previewSize.getWidth(),
                    previewSize.getHeight());
            if (mPreviewSurfaceTexture != null && previewSize != null) {
                mPreviewSurfaceTexture.setDefaultBufferSize(previewSize.getWidth(),
                        previewSize.getHeight());
            } else {
                Log.e(TAG, "setPreviewSize, previewSize = " + previewSize);
            }
        });
    }

    @Override
    public void setPreviewArea(Rect rect) {
        queueEvent(()->{
            mBokehRenderer.setPreviewArea(rect);
            requestRender();
        });
    }

    @Override
    public void capturePreview(PreviewCaptureRequest captureRequest) {
        queueEvent(()->{
            mBokehRenderer.capturePreview(captureRequest);
            requestRender();
        });
    }

    /**
     * Hides the ordinary preview view so that only the bokeh view is visible.
     */
    @Override
    public void changePreviewSurface() {
        View view = mActivity.findViewById(R.id.preview_content);
        view.setVisibility(View.GONE);
    }

    @Override
    public Surface getPreviewSurface() {
        // Returns null because this preview exposes no Surface of its own.
        return null;
    }

    @Override
    public void resume() {
    }

    /**
     * resume does nothing, so after a pause the GL objects come back only through setPreviewSize.
     */
    @Override
    public void pause() {
        release();
    }

    @Override
    public void release() {
        // Releasing the engine first takes its lock, so this call waits for any frame still being
        // processed before the renderer and GL objects are torn down.
        if (mBokehEngine != null){
            mBokehEngine.release();
        }
        if (mBokehRenderer != null){
            mBokehRenderer.finish();
        }
        releasePreviewGL();
    }

    @Override
    public void setFirstAvailableTimestamp(long timestamp) {

    }

    @Override
    public void releasePreviewGL(){
        // A second call after a release does nothing.
        if (!isGLReady)
            return;
        if (mGLTextureView.isAvailable()) {
            mGLTextureView.stopRunnable();
        }
        if (mGLThread != null) {
            mGLThread.finish();
            mGLThread = null;
        }
        if (mEGLHandler != null) {
            mEGLHandler.release();
            mEGLHandler = null;
        }
        isGLReady = false;
    }

    /**
     * Called by the engine after each processed frame. The orientation update and render request
     * are posted to the GL thread rather than run on the caller's thread.
     */
    @Override
    public void onPreviewCallback(final boolean frontCamera, final int degree) {
        queueEvent(()->{
            if (mBokehRenderer != null){
                mBokehRenderer.setOrientation(getDisplayOrientation(frontCamera,degree));
                mBokehRenderer.update();
                if (mGLTextureView != null) {
                    mGLTextureView.requestRender();
                }
            }
        });
    }

    /**
     * Combines the frame's device orientation with the display rotation and maps the result to an
     * EXIF orientation. Back camera, devOrientation 0, display 90: (0 - 90 + 360) % 360 = 270,
     * giving ORIENTATION_ROTATE_270. Front camera, devOrientation 270, display 90: (270 + 90 +
     * 360) % 360 = 0, giving ORIENTATION_FLIP_VERTICAL.
     */
    public int getDisplayOrientation(boolean isFrontCamera, int devOrientation) {
        int displayRotation = CameraUtil.getDisplayRotation();
        Log.d(TAG, "getDisplayOrientation, orientation = " + devOrientation + ", displayRotation = "
                + displayRotation);
        int degrees = 0;
        if (isFrontCamera){
            // Adding 360 before the modulo keeps the result non-negative. The front camera adds
            // the display rotation, while the back camera subtracts it.
            degrees = (devOrientation + displayRotation + 360) % 360;
        }else {
            degrees = (devOrientation - displayRotation + 360) % 360;
        }
        // Any angle that is not 0, 90, 180 or 270 is logged and falls back to ORIENTATION_NORMAL.
        int result = ExifInterface.ORIENTATION_NORMAL;
        if (isFrontCamera){
            // Every front-camera case maps to a flipped or transposed value instead of a plain
            // rotation.
            switch (degrees) {
                case 0: result = ExifInterface.ORIENTATION_FLIP_VERTICAL; break;
                case 90: result = ExifInterface.ORIENTATION_TRANSPOSE; break;
                case 180: result = ExifInterface.ORIENTATION_FLIP_HORIZONTAL; break;
                case 270: result = ExifInterface.ORIENTATION_TRANSVERSE; break;
                default:
                    Log.e(TAG, "Display rotation is invalid: " + degrees);
                    break;
            }
        }else {
            switch (degrees) {
                case 0: break;
                case 90: result = ExifInterface.ORIENTATION_ROTATE_90; break;
                case 180: result = ExifInterface.ORIENTATION_ROTATE_180; break;
                case 270: result = ExifInterface.ORIENTATION_ROTATE_270; break;
                default:
                    Log.e(TAG, "Display rotation is invalid: " + degrees);
                    break;
            }
        }
        Log.d(TAG, String.format(Locale.US, "getDisplayOrientation() %d + %d -> %d = %d",
                displayRotation, devOrientation, degrees, result));
        return result;
    }

    /**
     * If the view is null, the runnable is dropped without being run.
     */
    public void queueEvent(Runnable r) {
        if (mGLTextureView != null)
            mGLTextureView.queueEvent(r);
    }

    public void requestRender() {
        if (mGLTextureView != null)
            mGLTextureView.requestRender();
    }
}
