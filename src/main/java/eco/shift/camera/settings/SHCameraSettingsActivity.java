package eco.shift.camera.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import eco.shift.camera.R;

/**
 * Hosts SHCameraSettingsFragment. AppController passes, in the extra "setting_intent_data", the
 * flags that tell the fragment which categories and options the current module supports.
 */
public class SHCameraSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_settings_layout);
        // After a recreation the fragment manager brings the fragment back with its arguments.
        if (savedInstanceState == null) {
            SHCameraSettingsFragment fragment = new SHCameraSettingsFragment();
            fragment.setArguments(getIntent().getBundleExtra("setting_intent_data"));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.camera_settings, fragment)
                    .commit();
        }
    }
}
