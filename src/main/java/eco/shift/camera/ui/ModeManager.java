package eco.shift.camera.ui;

import androidx.recyclerview.widget.RecyclerView;

import eco.shift.camera.module.CameraMode;
import eco.shift.camera.settings.SettingsManager;

/**
 * The mode manager panel: the grid of all modes and the user's main group, opened from the "more"
 * entry of the mode strip.
 */
public interface ModeManager {

    /**
     * A cell of one of the two grids was tapped.
     */
    interface OnModeClickListener {
        void onMainItemClick(RecyclerView recyclerView, int position, CameraMode cameraMode);
    }

    /**
     * Reports whether the edit layout is showing, so the rest of the screen can hide.
     */
    interface OnEditModeManagerListener {
        void onEditModeManager(boolean editShow);
    }

    void init(SettingsManager settingsManager);

    void setOnEditModeManagerListener(OnEditModeManagerListener listener);

    void setOrientation(int orientation);

    void openModeManager();

    void closeModeManager();
}
