package eco.shift.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import eco.shift.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Only the restore button of the confirmation reaches the listener; both buttons close it. */
@RunWith(RobolectricTestRunner.class)
public class ResetDialogTest {

    @Test
    public void onlyRestoreConfirms() {
        FragmentManager fm = Robolectric.buildActivity(FragmentActivity.class).setup().get()
                .getSupportFragmentManager();
        int[] resets = {0};

        clickInDialog(fm, resets, R.id.tv_cancel);
        assertEquals(0, resets[0]);
        assertNull(fm.findFragmentByTag("ResetDialog"));

        clickInDialog(fm, resets, R.id.tv_reset);
        assertEquals(1, resets[0]);
        assertNull(fm.findFragmentByTag("ResetDialog"));
    }

    private static void clickInDialog(FragmentManager fm, int[] resets, int buttonId) {
        ResetDialog dialog = new ResetDialog();
        dialog.setOnResetListener(() -> resets[0]++);
        dialog.show(fm, "ResetDialog");
        shadowOf(Looper.getMainLooper()).idle();
        dialog.requireView().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
