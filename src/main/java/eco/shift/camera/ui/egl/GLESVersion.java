/*
 * Maps each supported OpenGL ES version to the attribute list given to eglCreateContext: GLES20
 * requests client version 2, terminated by EGL_NONE, while GLES10 passes null.
 */
package eco.shift.camera.ui.egl;

import android.opengl.EGL14;

public enum GLESVersion {
    GLES10 {
        @Override
        public int[] getContextAttributeList() {
            return null;
        }
    },

    GLES20 {
        @Override
        public int[] getContextAttributeList() {
            return new int[] {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            };
        }
    };

    public abstract int[] getContextAttributeList();
}
