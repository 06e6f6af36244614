// Stand-in for the device's camcorder profiles (media_profiles.xml): CamcorderProfile entries
// for the video sizes the app offers (480p, 720p, 1080p; 60 fps and 4K are derived from them by
// the app), for each given camera id, through Robolectric's ShadowCamcorderProfile. Robolectric
// clears them after every test; FakeCameras.install adds them with the cameras.
package eco.shift.camera.host;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import org.robolectric.shadows.ShadowCamcorderProfile;

public final class VideoProfiles {

    private VideoProfiles() {
    }

    public static void addFor(String... cameraIds) {
        for (String id : cameraIds) {
            int cameraId = Integer.parseInt(id);
            add(cameraId, CamcorderProfile.QUALITY_480P, 720, 480, 2000000);
            add(cameraId, CamcorderProfile.QUALITY_720P, 1280, 720, 12000000);
            add(cameraId, CamcorderProfile.QUALITY_1080P, 1920, 1080, 17000000);
            add(cameraId, CamcorderProfile.QUALITY_LOW, 720, 480, 2000000);
            add(cameraId, CamcorderProfile.QUALITY_HIGH, 1920, 1080, 17000000);
        }
    }

    private static void add(int cameraId, int quality, int width, int height, int bitRate) {
        ShadowCamcorderProfile.addProfile(cameraId, quality, ShadowCamcorderProfile.createProfile(
                30 /* duration s */, quality, MediaRecorder.OutputFormat.MPEG_4,
                MediaRecorder.VideoEncoder.H264, bitRate, 30, width, height,
                MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
    }
}
