/*
 * Shows the camera modes in a panel that slides in from the left. The panel holds a three-column
 * "more" grid and a "main" grid that is visible only in edit mode. Outside edit mode, a tap on a
 * "more" item asks the mode switcher to enter that mode. In edit mode, a tap moves a mode between
 * the grids: a floating copy flies across the screen, and the change is then written through
 * ModeManagerHelper. While the panel is open it listens to the settings and reloads both grids
 * when the main list key changes. init must run after inflation and before open, close or any tap,
 * because those use the settings manager and the grids.
 */
package eco.shift.camera.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import eco.shift.camera.R;
import eco.shift.camera.app.AnimationManager;
import eco.shift.camera.module.CameraMode;
import eco.shift.camera.settings.SettingsManager;
import eco.shift.camera.util.DimensUtil;
import eco.shift.camera.util.VibratorUtil;

import java.util.ArrayList;
import java.util.Objects;

public class ModeManagerView extends FrameLayout implements View.OnClickListener, ModeManager, ModeManager.OnModeClickListener, SettingsManager.OnSettingChangedListener {
    private static final String TAG = "ModeManagerView";
    /**
     * Length of the open slide, the close slide and each grid-to-grid move.
     */
    private final int OPEN_CLOSE_DURATION = 200;
    // 是否为编辑模式
    private boolean isEditModeManager = false;
    /**
     * Floating copy of a cell, kept out of the layout except while a move animation runs. A
     * non-null parent therefore marks a move in progress, and onMainItemClick ignores taps until
     * the copy is removed again.
     */
    private RotateLinearLayout mModuleMoveItem;
    /**
     * Set by closeModeManager and cleared by openModeManager. It counts as paused only while the
     * panel is also hidden; see isPaused.
     */
    private boolean mPaused = false;
    private SettingsManager mSettingsManager;
    private ModeManager.OnEditModeManagerListener mOnEditListener;
    private final int mGridPaddingLeft;
    private final int mGridPaddingTop;
    /**
     * Side of every square cell in both grids and of the floating item. The cell positions in
     * showGridMoveQuickAnimation are multiples of it.
     */
    public final int ITEM_WIDTH;
    private RelativeLayout mModeRootLayout;
    private RecyclerView mRecyclerViewMore;
    private RecyclerView mRecyclerViewMain;
    private AppCompatTextView mTvExplain;
    private AppCompatImageView mImageEdit;
    private AppCompatTextView mTvEditQuickPanelTitle;
    private AppCompatTextView mTvEditQuickPanelClear;
    private AppCompatTextView mTvEditQuickPanelDone;
    private ModeSwitcher mModeSwitcher;
    /**
     * Both grids use the same adapter class; the RecyclerView passed to each instance decides how
     * its empty slots are drawn.
     */
    private ModeManagementMoreAdapter mModeManagementMainAdapter;
    private ModeManagementMoreAdapter mModeManagementMoreAdapter;
    /**
     * Each animator is created on the first open or the first close and reused afterwards, so its
     * start and end points are fixed at that moment.
     */
    private Animator mShowAnimator = null;
    private Animator mHideAnimator = null;

    public ModeManagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGridPaddingLeft = getResources().getDimensionPixelSize(R.dimen.dimen_20dp);
        mGridPaddingTop = getResources().getDimensionPixelSize(R.dimen.dimen_10dp);
        // The screen width minus the left padding on both sides, split into three columns. With a
        // 1080 px screen and 60 px padding this is (1080 - 120) / 3 = 320.
        ITEM_WIDTH = (DimensUtil.getScreenWidth() - mGridPaddingLeft * 2) / 3;
        // Inflated with attachToRoot true, so the layout's children become children of this
        // FrameLayout.
        LayoutInflater.from(context).inflate(R.layout.mode_manager_layout, this, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mModeRootLayout = findViewById(R.id.mode_root_layout);
        mModuleMoveItem = findViewById(R.id.module_move_item);
        // Detached right after inflation so the floating item stays off screen until a move
        // starts. Each move's onAnimationStart adds it back to the root layout.
        if (mModuleMoveItem.getParent() != null) {
            mModeRootLayout.removeView(mModuleMoveItem);
        }
    }

