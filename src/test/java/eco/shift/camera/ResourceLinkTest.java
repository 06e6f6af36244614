package eco.shift.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The resources are linked to the given R.java's ids: a layout inflates by its id and its views are found by theirs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceLinkTest {

    @Test
    public void layoutInflatesWithTheGivenIds() {
        Application app = RuntimeEnvironment.getApplication();
        app.setTheme(R.style.Theme_Camera);
        View root = LayoutInflater.from(app).inflate(R.layout.bokeh_mode_layout, null);
        View seekBar = root.findViewById(R.id.bokeh_seekbar);
        assertNotNull(seekBar);
        assertEquals(AppCompatSeekBar.class, seekBar.getClass());
        assertEquals("Camera", app.getString(R.string.app_name));
    }
}
