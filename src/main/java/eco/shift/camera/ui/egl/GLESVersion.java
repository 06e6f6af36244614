package eco.shift.camera.ui.egl;

import android.opengl.EGL14;

public enum GLESVersion {
    GLES10 {
        @Override
        public int[] getContextAttributeList() {
            // A null attribute list leaves EGL to its default client version.
            return null;
        }
    },

    GLES20 {
        @Override
        public int[] getContextAttributeList() {
            // Requests client version 2; the list must end with EGL_NONE.
            return new int[] {
                    EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            };
        }
    };
    private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    public abstract int[] getContextAttributeList();
}
