/*
 * Builds a CameraSettingMenu in a MainActivityLayout from the application context, with a listener
 * whose low-battery answer the test can change and which counts low-battery hints, then limits the
 * menu to three keys before updateCameraSetting builds the items. Items are found by key among the
 * children of the menu group, and a SettingsManager listener records every changed key so each
 * test can see which preferences its clicks wrote.
 */
package eco.shift.camera.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import eco.shift.camera.R;
import eco.shift.camera.settings.SettingsManager;
import eco.shift.camera.ui.MainActivityLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The top setting menu as the photo module sets it up: a flash icon opens off/auto/on and the
 * pick is stored; with a low battery the flash only gives the hint; the gear flips its key, which
 * makes the controller open the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingMenuTest {
    /**
     * Every key SettingsManager reports as changed, in order; gearFlipsItsKey expects exactly one.
     */
    private final List<String> mChangedKeys = new ArrayList<>();
    private SettingsManager mSettings;
    private MainActivityLayout mRoot;
    private CameraSettingMenu mMenu;
    /**
     * Read through isLowBatteryLevel on each call, so a test can switch it between clicks.
     */
    private boolean mLowBattery = false;
    private int mLowBatteryHints = 0;

    @Before
    public void setUp() throws Exception {
        // The singleton would keep the preferences of the previous test's application.
        Field instance = SettingsManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so the object argument is null; the next instance() call then
        // builds a fresh manager.
        instance.set(null, null);
        mSettings = SettingsManager.instance();
        // Registered before the menu exists, so a key written during menu setup would be recorded
        // too; the exact list in gearFlipsItsKey shows setup writes none.
        mSettings.addListener((manager, key) -> mChangedKeys.add(key));
        mRoot = new MainActivityLayout(RuntimeEnvironment.getApplication(), null);
        mMenu = new CameraSettingMenu(mRoot, mSettings, new CameraSettingMenu.SettingMenuListener() {
            @Override
            public boolean isSecureCamera() {
                return false;
            }

            @Override
            public boolean isLowBatteryLevel() {
                return mLowBattery;
            }

            @Override
            public boolean isFlashEnable() {
                return true;
            }

            @Override
            public void onLowBatteryClick() {
                mLowBatteryHints++;
            }

            @Override
            public boolean onSettingMenuItemClick(CameraSettingMenuItem item) {
                return false;
            }
        });
        // Only these three keys are supported; the mute sound item is still in the group but GONE,
        // as flashPickedFromSubMenuIsStored checks.
        mMenu.setSupportSettingKeys(Arrays.asList("pref_camera_setting_key",
                "pref_camera_hdr_key", "pref_camera_flash_key"));
        mMenu.updateCameraSetting();
    }

    private CameraSettingMenuItem item(String key) {
        // Linear search in which every child is cast to CameraSettingMenuItem; a key with no item
        // fails the test with the key as its message.
        ViewGroup group = mRoot.findViewById(R.id.camera_setting_menu_group);
        for (int i = 0; i < group.getChildCount(); i++) {
            CameraSettingMenuItem item = (CameraSettingMenuItem) group.getChildAt(i);
            if (item.getKey().equals(key)) {
                return item;
            }
        }
        throw new AssertionError(key);
    }

    @Test
    public void flashPickedFromSubMenuIsStored() {
        assertEquals(View.VISIBLE, item("pref_camera_flash_key").getVisibility());
        assertEquals(View.GONE, item("pref_camera_mute_sound_key").getVisibility());
        ViewGroup subMenu = mRoot.findViewById(R.id.camera_sub_setting_menu_group);

        item("pref_camera_flash_key").performClick();
        assertEquals(View.VISIBLE, subMenu.getVisibility());
        assertEquals(3, subMenu.getChildCount());
        // The sub menu holds off, auto and on in that order, so child 2 is on.
        subMenu.getChildAt(2).performClick();
        // Runs the work the click posted before the stored value and the sub menu state are read.
        ShadowLooper.idleMainLooper();

        assertEquals("on", mSettings.getString("pref_camera_flash_key"));
        assertTrue(mChangedKeys.contains("pref_camera_flash_key"));
        assertEquals(View.GONE, subMenu.getVisibility());

        // With a low battery the same click only counts one hint and leaves the sub menu closed.
        mLowBattery = true;
        item("pref_camera_flash_key").performClick();
        assertEquals(1, mLowBatteryHints);
        assertEquals(View.GONE, subMenu.getVisibility());
    }

    @Test
    public void gearFlipsItsKey() {
        // Only a change is checked, not the new value, so the test holds whichever state the key
        // starts in.
        String before = mSettings.getString("pref_camera_setting_key");
        item("pref_camera_setting_key").performClick();
        ShadowLooper.idleMainLooper();

        assertNotEquals(before, mSettings.getString("pref_camera_setting_key"));
        // The list holds only this key: neither setup nor the click wrote any other preference.
        assertEquals(Arrays.asList("pref_camera_setting_key"), mChangedKeys);
    }
}