    /**
     * The event is offered to the children in order and stops at the first child that does not
     * handle it. The method reports every event as consumed, so touches never reach views behind
     * the panel, even when no child takes them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //隔离事件传递逻辑
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (!view.dispatchTouchEvent(ev)) {
                return true;
            }
        }
        return true;
    }

    @Override
    public void init(SettingsManager settingsManager) {
        mRecyclerViewMore = findViewById(R.id.recycler_view_more);
        mRecyclerViewMain = findViewById(R.id.recycler_view_main);
        mTvExplain = findViewById(R.id.tv_explain);
        mImageEdit = findViewById(R.id.image_edit);
        // 设置编辑按钮监听
        mImageEdit.setOnClickListener(this);
        mTvEditQuickPanelTitle = findViewById(R.id.tv_edit_quick_panel_title);
        mTvEditQuickPanelClear = findViewById(R.id.tv_edit_quick_panel_clear);
        // 清空 编辑完成 按钮监听
        mTvEditQuickPanelClear.setOnClickListener(this);
        mTvEditQuickPanelDone = findViewById(R.id.tv_edit_quick_panel_done);
        mTvEditQuickPanelDone.setOnClickListener(this);
        // Each adapter reports taps back to this view through onMainItemClick, passing its own
        // RecyclerView so the handler can tell the grids apart.
        mModeManagementMoreAdapter = new ModeManagementMoreAdapter(mRecyclerViewMore, this);
        mRecyclerViewMore.setAdapter(mModeManagementMoreAdapter);
        mModeManagementMainAdapter = new ModeManagementMoreAdapter(mRecyclerViewMain, this);
        mRecyclerViewMain.setAdapter(mModeManagementMainAdapter);
        // Stored before the data is loaded, because initMainAndMoreNewData and the drag listener
        // both read it.
        this.mSettingsManager = settingsManager;
        initMainAndMoreNewData();
        initDrag();
    }

    /**
     * Reloads each grid's list from ModeManagerHelper, and does nothing until init has set the
     * settings manager and the adapters. It also runs on every change of the main list setting.
     */
    public void initMainAndMoreNewData() {
        if (Objects.nonNull(mSettingsManager) && Objects.nonNull(mModeManagementMainAdapter))
            mModeManagementMainAdapter.setNewData(ModeManagerHelper.instance().getMainArrayList(mSettingsManager));
        if (Objects.nonNull(mSettingsManager) && Objects.nonNull(mModeManagementMoreAdapter))
            mModeManagementMoreAdapter.setNewData(ModeManagerHelper.instance().getMoreArrayList(mSettingsManager));
    }

    /**
     * 初始化拖动排序配置
     */
    private void initDrag() {
        // Each grid gets its own ItemTouchHelper, and both are driven by a ModeManagerTouchHelper
        // bound to this view.
        ItemTouchHelper moreItemTouchHelper = new ItemTouchHelper(new ModeManagerTouchHelper(this));
        moreItemTouchHelper.attachToRecyclerView(mRecyclerViewMore);
        ItemTouchHelper mainItemTouchHelper = new ItemTouchHelper(new ModeManagerTouchHelper(this));
        mainItemTouchHelper.attachToRecyclerView(mRecyclerViewMain);

        // One drag listener is shared by the panel and both grids. It receives the settings and
        // both grids, so it can handle a drag that leaves one grid for the other.
        ModeManagerOnDragListener dragListener = new ModeManagerOnDragListener();
        setOnDragListener(dragListener);
        mRecyclerViewMore.setOnDragListener(dragListener);
        mRecyclerViewMain.setOnDragListener(dragListener);
        dragListener.setSetting(mSettingsManager);
        dragListener.setRecyclerViewMain(mRecyclerViewMain);
        dragListener.setRecyclerViewMore(mRecyclerViewMore);
    }

    // 是否在暂停状态
    public boolean isPaused() {
        // During the close slide the panel is still VISIBLE, so this stays false and taps keep
        // working until the slide ends and hides the panel.
        return mPaused && getVisibility() != VISIBLE;
    }

    @Override
    public void onSettingChanged(SettingsManager settingsManager, String key) {
        if (isPaused()) {
            return;
        }

        // Only the main list key triggers a reload; any other key is ignored. The listener is
        // registered only between openModeManager and closeModeManager.
        if (key.equals("main_mode_management_text")) {
            initMainAndMoreNewData();
        }
    }

