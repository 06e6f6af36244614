package eco.shift.camera.ui.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.TextureView;

import eco.shift.camera.debug.Log;
import eco.shift.camera.ui.egl.EGLHandler;
import eco.shift.camera.ui.egl.GLESVersion;
import eco.shift.camera.ui.egl.GLRenderingThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView drawn like a GLSurfaceView, but on a GLRenderingThread it is given and with an
 * EGL context that shares objects with the EGLHandler's. Every GL call runs on that thread: the
 * render loop is one queued draw per requestRender, so queued events and draws keep their order.
 * Without a working EGL surface nothing is drawn, and queued events still run.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "GLTextureView";
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    private EGLHandler mEGLHandler;
    private GLRenderingThread mGLThread;
    private GLSurfaceView.EGLContextFactory mEGLContextFactory;
    private EGLContext mSharedContext = EGL10.EGL_NO_CONTEXT;
    private int mEGLContextClientVersion = 2;
    private volatile GLSurfaceView.Renderer mRenderer;
    private final AtomicBoolean mRenderRequested = new AtomicBoolean(false);

    // Touched only on the GL thread.
    private EGL10 mEgl;
    private EGLDisplay mEglDisplay;
    private EGLConfig mEglConfig;
    private EGLContext mEglContext = EGL10.EGL_NO_CONTEXT;
    private EGLSurface mEglSurface = EGL10.EGL_NO_SURFACE;
    private GLSurfaceView.Renderer mCreatedRenderer;
    private int mWidth;
    private int mHeight;
    private boolean mSizeChanged;

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setEGLHandler(EGLHandler handler) {
        mEGLHandler = handler;
    }

    /**
     * A draw pending on an old, finished thread never runs, so a new thread starts with none.
     */
    public void setGLRenderingThread(GLRenderingThread thread) {
        mGLThread = thread;
        mRenderRequested.set(false);
    }

    public void setEGLContextFactory(GLSurfaceView.EGLContextFactory factory) {
        mEGLContextFactory = factory;
    }

    /**
     * The context shared with when no factory is set.
     */
    public void setEGLContext(EGLContext context) {
        mSharedContext = context;
    }

    public void setEGLContextClientVersion(int version) {
        mEGLContextClientVersion = version;
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
    }

    /**
     * Makes this view's surface current on the GL thread. Needs the view to be available;
     * onSurfaceTextureAvailable calls it otherwise.
     */
    public void startRunnable() {
        final SurfaceTexture surface = getSurfaceTexture();
        final int width = getWidth();
        final int height = getHeight();
        queueEvent(() -> {
            if (mEglSurface != EGL10.EGL_NO_SURFACE) {
                return;
            }
            if (!createSurface(surface)) {
                destroySurface();
                return;
            }
            mWidth = width;
            mHeight = height;
        });
        requestRender();
    }

    public void stopRunnable() {
        queueEvent(this::destroySurface);
    }

    /**
     * Requests made before the pending draw has run are served by it. A renderer set after the
     * start, as BokehGLPreview does, is told of the surface on its first draw.
     */
    public void requestRender() {
        if (!mRenderRequested.compareAndSet(false, true)) {
            return;
        }
        queueEvent(() -> {
            mRenderRequested.set(false);
            GLSurfaceView.Renderer renderer = mRenderer;
            if (mEglSurface == EGL10.EGL_NO_SURFACE || renderer == null) {
                return;
            }
            GL10 gl = (GL10) mEglContext.getGL();
            if (renderer != mCreatedRenderer) {
                renderer.onSurfaceCreated(gl, mEglConfig);
                mCreatedRenderer = renderer;
                mSizeChanged = true;
            }
            if (mSizeChanged) {
                renderer.onSurfaceChanged(gl, mWidth, mHeight);
                mSizeChanged = false;
            }
            renderer.onDrawFrame(gl);
            if (!mEgl.eglSwapBuffers(mEglDisplay, mEglSurface)) {
                Log.e(TAG, "eglSwapBuffers failed, error = " + mEgl.eglGetError());
            }
        });
    }

    public void queueEvent(Runnable r) {
        if (mGLThread == null) {
            Log.e(TAG, "queueEvent, no GL thread");
            return;
        }
        mGLThread.queueEvent(r);
    }

    private boolean createSurface(SurfaceTexture surface) {
        if (mEGLHandler == null || mEGLHandler.getConfig() == null || surface == null) {
            Log.e(TAG, "createSurface, no EGL config or surface");
            return false;
        }
        mEgl = mEGLHandler.getEGL();
        mEglDisplay = mEGLHandler.getDisplay();
        mEglConfig = mEGLHandler.getConfig();
        if (mEGLContextFactory != null) {
            mEglContext = mEGLContextFactory.createContext(mEgl, mEglDisplay, mEglConfig);
        } else {
            GLESVersion version = mEGLContextClientVersion == 2
                    ? GLESVersion.GLES20 : GLESVersion.GLES10;
            mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, mSharedContext,
                    version.getContextAttributeList());
        }
        if (mEglContext == null || mEglContext == EGL10.EGL_NO_CONTEXT) {
            Log.e(TAG, "eglCreateContext failed, error = " + mEgl.eglGetError());
            mEglContext = EGL10.EGL_NO_CONTEXT;
            return false;
        }
        mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, surface, null);
        if (mEglSurface == null || mEglSurface == EGL10.EGL_NO_SURFACE) {
            Log.e(TAG, "eglCreateWindowSurface failed, error = " + mEgl.eglGetError());
            mEglSurface = EGL10.EGL_NO_SURFACE;
            return false;
        }
        if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            Log.e(TAG, "eglMakeCurrent failed, error = " + mEgl.eglGetError());
            return false;
        }
        return true;
    }

    /**
     * Like CustomEGLContextFactory, a failed destroy is only logged so teardown goes on.
     */
    private void destroySurface() {
        if (mEgl == null) {
            return;
        }
        mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                EGL10.EGL_NO_CONTEXT);
        if (mEglSurface != EGL10.EGL_NO_SURFACE) {
            if (!mEgl.eglDestroySurface(mEglDisplay, mEglSurface)) {
                Log.e(TAG, "eglDestroySurface failed, error = " + mEgl.eglGetError());
            }
            mEglSurface = EGL10.EGL_NO_SURFACE;
        }
        if (mEglContext != EGL10.EGL_NO_CONTEXT) {
            if (mEGLContextFactory != null) {
                mEGLContextFactory.destroyContext(mEgl, mEglDisplay, mEglContext);
            } else if (!mEgl.eglDestroyContext(mEglDisplay, mEglContext)) {
                Log.e(TAG, "eglDestroyContext failed, error = " + mEgl.eglGetError());
            }
            mEglContext = EGL10.EGL_NO_CONTEXT;
        }
        mCreatedRenderer = null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (mGLThread != null) {
            startRunnable();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        queueEvent(() -> {
            mWidth = width;
            mHeight = height;
            mSizeChanged = true;
        });
        requestRender();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopRunnable();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Compiles and links a program whose vertex shader takes the attributes aPos and aTex. Returns
     * 0 on failure, which draws nothing.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        int[] types = {GLES20.GL_VERTEX_SHADER, GLES20.GL_FRAGMENT_SHADER};
        String[] sources = {vertexSource, fragmentSource};
        for (int i = 0; i < 2; i++) {
            int shader = GLES20.glCreateShader(types[i]);
            GLES20.glShaderSource(shader, sources[i]);
            GLES20.glCompileShader(shader);
            int[] status = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
            if (status[0] == 0) {
                Log.e(TAG, "createProgram, " + GLES20.glGetShaderInfoLog(shader));
                return 0;
            }
            GLES20.glAttachShader(program, shader);
        }
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "createProgram, " + GLES20.glGetProgramInfoLog(program));
            return 0;
        }
        return program;
    }

    /**
     * Draws the full viewport with the program; texCoords gives the corners bottom-left,
     * bottom-right, top-left, top-right.
     */
    public static void drawQuad(int program, float[] texCoords) {
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        int tex = GLES20.glGetAttribLocation(program, "aTex");
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, floatBuffer(QUAD));
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 0, floatBuffer(texCoords));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Reads the drawn preview area back for a capture request: scaled down by inSampleSize,
     * blurred for TYPE_PREVIEW_BLUR, mirrored back when mirror is cleared, and rotated by the
     * request's orientation.
     */
    public static Bitmap readPixels(Rect area, int viewHeight, PreviewCaptureRequest request) {
        int width = area.width();
        int height = area.height();
        if (width <= 0 || height <= 0) {
            return null;
        }
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4)
                .order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(area.left, viewHeight - area.bottom, width, height,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        float scale = 1f / Math.max(1, request.inSampleSize);
        Matrix matrix = new Matrix();
        // GL rows run bottom-up.
        matrix.postScale(request.mirror ? scale : -scale, -scale);
        matrix.postRotate(request.orientation);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        if (request.requestType == PreviewCaptureRequest.TYPE_PREVIEW_BLUR) {
            // Shrinking hard and stretching back with filtering blurs cheaply.
            Bitmap small = Bitmap.createScaledBitmap(result,
                    Math.max(1, result.getWidth() / 8), Math.max(1, result.getHeight() / 8), true);
            result = Bitmap.createScaledBitmap(small, result.getWidth(), result.getHeight(), true);
        }
        return result;
    }
}
