/*
 * A camera pro-mode panel that holds a row of ManualItem children, each found by a string key, and
 * one shared ArcSeekBar that edits whichever item is current. onFinishInflate gathers the items
 * into a map and wires their clicks. init must then supply the AppController and CountDownView
 * before any item click, because setItemState dereferences the controller. The init*Values methods
 * build parallel title and value lists for each key with "auto" first; seek bar changes store the
 * index in the current item, keep EV tied to the shutter, refresh the all-auto icon and notify the
 * listener, while init and unInit fade the panel in and out.
 */
package eco.shift.camera.ui.pro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Range;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import eco.shift.camera.R;
import eco.shift.camera.app.AppController;
import eco.shift.camera.ui.CountDownView;
import eco.shift.camera.util.VibratorUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ManualPanel extends RelativeLayout implements ArcSeekBar.OnArcSeekBarValueChangedListener, View.OnClickListener {
    private static final String TAG = "ManualPanel";
    private AppController mAppController;
    private static final int ANIM_TIME = 200;

    public interface OnManualItemListener {
        void onItemClick(ManualItem manualItem);

        void onItemValueChanged(ManualItem manualItem);

        void onAutoClick();
    }

    private ArcSeekBar mArcSeekBar;
    private LinearLayout mManualItemLayout;
    private AppCompatImageView mManualAllAuto;
    private OnManualItemListener mOnManualItemListener;
    private ManualItem mCurrentManualItem;
    /**
     * Gates every click in onClick; pause sets it back to true.
     */
    private boolean mEnableClick = true;
    private CountDownView mCountDownView;

    /**
     * Filled once in onFinishInflate and keyed by getKey(); if two children share a key, only the
     * last stays in the map, but setItemState still walks both through the layout.
     */
    private ConcurrentHashMap<String, ManualItem> mManualItemHashMap = new ConcurrentHashMap<>();

    private final AnimatorSet mInitAnimatorSet;
    private final AnimatorSet mUnInitAnimatorSet;

    public ManualPanel(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fade-in: alpha goes from 0 to 1 while the panel slides up from 100 px below its resting
        // place, both over 200 ms.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(this, "alpha", 0, 1f);
        ObjectAnimator translationY = ObjectAnimator.ofFloat(this, "translationY", 100, 0);
        mInitAnimatorSet = new AnimatorSet();
        mInitAnimatorSet.setDuration(ANIM_TIME);
        mInitAnimatorSet.playTogether(alpha, translationY);

        alpha = ObjectAnimator.ofFloat(this, "alpha", 1, 0);
        translationY = ObjectAnimator.ofFloat(this, "translationY", 0, 100);
        mUnInitAnimatorSet = new AnimatorSet();
        mUnInitAnimatorSet.setDuration(ANIM_TIME);
        mUnInitAnimatorSet.playTogether(alpha, translationY);
        // The seek bar and panel become GONE only after the fade-out ends, so the view stays
        // visible while it animates.
        mUnInitAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mArcSeekBar.setVisibility(GONE);
                setVisibility(GONE);
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mManualItemLayout = findViewById(R.id.manual_item_layout);
        int count = mManualItemLayout.getChildCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                View v = mManualItemLayout.getChildAt(i);
                if (v instanceof ManualItem) {
                    ManualItem manualItem = (ManualItem) v;
                    manualItem.setOnClickListener(this);
                    mManualItemHashMap.put(manualItem.getKey(), manualItem);
                }
            }
        }
        mManualAllAuto = findViewById(R.id.manual_all_auto);
        mManualAllAuto.setOnClickListener(this);
        mArcSeekBar = findViewById(R.id.arc_seek_bar);
        mArcSeekBar.setOnArcSeekBarValueChangedListener(this);
    }

    public void setEnableClick(boolean enableClick) {
        mEnableClick = enableClick;
    }

    @Override
    public void onClick(View v) {
        if (mEnableClick) {
            if (v instanceof ManualItem) {
                // A click during a running countdown is dropped before any state or listener
                // change.
                if (mCountDownView != null && mCountDownView.isCountingDown()) {
                    return;
                }
                ManualItem manualItem = (ManualItem) v;
                // The press argument is the negation of the item's current focused state.
                setItemState(manualItem, !v.isFocused(), true);
                if (mOnManualItemListener != null) {
                    mOnManualItemListener.onItemClick(manualItem);
                }
            } else if (v.getId() == R.id.manual_all_auto) {
                resetAllValue();
            }
        }
    }

    public void setItemState(ManualItem manualItem, boolean press, boolean enable) {
        // A disabled item returns here, leaving mCurrentManualItem and the seek bar as they were.
        if (!manualItem.isEnable()) {
            return;
        }
        // First every enabled item is drawn unpressed, so only the chosen item can end up pressed.
        for (int i = 0; i < mManualItemLayout.getChildCount(); i++) {
            View view = mManualItemLayout.getChildAt(i);
            if (view instanceof ManualItem) {
                ManualItem item = (ManualItem) view;
                if (item.isEnable()) {
                    item.setItemResource(false, enable);
                }
            }
        }
        mCurrentManualItem = manualItem;
        mCurrentManualItem.setItemResource(press, enable);
        // The seek bar gets this item's titles and selected index before it is shown; it is
        // visible only while the item is focused, and swiping is disabled while the item is
        // pressed.
        mArcSeekBar.setTitleList(mCurrentManualItem.getTitleList(), mCurrentManualItem.getTitleValueIndex());
        mArcSeekBar.setVisibility(mCurrentManualItem.isFocused());
        mAppController.setSwipeEnabled(!mCurrentManualItem.isPressed());
    }

    public void resetAllValue() {
        // Every item is reset, the seek bar hidden and the icon set to level 0. Clearing
        // mCurrentManualItem makes later seek bar callbacks return early until another item is
        // chosen.
        for (ManualItem manualItem : mManualItemHashMap.values()) {
            manualItem.resetItem(true);
        }
        mArcSeekBar.setVisibility(GONE);
        mManualAllAuto.setImageLevel(0);

        if (mOnManualItemListener != null) {
            mOnManualItemListener.onAutoClick();
        }

        if (mCurrentManualItem != null) {
            mCurrentManualItem = null;
        }
    }

    public void resetAllUI() {
        if (mManualItemHashMap != null) {
            for (ManualItem manualItem : mManualItemHashMap.values()) {
                // EV is enabled only while the shutter item exists and is auto; with no shutter
                // item, EV is drawn disabled.
                if ("key_camera_manual_ev".equals(manualItem.getKey())) {
                    ManualItem shutterItem = mManualItemHashMap.get("key_camera_manual_shutter");
                    boolean shutterAuto = shutterItem != null && shutterItem.isAuto();
                    manualItem.setItemResource(false, shutterAuto);
                } else {
                    manualItem.setItemResource(false, true);
                }
            }
        }

        setAutoIcon();
    }

    public void init(AppController appController, CountDownView countDownView) {
        mAppController = appController;
        mCountDownView = countDownView;
        resetAllUI();
        // A fade-out still running would hide the panel when it ends.
        mUnInitAnimatorSet.cancel();
        setVisibility(VISIBLE);
        // Cancelling first makes a repeated init restart the fade-in from the start.
        if (mInitAnimatorSet != null) {
            if (mInitAnimatorSet.isRunning()) {
                mInitAnimatorSet.cancel();
            }
            mInitAnimatorSet.start();
        }
    }

    private void updateItem(String key, ArrayList<String> titles,
                            ArrayList<String> values) {
        // An unknown key is ignored.
        if (mManualItemHashMap.containsKey(key)) {
            ManualItem item = mManualItemHashMap.get(key);
            if (item != null) {
                item.setTitleValueList(titles, values);
            }
        }
    }

    public void initIsoValues(Range<Integer> range) {
        String auto = getResources().getString(R.string.manual_setting_auto_string);
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        titles.add(auto);
        values.add("auto");
        // With a null range, updateItem is never called, so the ISO item keeps whatever lists it
        // had.
        if (range == null) {
            return;
        }
        int min = range.getLower();
        int max = range.getUpper();
        int iso = min;
        // Steps of 200 from min: for a range of 100 to 800 this gives 100, 300, 500, 700; max is
        // included only when max minus min is a multiple of 200.
        while (iso <= max) {
            titles.add(String.valueOf(iso));
            values.add(String.valueOf(iso));
            iso += 200;
        }
        updateItem("key_camera_manual_iso", titles, values);
    }

    public void initShutterValues(Range<Long> range) {
        String auto = getResources().getString(R.string.manual_setting_auto_string);
        String[] list = getResources().getStringArray(R.array.camera_manual_shutter_values);
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        for (String s : list) {
            long value = convertExposureTime(s);
            // Only the auto entry and values strictly between the range bounds are kept, so a
            // value equal to either bound is dropped; a converted value of 0 is stored as "auto".
            if (auto.equals(s) || (value < range.getUpper() && value > range.getLower())) {
                titles.add(s);
                if (value == 0) {
                    values.add("auto");
                } else {
                    values.add(String.valueOf(value));
                }
            }
        }
        updateItem("key_camera_manual_shutter", titles, values);
    }

    // convert string to Shutter Time
    // return ns
    private long convertExposureTime(String str) {

        if (!TextUtils.isEmpty(str)) {
            // Only "a/b" strings are parsed, for example "1/250" gives 1 / 250 * 1e9 = 4,000,000
            // ns; any other form returns 0. A non-numeric part makes Double.valueOf throw
            // NumberFormatException.
            String[] split = str.split("/");

            if (split.length == 2) {
                Double numerator = Double.valueOf(split[0]);
                Double denominator = Double.valueOf(split[1]);
                //ns
                return (long) (numerator / denominator * 1000000000);
            }
        }
        return 0L;
    }

    public void initAeCompensationValues(Range<Integer> range, float minStep) {
        DecimalFormat df = new DecimalFormat("0.0");
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        titles.add(getResources().getString(R.string.manual_setting_auto_string));
        values.add("auto");
        // Each i is one compensation step: the title is i * minStep to one decimal and the value
        // is the step recovered by dividing back and truncating to int. With minStep 0.5 and i =
        // -2 the title is "-1.0" and the value "-2".
        for (int i = range.getLower(); i <= range.getUpper(); i++) {
            float value = i * minStep;
            titles.add(df.format(value));
            values.add(String.valueOf((int) (value / minStep)));
        }
        updateItem("key_camera_manual_ev", titles, values);
    }

    public void initWbValues(int[] range, int cctMin, int cctMax) {
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        titles.add(getResources().getString(R.string.manual_setting_auto_string));
        values.add("auto");
        // cctMin must lie strictly above range[0] and cctMax strictly below range[1]; otherwise it
        // returns without calling updateItem.
        if (range == null || range.length != 2 || cctMin <= range[0] || cctMax >= range[1]) {
            return;
        }
        // Only multiples of 200 inside [cctMin, cctMax] are listed: 2500 to 3100 gives 2600K,
        // 2800K and 3000K.
        for (int cct = cctMin; cct <= cctMax; cct++) {
            if (cct % 200 == 0) {
                titles.add(String.format("%sK", cct));
                values.add(String.valueOf(cct));
            }
        }
        updateItem("key_camera_manual_wb", titles, values);
    }

    public void initAFValues(float max, float min) {
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        titles.add(getResources().getString(R.string.manual_setting_auto_string));
        values.add("auto");
        // 50 entries after auto: titles 2, 4, …, 98 and then "∞", with value min + step * (50 -
        // i). For max 10 and min 0 the step is 0.2, so "2" maps to about 9.8 and "∞" maps to 0.
        double step = (max - min) / 50;
        for (int i = 1; i <= 50; i++) {
            if (i < 50) {
                titles.add(String.valueOf(i * 2));
            } else {
                titles.add("∞");
            }
            values.add(String.valueOf(step * (50 - i) + min));
        }
        updateItem("key_camera_manual_af", titles, values);
    }

    /**
     * Clicks are re-enabled in any case; it returns true only when a visible seek bar was closed,
     * after drawing the current item unpressed.
     */
    public boolean pause() {
        mEnableClick = true;
        if (mArcSeekBar != null && mArcSeekBar.getVisibility() == VISIBLE) {
            if (mCurrentManualItem != null) {
                setItemState(mCurrentManualItem, false, true);
            }
            mArcSeekBar.setVisibility(GONE);
            return true;
        }
        return false;
    }

    public void unInit() {
        // Cancelling and then starting restarts the fade-out from full opacity.
        if (mUnInitAnimatorSet.isRunning()) {
            mUnInitAnimatorSet.cancel();
        }
        mUnInitAnimatorSet.start();
    }

    public void destroy() {
        // After clearing, getValue returns "auto" for every key and setAutoIcon reports everything
        // auto.
        if (mManualItemHashMap != null) {
            mManualItemHashMap.clear();
        }
    }

    @Override
    public void onArcSeekBarAutoClick() {

    }

    @Override
    public void onArcSeekBarValueChanged(int index) {
        if (mCurrentManualItem == null) {
            return;
        }
        // The index is stored first, so updateEvToAuto sees the shutter's new auto state and
        // setAutoIcon counts the new value.
        mCurrentManualItem.setTitleValueIndex(index);
        updateEvToAuto();
        setAutoIcon();
        notifyItemValueChanged(mCurrentManualItem);
    }

    @Override
    public void onArcSeekBarResetValueClick() {
        if (mCurrentManualItem != null) {
            mCurrentManualItem.resetItem(false);
            updateEvToAuto();
            setAutoIcon();
            notifyItemValueChanged(mCurrentManualItem);
        }
    }

    public void updateEvToAuto() {
        // Any shutter change resets EV and enables it only if the shutter is now auto; the EV
        // change is passed to the listener separately.
        if (mCurrentManualItem != null && "key_camera_manual_shutter".equals(mCurrentManualItem.getKey())) {
            ManualItem evItem = mManualItemHashMap.get("key_camera_manual_ev");
            if (evItem != null) {
                evItem.resetItem(true);
                evItem.setItemResource(false, mCurrentManualItem.isAuto());
                notifyItemValueChanged(evItem);
            }
        }
    }

    public void setAutoIcon() {
        boolean isAllAuto = true;
        // A single non-auto item is enough to switch the icon to level 1.
        for (ManualItem item : mManualItemHashMap.values()) {
            if (!item.isAuto()) {
                isAllAuto = false;
            }
        }
        mManualAllAuto.setImageLevel(isAllAuto ? 0 : 1);
    }

    public String getValue(String key) {
        // An empty or unknown key reads as "auto", so isAuto is true for it.
        if (!TextUtils.isEmpty(key) && mManualItemHashMap.containsKey(key)) {
            ManualItem item = mManualItemHashMap.get(key);
            if (item != null) {
                return item.getValue();
            }
        }
        return "auto";
    }

    public boolean isAuto(String key) {
        return "auto".equals(getValue(key));
    }

    private void notifyItemValueChanged(ManualItem manualItem) {
        // The listener hears only items that report isChanged(); vibration happens only after init
        // has supplied a controller.
        if (mOnManualItemListener != null && manualItem != null && manualItem.isChanged()) {
            if (mAppController != null) {
                VibratorUtil.instance().vibrate();
            }
            mOnManualItemListener.onItemValueChanged(manualItem);
        }
    }

    public int getManualItemHeight() {
        // Returns 0 before inflation and before the layout has been measured.
        if (mManualItemLayout != null) {
            return mManualItemLayout.getHeight();
        }
        return 0;
    }

    public void setOnManualValueChangedListener(OnManualItemListener listener) {
        this.mOnManualItemListener = listener;
    }

}
