package eco.shift.camera.ui.focus;

import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Base of the focus ring, the metering point and the exposure slider. They paint with their own
 * paints, so the base only answers the Drawable plumbing: translucent, and no alpha or colour
 * filter unless a subclass handles it.
 */
public abstract class AicDrawable extends Drawable {

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }
}
