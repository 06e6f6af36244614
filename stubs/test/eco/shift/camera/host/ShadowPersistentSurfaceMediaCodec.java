// Stand-in for the device's codec service behind MediaCodec.createPersistentInputSurface: a
// Robolectric shadow of MediaCodec (Robolectric's own codec shadow, plus this one call) that
// gives a real MediaCodec.PersistentSurface, which MediaRecorder.setInputSurface insists on.
package eco.shift.camera.host;

import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCodec.class)
public class ShadowPersistentSurfaceMediaCodec extends ShadowMediaCodec {

    @Implementation
    protected static Surface native_createPersistentInputSurface() {
        Class<? extends Surface> persistentSurface = ReflectionHelpers.loadClass(
                MediaCodec.class.getClassLoader(), "android.media.MediaCodec$PersistentSurface")
                .asSubclass(Surface.class);
        return ReflectionHelpers.callConstructor(persistentSurface);
    }
}
