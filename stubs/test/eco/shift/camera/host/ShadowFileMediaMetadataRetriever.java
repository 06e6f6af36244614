// Stand-in for the device's media retriever behind android.media.MediaMetadataRetriever: a
// Robolectric shadow whose frame of a video is the frame the recorder stand-in
// (ShadowFileMediaRecorder) wrote into it: mid-grey, at the size the video shows.
package eco.shift.camera.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;
import java.io.InputStream;

@Implements(MediaMetadataRetriever.class)
public class ShadowFileMediaMetadataRetriever extends ShadowMediaMetadataRetriever {

    private int[] mVideo;

    @Override
    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            mVideo = Mp4Writer.read(in.readAllBytes());
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Bitmap frame = Bitmap.createBitmap(mVideo[0], mVideo[1], Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(128, 128, 128));
        return frame;
    }
}
