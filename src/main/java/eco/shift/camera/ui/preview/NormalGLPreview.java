/*
 * Shows the camera preview for every mode but bokeh by drawing frames from a detached
 * SurfaceTexture through an external-texture shader onto the GLTextureView. The constructor,
 * resume and setPreviewSize build the GL thread, EGLHandler and SurfaceTexture lazily, and
 * setPreviewSize must set the buffer size before a session is built on getPreviewSurface. Each new
 * camera frame requests a draw, and PreviewRenderer on the GL thread attaches the texture, latches
 * the frame, draws it into the preview area and then answers queued capture requests. pause tears
 * down only GL, while release also drops the Surface, so a session built on the old Surface can't
 * outlive release.
 */
package eco.shift.camera.ui.preview;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Size;
import android.view.Surface;
import android.view.View;

import eco.shift.camera.R;
import eco.shift.camera.debug.Log;
import eco.shift.camera.ui.egl.CustomEGLContextFactory;
import eco.shift.camera.ui.egl.EGLHandler;
import eco.shift.camera.ui.egl.GLESVersion;
import eco.shift.camera.ui.egl.GLRenderingThread;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The preview of every mode but bokeh. The camera streams into a Surface made from a
 * SurfaceTexture, which exists from construction on, so a session can be built at once; the GL
 * thread draws each new frame of it into the preview area of preview_content.
 */
public class NormalGLPreview implements Preview {
    private static final String TAG = "NormalGLPreview";
    /**
     * Passes positions through and maps each texture coordinate by the SurfaceTexture's transform
     * matrix, which carries the crop, rotation and flip of the camera buffer; aPos and aTex are
     * the names drawQuad looks up.
     */
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 aPos;\n"
            + "attribute vec4 aTex;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "varying vec2 vTex;\n"
            + "void main() {\n"
            + "    gl_Position = aPos;\n"
            + "    vTex = (uTexMatrix * aTex).xy;\n"
            + "}\n";
    /**
     * Frames of a SurfaceTexture can only be sampled through GL_TEXTURE_EXTERNAL_OES, so the
     * extension line is needed and the sampler is samplerExternalOES.
     */
    private static final String FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTex;\n"
            + "uniform samplerExternalOES sTex;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTex, vTex);\n"
            + "}\n";
    /**
     * The full 0..1 range in drawQuad's corner order; uTexMatrix turns it into the part of the
     * buffer to show.
     */
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final Activity mActivity;
    private final GLTextureView mGLTextureView;
    private final PreviewRenderer mRenderer = new PreviewRenderer();
    private GLRenderingThread mGLThread;
    /**
     * Volatile because capturePreview reads it on the caller's thread while releasePreviewGL may
     * clear it.
     */
    private volatile EGLHandler mEGLHandler;
    private boolean isGLReady;
    private volatile SurfaceTexture mSurfaceTexture;
    private Surface mPreviewSurface;
    private Size mPreviewSize;
    /**
     * Stays 0 until set, so every frame passes the check in onDrawFrame.
     */
    private volatile long mFirstAvailableTimestamp;

    public NormalGLPreview(Activity activity) {
        mActivity = activity;
        mGLTextureView = activity.findViewById(R.id.preview_content);
        mGLTextureView.setVisibility(View.VISIBLE);
        mGLTextureView.setRenderer(mRenderer);
        initGL();
        // GL comes first, so the first frame-available callback of the new texture finds a GL
        // thread to queue its draw on.
        createPreviewSurface();
    }

