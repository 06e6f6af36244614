package eco.shift.camera.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

/**
 * Round preview of the last photo or video in the bottom bar; a click opens it.
 */
public class ThumbnailView extends RotateImageView {
    /**
     * Scale a new thumbnail grows from when it is animated in.
     */
    private static final float START_SCALE = 0.5f;

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBitmap(Bitmap bitmap, boolean animation) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        drawable.setCircular(true);
        setImageDrawable(drawable);
        if (animation) {
            setScaleX(START_SCALE);
            setScaleY(START_SCALE);
            animate().scaleX(1f).scaleY(1f).setDuration(ANIMATION_DURATION).start();
        }
    }
}
