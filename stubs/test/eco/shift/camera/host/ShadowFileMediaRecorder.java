// Stand-in for the device's media recorder service behind android.media.MediaRecorder: a
// Robolectric shadow (Robolectric's state-keeping recorder, plus a file) whose stop() writes an
// MP4 from what the recorder was given. The frames are those the capture rate takes in the
// recorded (not paused) time, played at the video frame rate in the video size, turned by the
// orientation hint. Like the real recorder, stop() throws when not one frame was taken, and a
// recording that reaches its maximum duration or file size takes no more frames and tells the
// info listener, on the recording thread's looper.
package eco.shift.camera.host;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class ShadowFileMediaRecorder extends ShadowMediaRecorder {

    @RealObject
    private MediaRecorder mRecorder;

    private double mCaptureRate = -1;
    private int mOrientationHint;
    private long mStartTime;
    private long mPauseStart;
    private long mPausedTime;
    private boolean mPaused;
    private int mRecording;

    @Implementation
    protected void setCaptureRate(double fps) {
        mCaptureRate = fps;
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
        mOrientationHint = degrees;
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        mStartTime = SystemClock.uptimeMillis();
        mPausedTime = 0;
        mPaused = false;
        if (getMaxDuration() > 0 || getMaxFileSize() > 0) {
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            int recording = ++mRecording;
            new Handler(looper).postDelayed(() -> checkLimits(recording),
                    getMaxFileSize() > 0 ? 100 : getMaxDuration());
        }
    }

    /**
     * Tells the info listener once the recorded, unpaused time of this recording reaches the
     * maximum duration, or its next frame would not fit in the maximum file size; looks again
     * when the duration will next be reached, or a moment later for the size.
     */
    private void checkLimits(int recording) {
        if (recording != mRecording || getState() != STATE_RECORDING) {
            return;
        }
        long left = getMaxDuration() > 0 ? getMaxDuration() - recordedMs() : Long.MAX_VALUE;
        boolean full = getMaxFileSize() > 0 && mp4(frames() + 1).length > getMaxFileSize();
        if (mPaused || (left > 0 && !full)) {
            new Handler(Looper.myLooper()).postDelayed(() -> checkLimits(recording),
                    getMaxFileSize() > 0 ? 100 : Math.max(left, 100));
        } else if (getInfoListener() != null) {
            getInfoListener().onInfo(mRecorder, full
                    ? MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED
                    : MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        }
    }

    private int frames() {
        int frameRate = getVideoFrameRate() > 0 ? getVideoFrameRate() : 30;
        double captureRate = mCaptureRate > 0 ? mCaptureRate : frameRate;
        return (int) (recordedMs() * captureRate / 1000);
    }

    private byte[] mp4(int frames) {
        return Mp4Writer.write(getVideoWidth(), getVideoHeight(),
                getVideoFrameRate() > 0 ? getVideoFrameRate() : 30, frames, mOrientationHint);
    }

    private long recordedMs() {
        long paused = mPausedTime + (mPaused ? SystemClock.uptimeMillis() - mPauseStart : 0);
        long recorded = SystemClock.uptimeMillis() - mStartTime - paused;
        return getMaxDuration() > 0 ? Math.min(recorded, getMaxDuration()) : recorded;
    }

    @Implementation
    protected void pause() {
        if (!mPaused) {
            mPaused = true;
            mPauseStart = SystemClock.uptimeMillis();
        }
    }

    @Implementation
    protected void resume() {
        if (mPaused) {
            mPaused = false;
            mPausedTime += SystemClock.uptimeMillis() - mPauseStart;
        }
    }

    @Override
    @Implementation
    protected void stop() {
        if (getState() != STATE_RECORDING) {
            throw new IllegalStateException("stop called in state " + getState());
        }
        resume();
        int frames = frames();
        super.stop();
        if (frames < 1) {
            throw new RuntimeException("stop failed: no frame recorded");
        }
        byte[] mp4 = mp4(frames);
        while (getMaxFileSize() > 0 && frames > 1 && mp4.length > getMaxFileSize()) {
            mp4 = mp4(--frames);
        }
        try {
            FileDescriptor fd = getOutputFileDescriptor();
            if (fd != null) {
                // The descriptor belongs to the app, which closes it.
                FileOutputStream out = new FileOutputStream(fd);
                out.write(mp4);
                out.flush();
            } else {
                try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                    out.write(mp4);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("stop failed: " + e.getMessage(), e);
        }
    }
}
