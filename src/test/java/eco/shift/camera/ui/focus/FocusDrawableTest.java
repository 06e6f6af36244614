/*
 * Draws a FocusDrawable that was turned by a 90 degree orientation change onto a natively rendered
 * bitmap canvas, and checks that draw undoes every save and transform it makes.
 */
package eco.shift.camera.ui.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FocusDrawableTest {

    @Test
    public void aTurnedRingLeavesTheCanvasAsItFoundIt() {
        FocusDrawable ring = new FocusDrawable(RuntimeEnvironment.getApplication());
        ring.onOrientationChanged(90);
        ring.setBounds(0, 0, 100, 100);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        ring.draw(canvas);
        // A fresh canvas has save count 1 and an identity matrix; an unmatched save or a leftover
        // rotation would change one of them.
        assertEquals(1, canvas.getSaveCount());
        assertTrue(canvas.getMatrix().isIdentity());
    }
}