    /**
     * Same set-up as BokehGLPreview: a context shared through the EGLHandler's.
     */
    private synchronized void initGL() {
        // Makes repeat calls from resume and setPreviewSize no-ops until releasePreviewGL clears
        // the flag.
        if (isGLReady) {
            return;
        }
        mGLThread = new GLRenderingThread();
        mEGLHandler = new EGLHandler();
        mEGLHandler.initialize(GLESVersion.GLES20, new CustomEGLContextFactory(2));
        mGLTextureView.setEGLHandler(mEGLHandler);
        mGLTextureView.setGLRenderingThread(mGLThread);
        // GLTextureView prefers the factory, so the plain shared context is only its fallback;
        // both point at the handler's context.
        mGLTextureView.setEGLContextFactory(
                new CustomEGLContextFactory(2, mEGLHandler.getContext()));
        mGLTextureView.setEGLContext(mEGLHandler.getContext());
        mGLTextureView.setEGLContextClientVersion(2);
        // When the TextureView already has its surface, onSurfaceTextureAvailable will not fire
        // again, so the EGL surface is started here.
        if (mGLTextureView.isAvailable()) {
            mGLTextureView.startRunnable();
        }
        isGLReady = true;
    }

    /**
     * Detached, so the GL thread attaches it to its own texture whenever its context is made.
     */
    private synchronized void createPreviewSurface() {
        if (mSurfaceTexture != null) {
            return;
        }
        SurfaceTexture surfaceTexture = new SurfaceTexture(false);
        // A texture made again after release takes the last known size, so a session rebuilt on it
        // gets the same buffer.
        if (mPreviewSize != null) {
            surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        }
        // Requests made while a draw is pending fold into it, so a burst of frames costs at most
        // one queued draw at a time.
        surfaceTexture.setOnFrameAvailableListener(texture -> mGLTextureView.requestRender());
        mPreviewSurface = new Surface(surfaceTexture);
        // Published last, after its Surface exists, because the GL thread reads this volatile
        // field without taking the lock.
        mSurfaceTexture = surfaceTexture;
        Log.d(TAG, "createPreviewSurface, preview surface ready: " + mPreviewSurface);
    }

    /**
     * The buffer size is set here, before the session is built on it, not on the GL thread.
     */
    @Override
    public synchronized void setPreviewSize(Size previewSize) {
        Log.d(TAG, "setPreviewSize, previewSize = " + previewSize);
        initGL();
        createPreviewSurface();
        // Kept for a texture made later; a null size leaves the current buffer size as it is.
        mPreviewSize = previewSize;
        if (previewSize != null) {
            mSurfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        }
    }

    @Override
    public void setPreviewArea(Rect rect) {
        // Copied into the renderer's rect on the GL thread, so the area only changes between
        // draws.
        mGLTextureView.queueEvent(() -> mRenderer.mPreviewArea.set(rect));
        mGLTextureView.requestRender();
    }

    /**
     * Without GL nothing can be read, so the request is answered with null at once and the
     * caller goes on.
     */
    @Override
    public void capturePreview(PreviewCaptureRequest captureRequest) {
        EGLHandler handler = mEGLHandler;
        // EGL_NO_CONTEXT here means initialize failed to make a context.
        if (handler == null || handler.getContext() == EGL10.EGL_NO_CONTEXT) {
            captureRequest.callback.onCallback(null);
            return;
        }
        // Queued before the draw, so the request is in the list when that draw runs and reads back
        // the frame it has just drawn.
        mGLTextureView.queueEvent(() -> mRenderer.capturePreview(captureRequest));
        mGLTextureView.requestRender();
    }

    @Override
    public void changePreviewSurface() {
        mGLTextureView.setVisibility(View.VISIBLE);
        // Only one of the two preview views is visible at a time.
        mActivity.findViewById(R.id.bokeh_preview_content).setVisibility(View.GONE);
    }

    @Override
    public synchronized Surface getPreviewSurface() {
        createPreviewSurface();
        return mPreviewSurface;
    }

    @Override
    public void resume() {
        initGL();
        createPreviewSurface();
    }

    @Override
    public void pause() {
        releasePreviewGL();
    }

    /**
     * The next setPreviewSize, getPreviewSurface or resume makes a new Surface.
     */
    @Override
    public synchronized void release() {
        releasePreviewGL();
        if (mSurfaceTexture != null) {
            // The Surface goes before the SurfaceTexture it was made from.
            mPreviewSurface.release();
            mSurfaceTexture.release();
            mPreviewSurface = null;
            mSurfaceTexture = null;
        }
    }

