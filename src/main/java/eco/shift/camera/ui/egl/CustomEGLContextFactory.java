/*
 * Creates and destroys the EGL contexts for a GLSurfaceView, choosing an OpenGL ES 1.x or 2.0
 * context from an integer version and optionally sharing objects with another context. The
 * constructor fixes the version; GLSurfaceView then calls createContext when it needs a context
 * and destroyContext when releasing it.
 */
package eco.shift.camera.ui.egl;

import android.opengl.GLSurfaceView;

import eco.shift.camera.debug.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class CustomEGLContextFactory implements GLSurfaceView.EGLContextFactory {

    private static final String TAG = "CustomEGLContextFactory";
    private GLESVersion mGLESVersion = GLESVersion.GLES10;
    /**
     * EGL_NO_CONTEXT means new contexts share nothing; because the field is public, a value set
     * later affects only contexts created afterwards.
     */
    public EGLContext mSharedContext = EGL10.EGL_NO_CONTEXT;

    public CustomEGLContextFactory(int glesVersion) {
        switch (glesVersion) {
            case 1:
                mGLESVersion = GLESVersion.GLES10;
                break;
            case 2:
                mGLESVersion = GLESVersion.GLES20;
                break;
            default:
                // Only 1 and 2 are accepted; passing 3, for example, throws here.
                throw new UnsupportedOperationException("Unsupported version");
        }
    }

    public CustomEGLContextFactory(int glesVersion, EGLContext sharedContext) {
        switch (glesVersion) {
            case 1:
                mGLESVersion = GLESVersion.GLES10;
                break;
            case 2:
                mGLESVersion = GLESVersion.GLES20;
                break;
            default:
                throw new UnsupportedOperationException("Unsupported version");
        }
        mSharedContext = sharedContext;
    }

    @Override
    public EGLContext createContext(final EGL10 egl, final EGLDisplay display, final EGLConfig config) {
        // For GLES10 the attribute list is null, so EGL defaults apply.
        return egl.eglCreateContext(display, config, mSharedContext, mGLESVersion.getContextAttributeList());
    }

    @Override
    public void destroyContext(final EGL10 egl, final EGLDisplay display, final EGLContext context) {
        // A failed destroy is only logged, so teardown carries on.
        if (!egl.eglDestroyContext(display, context)) {
            Log.e(TAG, "display:" + display + " context: " + context);
        }
    }
}
