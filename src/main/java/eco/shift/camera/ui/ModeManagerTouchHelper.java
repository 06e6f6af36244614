/*
 * Configures ItemTouchHelper so that a long press in edit mode starts a platform drag-and-drop of
 * the item view instead of ItemTouchHelper's own reordering, leaving moves to the drag listener
 * that reads that view from the drag's local state.
 */
package eco.shift.camera.ui;

import android.content.ClipData;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ModeManagerTouchHelper extends ItemTouchHelper.Callback {
private ModeManagerView mModeManagerView;

    public ModeManagerTouchHelper(ModeManagerView modeManagerView) {
        this.mModeManagerView = modeManagerView;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        //長押し有効
        return mModeManagerView.getIsEdit();
    }

    /**
     * Returning false keeps ItemTouchHelper from reordering the adapter itself; positions change
     * only through the drop handling.
     */
    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return  false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Items whose content text is not visible get no movement flags, so they cannot be picked
        // up; visible ones may move in any direction, with swipe disabled.
        if(((ModeManagerView.ViewHolder) viewHolder).getTvContent().getVisibility()==View.VISIBLE) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }else{
            return 0;
        }
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        // Any non-idle state starts the drag, passing the item view as local state and its adapter
        // position as plain-text clip data.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE&&viewHolder instanceof ModeManagerView.ViewHolder) {
            View itemView = viewHolder.itemView;
            // Drag&drop Start
            itemView.startDragAndDrop(ClipData.newPlainText(
                    "item_view_position",
                    String.valueOf(viewHolder.getAdapterPosition())),
                    new View.DragShadowBuilder(itemView),
                    itemView,
                    0
            );
        }
        super.onSelectedChanged(viewHolder, actionState);
    }
}