    public void setModeSwitcher(ModeSwitcher modeSwitcher) {
        mModeSwitcher = modeSwitcher;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.image_edit) {
            setEditLayout();
            return;
        }
        // Done always leaves edit mode, unlike the edit button, which toggles it.
        if (v.getId() == R.id.tv_edit_quick_panel_done) {
            // 设置非编辑状态
            isEditModeManager = false;
            // 设置文字
            setTextSwitch();
            // 震动
            VibratorUtil.instance().vibrate();
            if (mOnEditListener != null)
                mOnEditListener.onEditModeManager(isEditModeManager);
            return;
        }
        // Resets the main list through ModeManagerHelper; this method itself does not refresh
        // either grid.
        if (v.getId() == R.id.tv_edit_quick_panel_clear) {
            // 清空我的分组至最初状态
            ModeManagerHelper.instance().clearMainData(mSettingsManager);
        }
    }

    public boolean getIsEdit() {
        return isEditModeManager;
    }

    /**
     * Flips edit mode, updates which controls are shown and reports the new state to the listener.
     */
    public void setEditLayout() {
        isEditModeManager = !isEditModeManager;
        setTextSwitch();
        if (mOnEditListener != null)
            mOnEditListener.onEditModeManager(getIsEdit());
    }

    /**
     * Back first leaves edit mode, then closes a visible panel and restores the mode stored under
     * pref_camera_mode_key. It returns false when the panel is hidden, so the caller handles back.
     * The close path needs setModeSwitcher to have been called.
     */
    public boolean onBackPressed() {
        if (getIsEdit()) {
            setEditLayout();
            return true;
        }
        if (getVisibility() == View.VISIBLE) {
            closeModeManager();
            mModeSwitcher.setCurrentModeWithModeIndex(mSettingsManager.getString("pref_camera_mode_key"), false);
            return true;
        }
        return false;
    }

    // 通过点击，切换模式
    @Override
    public void onMainItemClick(RecyclerView recyclerView, int position, CameraMode cameraMode) {
        // Taps from the "more" grid either switch mode or, in edit mode, add the mode to the main
        // list. Taps from the main grid remove it.
        if (recyclerView == mRecyclerViewMore) {
            if (!isEditModeManager) {
                // If no switcher has been set, the tap is dropped.
                if (Objects.nonNull(mModeSwitcher)) {
                    mModeSwitcher.setSingleModeIndex(cameraMode);
                    return;
                }
            } else {
                // 首页最多能放三个，相等的时候不能移动
                // A move still running has not counted its mode yet and holds the floating item.
                if (getMainValidData() == 3 || mModuleMoveItem.getParent() != null) {
                } else {
                    // Reached only when fewer than three main slots are filled and no other move
                    // is running.
                    showGridMoveQuickAnimation(false, position, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            // The floating item takes the cell size and the tapped mode's icon and
                            // description. It is attached only if no other move has already put it
                            // there.
                            if (mModuleMoveItem.getParent() == null) {
                                mModuleMoveItem.setLayoutParams(new FrameLayout.LayoutParams(ITEM_WIDTH, ITEM_WIDTH));
                                ((AppCompatImageView) mModuleMoveItem.findViewById(R.id.image_icon)).setImageResource(cameraMode.getResId());
                                ((AppCompatTextView) mModuleMoveItem.findViewById(R.id.tv_content)).setText(cameraMode.getDescId());
                                mModeRootLayout.addView(mModuleMoveItem);
                            }
                            if (Objects.nonNull(mModeManagementMoreAdapter)) {
                                // Blanking the source slot makes the tapped cell draw empty while
                                // its copy flies. Null entries ignore taps, so the blank slot
                                // cannot start another move.
                                mModeManagementMoreAdapter.getNewData().set(position, null);
                                mModeManagementMoreAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Detaching the item releases the move lock that is checked before
                            // each move.
                            if (mModuleMoveItem.getParent() != null) {
                                mModeRootLayout.removeView(mModuleMoveItem);
                            }
                            // The mode is written to the main list by its module id, and both
                            // grids are then redrawn from their current lists.
                            ModeManagerHelper.instance().putMainArrayValue(mSettingsManager, cameraMode.getModuleId());
                            mModeManagementMoreAdapter.notifyDataSetChanged();
                            mModeManagementMainAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        } else if (recyclerView == mRecyclerViewMain) {
            // A main-grid tap removes the mode, unless the slot is empty or another move is
            // running.
            if (cameraMode != null && mModuleMoveItem.getParent() == null) {
                showGridMoveQuickAnimation(true, position, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        if (mModuleMoveItem.getParent() == null) {
                            mModuleMoveItem.setLayoutParams(new FrameLayout.LayoutParams(ITEM_WIDTH, ITEM_WIDTH));
                            ((AppCompatImageView) mModuleMoveItem.findViewById(R.id.image_icon)).setImageResource(cameraMode.getResId());
                            ((AppCompatTextView) mModuleMoveItem.findViewById(R.id.tv_content)).setText(cameraMode.getDescId());
                            mModeRootLayout.addView(mModuleMoveItem);
                        }
                        if (Objects.nonNull(mModeManagementMainAdapter)) {
                            // Same blanking as in the "more" path, applied to the main slot that
                            // is being emptied.
                            mModeManagementMainAdapter.getNewData().set(position, null);
                            mModeManagementMainAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (mModuleMoveItem.getParent() != null) {
                            mModeRootLayout.removeView(mModuleMoveItem);
                        }
                        // Removes the mode's module id from the stored main list, the reverse of
                        // the "more" path.
                        ModeManagerHelper.instance().removeMainArrayValue(mSettingsManager, cameraMode.getModuleId());
                        mModeManagementMoreAdapter.notifyDataSetChanged();
                        mModeManagementMainAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }


    /**
     * 位置交换动画实现
     *
     * @param isMain   是否在我的  或者 推荐
     * @param position 位置
     */
    private void showGridMoveQuickAnimation(boolean isMain, int position, AnimatorListenerAdapter adapter) {
        // 获取推荐数据的location
        int[] moreLocation = new int[2];
        // Both grid origins are read in screen coordinates on every call, so the path follows the
        // grids' current positions.
        mRecyclerViewMore.getLocationOnScreen(moreLocation);
        Point more = new Point(moreLocation[0], moreLocation[1]);
        // 获取我的数据
        int[] mainLocation = new int[2];
        mRecyclerViewMain.getLocationOnScreen(mainLocation);
        Point main = new Point(mainLocation[0], mainLocation[1]);
        if (isMain) {
            // 起始位置
            int x = mGridPaddingLeft + ITEM_WIDTH * position;
            Point from = new Point();
            from.x = x;
            from.y = main.y;
            // 结束位置
            int cell = mModeManagementMoreAdapter.getItemCount();
            Point to = new Point();
            to.x = more.x + mGridPaddingLeft + ITEM_WIDTH * (cell % 3);
            to.y = more.y + mGridPaddingTop + ITEM_WIDTH * ((cell + 3) / 3 - 1);
            Animator animator = AnimationManager.createMoveToAnimator(mModuleMoveItem, from, to, OPEN_CLOSE_DURATION, adapter);
            animator.start();
        } else {
            //开始位置
            Point from = new Point();
            // Starts from the tapped "more" cell, using the same column and row rule as above.
            int cell = position;
            from.x = more.x + mGridPaddingLeft + ITEM_WIDTH * (cell % 3);
            from.y = more.y + mGridPaddingTop + ITEM_WIDTH * ((cell + 3) / 3 - 1);
            //结束位置
            int x = mGridPaddingLeft + ITEM_WIDTH * getMainValidData();
            Point to = new Point();
            to.x = x;
            to.y = main.y;
            Animator animator = AnimationManager.createMoveToAnimator(mModuleMoveItem, from, to, OPEN_CLOSE_DURATION, adapter);
            animator.start();
        }
    }


    // 获取 我的列表中非空项的数量
    public int getMainValidData() {
        int i = 0;
        for (CameraMode model : mModeManagementMainAdapter.getNewData()) {
            if (model != null) {
                i += 1;
            }
        }
        return i;
    }

    // 设置 编辑状态的文字是否显示
    private void setTextSwitch() {
        // In edit mode, the explanation, main grid, title, clear and done controls are shown and
        // the edit button is hidden; outside edit mode it is the reverse.
        mTvExplain.setVisibility(isEditModeManager ? VISIBLE : GONE);
        mRecyclerViewMain.setVisibility(isEditModeManager ? VISIBLE : GONE);
        mTvEditQuickPanelTitle.setVisibility(isEditModeManager ? VISIBLE : GONE);
        mTvEditQuickPanelClear.setVisibility(isEditModeManager ? VISIBLE : GONE);
        mTvEditQuickPanelDone.setVisibility(isEditModeManager ? VISIBLE : GONE);
        mImageEdit.setVisibility(isEditModeManager ? GONE : VISIBLE);
    }

    @Override
    public void setOnEditModeManagerListener(ModeManager.OnEditModeManagerListener listener) {
        mOnEditListener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private RotateLinearLayout mLlModeManager;
        private AppCompatImageView mImageIcon;
        private AppCompatTextView mTvContent;

        public ViewHolder(View itemView) {
            super(itemView);
            // Holders are marked not recyclable, so the RecyclerView does not pool them for reuse.
            setIsRecyclable(false);
            mLlModeManager = itemView.findViewById(R.id.ll_mode_manager);
            mImageIcon = itemView.findViewById(R.id.image_icon);
            mTvContent = itemView.findViewById(R.id.tv_content);
        }

        public AppCompatTextView getTvContent() {
            return mTvContent;
        }
    }

    class ModeManagementMoreAdapter extends RecyclerView.Adapter<ViewHolder> {
        /**
         * Shared sentinel for "no selected slot" and "no hidden slot"; both fields start with it.
         */
        public int NO_SELECT = -1;

        // 推荐点击
        private ModeManager.OnModeClickListener mListener;
        // 记录选中，对于我使用过来说
        private int select = NO_SELECT;
        // 标记是否为移动状态,不为-1时, 说明该mode作为一个移动元素移动, 此时其的位置应当是空的
        private int goneIndex = NO_SELECT;
        private RecyclerView mRecyclerView;
        private ArrayList<CameraMode> mCameraModes;

        public ModeManagementMoreAdapter(RecyclerView recyclerView, ModeManager.OnModeClickListener listener) {
            mListener = listener;
            mRecyclerView = recyclerView;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(getContext()).inflate(R.layout.item_mode_manager, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Every cell is forced to an ITEM_WIDTH square, whatever the item layout says.
            holder.mLlModeManager.setLayoutParams(new FrameLayout.LayoutParams(ITEM_WIDTH, ITEM_WIDTH));
            holder.itemView.setTag(position);
            // Hides the slot given to setGone while leaving its place in the grid.
            holder.itemView.setVisibility(goneIndex == position ? View.GONE : View.VISIBLE);
            if (select == position) {
                holder.itemView.setBackgroundResource(R.color.mode_manager_bg_color);
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }
            // Null entries are empty slots: the "more" grid draws no icon for them, the main grid
            // draws the empty placeholder, and neither shows text. The keyed setTag below needs a
            // resource id as its key, so the item layout's root must carry an id.
            CameraMode cameraMode = mCameraModes.get(position);
            // 设置tag
            holder.itemView.setTag(holder.itemView.getId(), cameraMode);
            // 处理非空
            if (cameraMode == null) {
                // 是否是添加状态时，编辑状态使用
                if (mRecyclerView == mRecyclerViewMore) {
                    holder.mImageIcon.setImageResource(0);
                } else {
                    holder.mImageIcon.setImageResource(R.drawable.quick_panel_empty_item);
                }
                holder.mTvContent.setVisibility(View.GONE);
            } else {
                holder.mTvContent.setVisibility(View.VISIBLE);
                holder.mImageIcon.setImageResource(cameraMode.getResId());
                holder.mTvContent.setText(cameraMode.getTextId());
                holder.mTvContent.setContentDescription(getResources().getString(cameraMode.getDescId()));
            }
            // 设置点击
            holder.mLlModeManager.setOnClickListener(view -> {
                // The position is captured at bind time. Taps on empty slots and taps while paused
                // are dropped.
                if (mListener != null && !isPaused() && cameraMode != null) {
                    mListener.onMainItemClick(mRecyclerView, position, cameraMode);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Requires setNewData to have run before the RecyclerView lays out.
            return mCameraModes.size();
        }

        public void setNewData(ArrayList<CameraMode> modeItems) {
            // The list is kept as given, not copied, so getNewData returns the same list and any
            // writes to it appear at the next bind.
            mCameraModes = modeItems;
            notifyDataSetChanged();
        }

        /**
         * Both setSelect and setGone redraw the whole grid, and only when the value actually
         * changes.
         */
        public void setSelect(int position) {
            if (select != position) {
                select = position;
                notifyDataSetChanged();
            }
        }

        public void setGone(int position) {
            if (goneIndex != position) {
                goneIndex = position;
                notifyDataSetChanged();
            }
        }

        public ArrayList<CameraMode> getNewData() {
            return mCameraModes;
        }

    }

    /**
     * @param orientation 转向
     *                    改变 更多/我的 里面的 子View的方向
     */
    @Override
    public void setOrientation(int orientation) {
        // Skipped until init has found the grids. Only attached children that are
        // RotateLinearLayout are turned; cells bound later are not touched by this call.
        if (mRecyclerViewMain != null && mRecyclerViewMore != null) {
            for (int i = 0; i < mRecyclerViewMore.getChildCount(); i++) {
                View child = mRecyclerViewMore.getChildAt(i);
                if (child instanceof RotateLinearLayout) {
                    ((RotateLinearLayout) child).onOrientationChanged(orientation);
                }
            }
            for (int i = 0; i < mRecyclerViewMain.getChildCount(); i++) {
                View child = mRecyclerViewMain.getChildAt(i);
                if (child instanceof RotateLinearLayout) {
                    ((RotateLinearLayout) child).onOrientationChanged(orientation);
                }
            }
        }
    }

    /**
     * 首页模式切换中，显示模式的打开状态
     */
    @Override
    public void openModeManager() {
        // Clears the pause, starts listening to settings and reports the current edit state before
        // the slide logic below can change it.
        mPaused = false;
        mSettingsManager.addListener(this);
        if (mOnEditListener != null)
            mOnEditListener.onEditModeManager(getIsEdit());

        // The slide runs only from the hidden state. If the panel is already visible, only the
        // pause flag, the listener and the edit callback are updated. A running close is ended
        // first: its end hides the panel.
        if (mHideAnimator != null && mHideAnimator.isRunning()) {
            // Cancelling runs the end listener, which sets the panel GONE, so the check below then
            // restarts the slide from off screen.
            mHideAnimator.cancel();
        }
        if (getVisibility() == GONE) {
            // Every slide-in starts outside edit mode with the edit controls hidden.
            isEditModeManager = false;
            setTextSwitch();
            // 设置View可见
            setVisibility(VISIBLE);
            mModeRootLayout.setVisibility(View.VISIBLE);
            // 设置初始位置
            mModeRootLayout.setX(-DimensUtil.getScreenWidth());
            // Built once, with the start point read just above (minus the screen width), and ends
            // at x 0.
            if (mShowAnimator == null)
                mShowAnimator = AnimationManager.createMoveToAnimator(mModeRootLayout, new Point((int) mModeRootLayout.getX(), (int) mModeRootLayout.getY()), new Point(0, (int) mModeRootLayout.getY()), OPEN_CLOSE_DURATION, null);
            if (mHideAnimator != null && mHideAnimator.isRunning()) {
                mHideAnimator.cancel();
            }
            if (!mShowAnimator.isRunning()) {
                mShowAnimator.start();
            }
        }
    }

    /**
     * 首页模式切换中，显示模式的关闭状态
     */
    @Override
    public void closeModeManager() {
        // mPaused together with the later GONE makes isPaused true. The listener is removed at
        // once, so no reload happens during the slide.
        mPaused = true;
        mSettingsManager.removeListener(this);
        // Closing leaves edit mode (the flag is cleared below).
        if (mOnEditListener != null)
            mOnEditListener.onEditModeManager(false);

        // Only a visible panel slides out; when it is hidden, only the flags and the listener are
        // updated.
        if (getVisibility() == VISIBLE) {
            isEditModeManager = false;
            if (mHideAnimator == null) {
                // Built once, from the open position (0, where the show slide ends). The
                // off-screen target uses the root width measured at the first close.
                mHideAnimator = AnimationManager.createMoveToAnimator(mModeRootLayout, new Point(0, (int) mModeRootLayout.getY()), new Point(-mModeRootLayout.getWidth(), (int) mModeRootLayout.getY()), OPEN_CLOSE_DURATION, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // 动画结束后隐藏
                        ModeManagerView.this.setVisibility(GONE);
                        mModeRootLayout.setVisibility(View.GONE);
                    }
                });
            }

            // Relies on mShowAnimator, which exists once openModeManager has slid the panel in.
            if (mShowAnimator.isRunning()) {
                mShowAnimator.cancel();
            }
            if (!mHideAnimator.isRunning()) {
                mHideAnimator.start();
            }
        }
    }
}
