// Stand-in for the device's audio HAL parameters behind AudioManager.setParameters: Robolectric's
// audio manager shadow, taking "key=value" pairs separated by ';' as the device does, where the
// last ';' is optional (the app sends its vendor switch "IS_JM=on" without one).
package eco.shift.camera.host;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowVendorAudioManager extends ShadowAudioManager {

    @Override
    @Implementation
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
