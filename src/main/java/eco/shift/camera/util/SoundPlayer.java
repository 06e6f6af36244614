package eco.shift.camera.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaActionSound;
import android.media.SoundPool;
import android.util.SparseIntArray;

import eco.shift.camera.R;

/**
 * Plays the capture cues by number: 1 shutter, 2 timer tick, 3 last timer second, 4 recording
 * start, 5 recording stop. The timer cues are the app's raw sounds in a SoundPool; the others
 * are the system camera sounds.
 */
public class SoundPlayer {
    public static final int SOUND_SHUTTER = 1;
    public static final int SOUND_TIMER_INCREMENT = 2;
    public static final int SOUND_TIMER_FINAL_SECOND = 3;
    public static final int SOUND_RECORD_START = 4;
    public static final int SOUND_RECORD_STOP = 5;

    private static final int MAX_STREAMS = 2;

    private final SoundPool mSoundPool;
    private final MediaActionSound mMediaActionSound;
    // Cue number to SoundPool sample id.
    private final SparseIntArray mSampleIds = new SparseIntArray();

    public SoundPlayer(Context context) {
        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(MAX_STREAMS)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        mSampleIds.put(SOUND_TIMER_INCREMENT, mSoundPool.load(context, R.raw.timer_increment, 1));
        mSampleIds.put(SOUND_TIMER_FINAL_SECOND,
                mSoundPool.load(context, R.raw.timer_final_second, 1));
        mMediaActionSound = new MediaActionSound();
        // Loaded ahead so the first shutter is not late.
        mMediaActionSound.load(MediaActionSound.SHUTTER_CLICK);
    }

    /**
     * An unknown number plays nothing.
     */
    public void playSound(int soundId) {
        switch (soundId) {
            case SOUND_SHUTTER:
                mMediaActionSound.play(MediaActionSound.SHUTTER_CLICK);
                break;
            case SOUND_RECORD_START:
                mMediaActionSound.play(MediaActionSound.START_VIDEO_RECORDING);
                break;
            case SOUND_RECORD_STOP:
                mMediaActionSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
                break;
            case SOUND_TIMER_INCREMENT:
            case SOUND_TIMER_FINAL_SECOND:
                mSoundPool.play(mSampleIds.get(soundId), 1.0f, 1.0f, 0, 0, 1.0f);
                break;
            default:
                break;
        }
    }

    public void release() {
        mSoundPool.release();
        mMediaActionSound.release();
    }
}
