package eco.shift.camera.ui;

import eco.shift.camera.module.CameraMode;
import eco.shift.camera.settings.SettingsManager;
import eco.shift.camera.util.SoundPlayer;

import java.util.ArrayList;

/**
 * 模式切换的所有接口
 */
public interface ModeSwitch {

    /**
     * Reports when a mode switch begins and ends. The end callback carries the module name.
     */
    interface OnModeSwitchListener {
        void onModeSwitchStart();

        void onModeSwitchEnd(String moduleName);
    }

    /**
     * Callbacks that open and close the mode manager panel.
     */
    interface OnOpenModeManagerListener {
        void openModeManager();

        void closeModeManager();
    }

    /**
     * 更新新的数据
     *
     * @param moduleHolders 更新的数据
     */
    void setNewModeData(ArrayList<ModeSwitcherAdapter.ModuleHolder> moduleHolders);

    /**
     * 刷新界面
     */
    void notifyDataSetChanged();

    /**
     * 设置模式切换的监听
     */
    void setOnModeSwitchListener(OnModeSwitchListener listener);

    void init(SettingsManager settingsManager, SoundPlayer soundPlayer);

    // 用于内部，模式切换，切换到某一个模式，进入对应的模式中
    void setSingleModeIndex(CameraMode cameraMode);

    // 用于外部，恢复设置，切换到某一个模式，进入对应的模式中
    void setCurrentModeWithModeIndex(String cameraModeKey);

    void setOnOpenMoreManagementListener(OnOpenModeManagerListener listener);

    /**
     * resume and pause are expected to be called as a pair.
     */
    void resume();

    void pause();
}
