package eco.shift.camera.ui;

import android.text.TextUtils;

import eco.shift.camera.module.CameraMode;
import eco.shift.camera.settings.SettingsManager;
import eco.shift.camera.util.CameraUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Keeps the modes of the mode strip in the setting "main_mode_management_text", a JSON list of
 * module ids. The strip holds the default modes (more, photo, video) followed by the user's main
 * group, at most three more modes picked in the mode manager. Every other mode is in the "more"
 * grid. Each change is written back, and the strip and the manager reload on that key.
 */
public class ModeManagerHelper {
    private static final String TAG = "ModeManagerHelper";
    private static final String KEY_MAIN_MODE = "main_mode_management_text";
    /**
     * The main group has three cells; a full group takes a new mode only in place of another.
     */
    private static final int MAIN_GROUP_SIZE = 3;

    private static volatile ModeManagerHelper sInstance;

    private ModeManagerHelper() {
    }

    public static ModeManagerHelper instance() {
        if (sInstance == null) {
            synchronized (ModeManagerHelper.class) {
                if (sInstance == null) {
                    sInstance = new ModeManagerHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * The stored strip, in order; empty when nothing is stored yet.
     */
    public ArrayList<Integer> getMainActivityList(SettingsManager settingsManager) {
        ArrayList<Integer> ids = new ArrayList<>();
        String json = settingsManager.getString(KEY_MAIN_MODE, null);
        if (TextUtils.isEmpty(json)) {
            return ids;
        }
        // Ids of modes this build does not know are skipped.
        for (Integer id : CameraUtil.fromJson(json, Integer[].class)) {
            if (getCameraMode(id) != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    public ArrayList<ModeSwitcherAdapter.ModuleHolder> getModeActivityData(
            SettingsManager settingsManager) {
        ArrayList<ModeSwitcherAdapter.ModuleHolder> holders = new ArrayList<>();
        for (Integer id : getMainActivityList(settingsManager)) {
            holders.add(new ModeSwitcherAdapter.ModuleHolder(getCameraMode(id)));
        }
        return holders;
    }

    /**
     * The three cells of the main group; empty cells are null.
     */
    public ArrayList<CameraMode> getMainArrayList(SettingsManager settingsManager) {
        ArrayList<CameraMode> modes = new ArrayList<>();
        for (Integer id : getMainGroup(settingsManager)) {
            modes.add(getCameraMode(id));
        }
        while (modes.size() < MAIN_GROUP_SIZE) {
            modes.add(null);
        }
        return modes;
    }

    /**
     * The modes neither default nor in the main group, in their enum order.
     */
    public ArrayList<CameraMode> getMoreArrayList(SettingsManager settingsManager) {
        ArrayList<Integer> mainGroup = getMainGroup(settingsManager);
        ArrayList<CameraMode> modes = new ArrayList<>();
        for (CameraMode mode : CameraMode.values()) {
            if (!mode.isDefValue() && !mainGroup.contains(mode.getModuleId())) {
                modes.add(mode);
            }
        }
        return modes;
    }

    /**
     * Empties the main group, leaving the default strip.
     */
    public void clearMainData(SettingsManager settingsManager) {
        save(settingsManager, new ArrayList<>());
    }

    /**
     * Appends the mode to the main group. False, with nothing changed, when the group is full or
     * already holds the mode.
     */
    public boolean putMainArrayValue(SettingsManager settingsManager, int moduleId) {
        ArrayList<Integer> mainGroup = getMainGroup(settingsManager);
        if (mainGroup.size() >= MAIN_GROUP_SIZE || mainGroup.contains(moduleId)
                || !isGroupMode(moduleId)) {
            return false;
        }
        mainGroup.add(moduleId);
        save(settingsManager, mainGroup);
        return true;
    }

    /**
     * Puts the mode into the cell at position; the mode there goes back to the "more" grid. A
     * position past the filled cells appends.
     */
    public void putMainArrayValue(SettingsManager settingsManager, int position, int moduleId) {
        if (!isGroupMode(moduleId)) {
            return;
        }
        ArrayList<Integer> mainGroup = getMainGroup(settingsManager);
        int oldPosition = mainGroup.indexOf(moduleId);
        if (oldPosition >= 0) {
            mainGroup.remove(oldPosition);
        }
        if (position >= 0 && position < mainGroup.size()) {
            mainGroup.set(position, moduleId);
        } else if (mainGroup.size() < MAIN_GROUP_SIZE) {
            mainGroup.add(moduleId);
        }
        save(settingsManager, mainGroup);
    }

    public void removeMainArrayValue(SettingsManager settingsManager, int moduleId) {
        ArrayList<Integer> mainGroup = getMainGroup(settingsManager);
        if (mainGroup.remove(Integer.valueOf(moduleId))) {
            save(settingsManager, mainGroup);
        }
    }

    /**
     * Swaps two cells of the main group; a position without a mode changes nothing.
     */
    public void swap(SettingsManager settingsManager, int from, int to) {
        ArrayList<Integer> mainGroup = getMainGroup(settingsManager);
        if (from == to || from < 0 || to < 0 || from >= mainGroup.size()
                || to >= mainGroup.size()) {
            return;
        }
        Collections.swap(mainGroup, from, to);
        save(settingsManager, mainGroup);
    }

    /**
     * The mode of a mode name such as "photomodule"; null for an unknown name.
     */
    public CameraMode getModeName(String setting) {
        for (CameraMode mode : CameraMode.values()) {
            if (mode.getModuleName().equals(setting)) {
                return mode;
            }
        }
        return null;
    }

    public CameraMode getCameraMode(Integer moduleId) {
        for (CameraMode mode : CameraMode.values()) {
            if (moduleId != null && mode.getModuleId() == moduleId) {
                return mode;
            }
        }
        return null;
    }

    private boolean isGroupMode(int moduleId) {
        CameraMode mode = getCameraMode(moduleId);
        return mode != null && !mode.isDefValue();
    }

    /**
     * The non-default modes of the stored strip, in strip order.
     */
    private ArrayList<Integer> getMainGroup(SettingsManager settingsManager) {
        ArrayList<Integer> mainGroup = new ArrayList<>();
        for (Integer id : getMainActivityList(settingsManager)) {
            if (isGroupMode(id) && mainGroup.size() < MAIN_GROUP_SIZE) {
                mainGroup.add(id);
            }
        }
        return mainGroup;
    }

    /**
     * Writes the default modes in enum order, then the main group.
     */
    private void save(SettingsManager settingsManager, ArrayList<Integer> mainGroup) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (CameraMode mode : CameraMode.values()) {
            if (mode.isDefValue()) {
                ids.add(mode.getModuleId());
            }
        }
        ids.addAll(mainGroup);
        settingsManager.set(KEY_MAIN_MODE, CameraUtil.toJson(ids));
    }
}
