/*
 * Handles the platform drag-and-drop events of the mode editing screen, moving camera modes
 * between a main list and a more list and reordering the main list, with each change stored
 * through ModeManagerHelper into the SettingsManager. The item view passed as the drag's local
 * state carries its list position as its plain tag and its CameraMode under its own id. Drag start
 * hides that item and location events track the pointer and highlight a main-list cell. Drag end
 * clears the hiding and highlights, and drop clears them too before applying the change.
 */
package eco.shift.camera.ui;

import android.view.DragEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import eco.shift.camera.R;
import eco.shift.camera.debug.Log;
import eco.shift.camera.module.CameraMode;
import eco.shift.camera.settings.SettingsManager;

/**
 * モード選択リスナー
 */

public class ModeManagerOnDragListener implements View.OnDragListener {
    private static final String TAG = "ModeManagerOnDragListener";
    /**
     * Main and more lists come from the setters; the source is the parent of the dragged view, set
     * at drag start, and the target is whichever of the two lists the latest location event's view
     * matches by id, kept unchanged when it matches neither.
     */
    private RecyclerView mRecyclerViewMain, mRecyclerViewMore, mSourceRecyclerview, mTargetRecyclerview;
    private SettingsManager mSettingsManager;
    /**
     * Whether the view receiving the latest location event is a RecyclerView; a main-list cell is
     * highlighted only when it is.
     */
    private boolean isRecyclerView = false;
    private boolean isMove = false;
    /**
     * Pointer position at the first ACTION_DRAG_LOCATION of a drag, used at drop as the start cell
     * of a swap within the main list. isMove keeps only that first position until the drop or the
     * drag's end resets it.
     */
    private float oldItemViewX;
    private float oldItemViewY;

