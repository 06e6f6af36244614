package eco.shift.camera.ui.egl;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import eco.shift.camera.debug.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Holds the EGL display, an RGBA8888 config and one context that a GLTextureView's own context
 * shares objects with. A failed EGL call is logged and leaves no config and EGL_NO_CONTEXT, so
 * callers go on without GL rather than fail.
 */
public class EGLHandler {
    private static final String TAG = "EGLHandler";

    private EGL10 mEgl;
    private EGLDisplay mDisplay = EGL10.EGL_NO_DISPLAY;
    private EGLConfig mConfig;
    private EGLContext mContext = EGL10.EGL_NO_CONTEXT;
    private GLSurfaceView.EGLContextFactory mFactory;

    public void initialize(GLESVersion version, GLSurfaceView.EGLContextFactory factory) {
        mFactory = factory;
        mEgl = (EGL10) EGLContext.getEGL();
        mDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (mDisplay == EGL10.EGL_NO_DISPLAY
                || !mEgl.eglInitialize(mDisplay, new int[2])) {
            Log.e(TAG, "initialize, no EGL display, error = " + mEgl.eglGetError());
            mDisplay = EGL10.EGL_NO_DISPLAY;
            return;
        }
        int renderableType = version == GLESVersion.GLES20
                ? EGL14.EGL_OPENGL_ES2_BIT : EGL14.EGL_OPENGL_ES_BIT;
        int[] attribs = {
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, renderableType,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!mEgl.eglChooseConfig(mDisplay, attribs, configs, 1, count) || count[0] == 0) {
            Log.e(TAG, "initialize, no EGL config, error = " + mEgl.eglGetError());
            return;
        }
        mConfig = configs[0];
        EGLContext context = factory.createContext(mEgl, mDisplay, mConfig);
        if (context == null || context == EGL10.EGL_NO_CONTEXT) {
            Log.e(TAG, "initialize, no EGL context, error = " + mEgl.eglGetError());
            return;
        }
        mContext = context;
    }

    /**
     * True on a thread where a GL context is current, so GL can be read there.
     */
    public static boolean isContextCurrent() {
        return ((EGL10) EGLContext.getEGL()).eglGetCurrentContext() != EGL10.EGL_NO_CONTEXT;
    }

    public EGL10 getEGL() {
        return mEgl;
    }

    public EGLDisplay getDisplay() {
        return mDisplay;
    }

    /**
     * Null when initialize found no config.
     */
    public EGLConfig getConfig() {
        return mConfig;
    }

    public EGLContext getContext() {
        return mContext;
    }

    /**
     * The display is not terminated: other contexts of this process may still use it.
     */
    public void release() {
        if (mContext != EGL10.EGL_NO_CONTEXT) {
            mFactory.destroyContext(mEgl, mDisplay, mContext);
            mContext = EGL10.EGL_NO_CONTEXT;
        }
    }
}
