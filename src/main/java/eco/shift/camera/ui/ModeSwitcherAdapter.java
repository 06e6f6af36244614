/*
 * Feeds a list of ModuleHolder entries, each wrapping a CameraMode, to an AdapterView. Item ids
 * are the modes' module ids, and each view is a fresh text label. setNewModeData must run before
 * the count is read, and it does not notify observers itself.
 */
package eco.shift.camera.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eco.shift.camera.R;
import eco.shift.camera.app.SHCameraApp;
import eco.shift.camera.module.CameraMode;

import java.util.ArrayList;

public class ModeSwitcherAdapter extends BaseAdapter {
    private ArrayList<ModuleHolder> mModules;

    public void setNewModeData(ArrayList<ModuleHolder> moduleHolders) {
        mModules = moduleHolders;
    }

    @Override
    public int getCount() {
        return mModules.size();
    }

    @Override
    public ModuleHolder getItem(int position) {
        return mModules.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the wrapped mode's module id, so an item's id follows its mode rather than its
        // position.
        return mModules.get(position).mCameraMode.getModuleId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored; every call builds a new label.
        return mModules.get(position).getModuleView();
    }

    public ArrayList<ModuleHolder> getModules() {
        return mModules;
    }

    public static class ModuleHolder {
        private final CameraMode mCameraMode;

        public ModuleHolder(CameraMode cameraMode) {
            mCameraMode = cameraMode;
            // The built view is discarded here.
            getModuleView();
        }

        public CameraMode getCameraMode() {
            return mCameraMode;
        }

        public View getModuleView() {
            Context context = SHCameraApp.getAppContext();
            TextView moduleView = (TextView) View.inflate(context, R.layout.stereo_text, null);
            int height = context.getResources().getDimensionPixelSize(R.dimen.module_switcher_height);
            moduleView.setHeight(height);
            moduleView.setText(mCameraMode.getTextId());
            return moduleView;
        }
    }

}