    @Override
    public void setFirstAvailableTimestamp(long timestamp) {
        mFirstAvailableTimestamp = timestamp;
    }

    /**
     * The texture is detached while the GL context is still current; finish waits for that.
     */
    @Override
    public synchronized void releasePreviewGL() {
        if (!isGLReady) {
            return;
        }
        // Queue order matters: detach runs while the view's context is still current, stopRunnable
        // then destroys the surface and context, and finish waits for both.
        mGLTextureView.queueEvent(mRenderer::detach);
        mGLTextureView.stopRunnable();
        mGLThread.finish();
        mGLThread = null;
        // The handler's context is destroyed only after the thread has finished and the view's
        // context that shares with it is gone.
        mEGLHandler.release();
        mEGLHandler = null;
        isGLReady = false;
    }

    /**
     * Runs on the GL thread only.
     */
    private class PreviewRenderer implements GLSurfaceView.Renderer {
        private final Rect mPreviewArea = new Rect();
        private final float[] mTexMatrix = new float[16];
        private final List<PreviewCaptureRequest> mRequests = new ArrayList<>();
        private SurfaceTexture mAttached;
        private int mProgram;
        private int mTexture;
        private int mViewHeight;

        private void capturePreview(PreviewCaptureRequest request) {
            // A request queued after the surface was destroyed would never be served by a draw, so
            // it is answered at once.
            if (!EGLHandler.isContextCurrent()) {
                Log.w(TAG, "capturePreview, no GL context");
                request.callback.onCallback(null);
                return;
            }
            mRequests.add(request);
        }

        /**
         * Pending requests get null: no draw follows on this context.
         */
        private void detach() {
            if (mAttached != null) {
                mAttached.detachFromGLContext();
                mAttached = null;
            }
            for (PreviewCaptureRequest request : mRequests) {
                request.callback.onCallback(null);
            }
            mRequests.clear();
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // A failed compile leaves 0, and onDrawFrame then only clears to black.
            mProgram = GLTextureView.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mTexture = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // The height turns the preview area's top-down y into GL's bottom-up y: in a 2000 px
            // tall view, an area ending at 1800 gets viewport y 200.
            mViewHeight = height;
        }

        /**
         * Frames older than the first one of the session keep the old size, so they are not
         * shown.
         */
        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            SurfaceTexture surfaceTexture = mSurfaceTexture;
            if (surfaceTexture != null && mProgram != 0) {
                // releasePreviewGL detaches before a new texture or context comes.
                if (mAttached != surfaceTexture) {
                    // A texture attached to another context would throw here; detach clears
                    // mAttached so a new context attaches again.
                    surfaceTexture.attachToGLContext(mTexture);
                    mAttached = surfaceTexture;
                }
                // Latches the newest frame into mTexture; it must run on the thread whose context
                // the texture is attached to.
                surfaceTexture.updateTexImage();
                // With a first timestamp of 5000, a frame stamped 4990 is latched but not drawn,
                // so the area stays black.
                if (surfaceTexture.getTimestamp() >= mFirstAvailableTimestamp) {
                    surfaceTexture.getTransformMatrix(mTexMatrix);
                    GLES20.glViewport(mPreviewArea.left, mViewHeight - mPreviewArea.bottom,
                            mPreviewArea.width(), mPreviewArea.height());
                    GLES20.glUseProgram(mProgram);
                    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTexMatrix"),
                            1, false, mTexMatrix, 0);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
                    GLTextureView.drawQuad(mProgram, TEX_COORDS);
                }
            }
            // Requests are read after the draw, so each gets this frame; readPixels gives null for
            // an empty preview area.
            for (PreviewCaptureRequest request : mRequests) {
                request.callback.onCallback(
                        GLTextureView.readPixels(mPreviewArea, mViewHeight, request));
            }
            mRequests.clear();
        }
    }
}