    /**
     * Returns true for every event, so each view using this listener accepts the drag and keeps
     * receiving location, drop and end events for it.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
            View view = (View)event.getLocalState();
            if (view!=null){
                // Hide the dragged item in its source list
                mSourceRecyclerview = (RecyclerView) view.getParent();
                ((ModeManagerView.ModeManagementMoreAdapter)mSourceRecyclerview.getAdapter()).setGone((Integer) view.getTag());
            }
        } else if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
            if (!isMove){
                oldItemViewX=event.getX();
                oldItemViewY=event.getY();
                isMove=true;
            }
            if (v.getId() == R.id.recycler_view_main) {
                mTargetRecyclerview = v.getRootView().findViewById(R.id.recycler_view_main);
            } else if (v.getId() == R.id.recycler_view_more) {
                mTargetRecyclerview = v.getRootView().findViewById(R.id.recycler_view_more);
            }
            isRecyclerView = v instanceof RecyclerView;
            //チェックボックス表示
            if (mSourceRecyclerview != mRecyclerViewMain && mSourceRecyclerview == mRecyclerViewMore) {
                if (mTargetRecyclerview!=null&&isRecyclerView&&mTargetRecyclerview.getId()==R.id.recycler_view_main){
                    ModeManagerView.ModeManagementMoreAdapter adapter = (ModeManagerView.ModeManagementMoreAdapter) mTargetRecyclerview.getAdapter();
                    View view = mTargetRecyclerview.findChildViewUnder(event.getX(), event.getY());
                    // Empty space between cells gives null, which clears the highlight instead of
                    // keeping the last one.
                    if (view!=null){
                        adapter.setSelect((int) view.getTag());
                    }else{
                        adapter.setSelect(adapter.NO_SELECT);
                    }
                }else{
                    ModeManagerView.ModeManagementMoreAdapter adapter = (ModeManagerView.ModeManagementMoreAdapter) mRecyclerViewMain.getAdapter();
                    adapter.setSelect(adapter.NO_SELECT);
                }
            }
        } else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
            // Also ends a drag released where no drop is taken: show the item again and forget
            // its start cell.
            isMove=false;
            ModeManagerView.ModeManagementMoreAdapter adapterMore = (ModeManagerView.ModeManagementMoreAdapter) mRecyclerViewMore.getAdapter();
            adapterMore.setGone(adapterMore.NO_SELECT);
            ModeManagerView.ModeManagementMoreAdapter adapterMain = (ModeManagerView.ModeManagementMoreAdapter) mRecyclerViewMain.getAdapter();
            adapterMain.setGone(adapterMain.NO_SELECT);
            adapterMain.setSelect(adapterMain.NO_SELECT);
        } else if (event.getAction() == DragEvent.ACTION_DROP) {
            isMove=false;
            //元に戻す
            ModeManagerView.ModeManagementMoreAdapter adapterMore = (ModeManagerView.ModeManagementMoreAdapter) mRecyclerViewMore.getAdapter();
            adapterMore.setGone(adapterMore.NO_SELECT);
            adapterMore.setSelect(adapterMore.NO_SELECT);
            ModeManagerView.ModeManagementMoreAdapter adapterMain = (ModeManagerView.ModeManagementMoreAdapter) mRecyclerViewMain.getAdapter();
            adapterMain.setGone(adapterMain.NO_SELECT);
            adapterMain.setSelect(adapterMain.NO_SELECT);
            View view = (View)event.getLocalState();
            if (view!=null){
                // The CameraMode sits on the item view as a keyed tag under the view's own id,
                // apart from the plain tag that holds its position.
                CameraMode cameraMode = (CameraMode)view.getTag(view.getId());
                if (cameraMode!=null){
                    if (mSourceRecyclerview == mRecyclerViewMore) {
                        // Drop coordinates are looked up in the main list; with no main-list cell
                        // under the pointer, or no SettingsManager set, a mode dragged from the
                        // more list changes nothing.
                        View moreOverChild = mRecyclerViewMain.findChildViewUnder(event.getX(), event.getY());
                        if (moreOverChild!=null&&mSettingsManager!=null) {
                            int moduleId = cameraMode.getModuleId();
                            // When the single-argument put returns false, the mode is written at
                            // the position tagged on the cell under the drop point, e.g. a drop on
                            // the cell tagged 3 calls putMainArrayValue(settings, 3, moduleId).
                            if (!ModeManagerHelper.instance().putMainArrayValue(mSettingsManager,moduleId)){
                                Object targetTag = moreOverChild.getTag();
                                if (targetTag!=null){
                                    int position=(int)targetTag;
                                    ModeManagerHelper.instance().putMainArrayValue(mSettingsManager, position, moduleId);
                                }
                            }
                        }
                    } else if (mSourceRecyclerview == mRecyclerViewMain&& mTargetRecyclerview == mRecyclerViewMore&&mSettingsManager!=null) {
                        // Dragging a main-list mode into the more list removes its module id from
                        // the stored main array; where it lands in the more list is not used.
                        ModeManagerHelper.instance().removeMainArrayValue(mSettingsManager, cameraMode.getModuleId());
                    } else if (mSourceRecyclerview == mRecyclerViewMain&& mTargetRecyclerview == mRecyclerViewMain&&mSettingsManager!=null) {
                        // The start cell comes from the first location event, not from the item's
                        // own tag, so a drag from the cell tagged 2 dropped on the cell tagged 5
                        // calls swap(settings, 2, 5).
                        View oldView = mRecyclerViewMain.findChildViewUnder(oldItemViewX, oldItemViewY);
                        View newView = mRecyclerViewMain.findChildViewUnder(event.getX(), event.getY());
                        if (oldView!=null&&newView!=null) {
                            Object oldCameraModeTag = oldView.getTag(oldView.getId());
                            Object oldPosition = oldView.getTag();
                            Object newCameraModeTag = newView.getTag(newView.getId());
                            Object newPosition = newView.getTag();
                            if (oldCameraModeTag!=null&&oldPosition!=null&&newCameraModeTag!=null&&newPosition!=null) {
                                // Dropping back on the start cell, or on a cell with the same mode
                                // object, leaves the order as it is.
                                if (!(oldCameraModeTag == newCameraModeTag || oldPosition == newPosition)) {
                                    ModeManagerHelper.instance().swap(mSettingsManager, (int)oldPosition, (int)newPosition);
                                    Log.d(TAG,  "cameraMode : "+ oldCameraModeTag+ " 　integer："+ oldPosition);
                                    Log.d(TAG,  "cameraMode : "+ newCameraModeTag+ " 　integer："+ newPosition);
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * The two list setters must run before a drag, since the end and drop branches read both
     * lists' adapters without null checks; a missing SettingsManager only skips the stored change.
     */
    public void setRecyclerViewMain(RecyclerView recyclerViewMain) {
        this.mRecyclerViewMain = recyclerViewMain;
    }

    public void setRecyclerViewMore(RecyclerView recyclerViewMore) {
        this.mRecyclerViewMore = recyclerViewMore;
    }

    public void setSetting(SettingsManager settingsManager) {
        this.mSettingsManager = settingsManager;
    }
}
