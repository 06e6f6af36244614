/*
 * Shows one manual camera setting as an icon and a text value. A fixed set of five itemKey strings
 * decides the icon, the spoken description and the CaptureResult key for each item. Callers pass
 * parallel title and value lists to setTitleValueList, then move through them with
 * setTitleValueIndex, which updates the text, the content description and the stored value. While
 * the value is the string "auto" and an auto value has been set, getTitle shows the live reading
 * instead of the list title. setItemResource switches the icon level and text colour between
 * normal, focused and disabled.
 */
package eco.shift.camera.ui.pro;

import android.content.Context;
import android.content.res.TypedArray;
import android.hardware.camera2.CaptureResult;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import eco.shift.camera.R;
import eco.shift.camera.device.CameraMetaKey;

import java.util.ArrayList;

public class ManualItem extends LinearLayout {

    private static final String TAG = "ManualItem";

    private AppCompatImageView mItemImage;
    private AppCompatTextView mItemTitle;
    private String mDescription;
    private boolean mEnable;
    private boolean mFocused;
    private String mKey;
    private ArrayList<String> mTitleList;
    private ArrayList<String> mValueList;
    private int mTitleIndex;
    /**
     * Starts as "auto", so isAuto is true until setTitleValueIndex applies a value from the lists.
     */
    private String mValue = "auto";
    private boolean mChanged = false;
    private CaptureResult.Key mCaptureResultKey;
    private float mFarFocusDistance;
    /**
     * Live reading shown in auto titles. Its boxed type must match the key: Long for shutter, a
     * Number for ev and Float for af.
     */
    private Object mAutoValue;
    private float mMinFocusDistance;
    private String mAutoStr;

    public ManualItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Turns off the platform click sound for this item.
        setSoundEffectsEnabled(false);

        try (TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ManualItem, 0, 0)) {
            // itemKey must be set. A missing attribute leaves mKey null, and the switch in
            // initialize throws NullPointerException on a null String.
            mKey = typedArray.getString(R.styleable.ManualItem_itemKey);
        }
        initialize();
    }

    private void initialize() {
        View rootView = inflate(getContext(), R.layout.manual_item_layout, this);

        mItemImage = rootView.findViewById(R.id.image_logo);
        mItemTitle = rootView.findViewById(R.id.tv_value);
        mAutoStr = getResources().getString(R.string.manual_setting_auto_string);
        // Any key outside these five throws, so every constructed item has an icon, a description
        // and a capture result key.
        switch (mKey) {
            case "key_camera_manual_ev":
                mItemImage.setImageResource(R.drawable.ic_manual_exposure_selector);
                mDescription = getResources().getString(R.string.ev);
                mCaptureResultKey = CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION;
                break;
            case "key_camera_manual_wb":
                mItemImage.setImageResource(R.drawable.ic_manual_setting_wb);
                mDescription = getResources().getString(R.string.white_balance);
                mCaptureResultKey = CameraMetaKey.KEY_RESULT_WB_COLOR_TEMPERATURE;
                break;
            case "key_camera_manual_iso":
                mItemImage.setImageResource(R.drawable.ic_manual_setting_iso);
                mDescription = getResources().getString(R.string.iso);
                mCaptureResultKey = CaptureResult.SENSOR_SENSITIVITY;
                break;
            case "key_camera_manual_shutter":
                mItemImage.setImageResource(R.drawable.ic_manual_setting_shutter);
                mDescription = getResources().getString(R.string.exposure_time);
                mCaptureResultKey = CaptureResult.SENSOR_EXPOSURE_TIME;
                break;
            case "key_camera_manual_af":
                mItemImage.setImageResource(R.drawable.ic_manual_setting_focus);
                mDescription = getResources().getString(R.string.focal_length);
                mCaptureResultKey = CaptureResult.LENS_FOCUS_DISTANCE;
                break;
            default:
                throw new IllegalStateException("Unexpected key: " + mKey);
        }

        if (mDescription != null) {
            mItemTitle.setContentDescription(mDescription);
        }

        // Every item starts enabled and unfocused.
        setItemResource(false, true);
    }

    public void setItemTitle(String title) {
        if (null != title && null != mItemTitle) {
            mItemTitle.setText(title);
        }
    }

    public void setItemResource(boolean focused, boolean enable) {
        if (null == mItemTitle || null == mItemImage) {
            return;
        }

        // Focus wins over enable: a focused but disabled item still gets level 1 and the selected
        // colour. Level 2 is used only when neither flag is set.
        if (!focused && !enable) {
            mItemImage.setImageLevel(2);
            mItemTitle.setTextColor(getResources().getColor(R.color.manual_item_disabled, null));
        } else if (focused) {
            mItemImage.setImageLevel(1);
            mItemTitle.setTextColor(getResources().getColor(R.color.manual_item_selected, null));
        } else {
            mItemImage.setImageLevel(0);
            mItemTitle.setTextColor(getResources().getColor(R.color.manual_item_normal, null));
        }
        mFocused = focused;
        mEnable = enable;
    }

    public boolean isEnable() {
        return mEnable;
    }

    public boolean isAuto() {
        // Checks the current value string, not the index.
        return "auto".equals(getValue());
    }

    public boolean isChanged() {
        return mChanged;
    }

    public void resetItem(boolean resetResource) {
        // Returns the value to the first list entry, which counts as auto only if that value
        // string is "auto". It also sets mChanged when the index was not already 0.
        setTitleValueIndex(0);

        if (resetResource) {
            setItemResource(false, true);
        }
    }

    @Override
    public boolean isFocused() {
        return mFocused;
    }

    public String getValue() {
        return mValue;
    }

    public String getKey() {
        return mKey;
    }

    public String getTitle() {
        // The auto title appears only after setAutoValue and while the value is "auto". Otherwise
        // the list title at the current index is returned, which needs setTitleValueList to have
        // run.
        if (null != mAutoValue && isAuto()) {
            String autoTitle = null;
            if ("key_camera_manual_iso".equals(getKey())) {
                autoTitle = String.format("%s(%s)", mAutoStr, mAutoValue);
            } else if ("key_camera_manual_shutter".equals(getKey())) {
                // Exposure time in nanoseconds is shown as a reciprocal: 20,000,000 ns gives
                // 1000000000 / 20000000 = 50, shown as 1/50.
                autoTitle = String.format("%s(1/%s)", mAutoStr, (long) (1000000000d / ((long) mAutoValue)));
            } else if ("key_camera_manual_ev".equals(getKey())) {
                // The float is formatted with %s, so a reading of 2 shows as 2.0.
                autoTitle = String.format("%s(%s)", mAutoStr, ((Number) mAutoValue).floatValue());
            } else if ("key_camera_manual_wb".equals(getKey())) {
                autoTitle = String.format("%s(%s)", mAutoStr, mAutoValue + "K");
            } else if ("key_camera_manual_af".equals(getKey())) {
                // Focus reading as an inverted share of the range: with min 10, far 0 and a
                // reading of 2.5, per is 25 and 75 is shown.
                int per = (int) (((float) mAutoValue) * 100.0f / (mMinFocusDistance - mFarFocusDistance));
                autoTitle = String.format("%s(%s)", mAutoStr, 100 - per);
            }
            // initialize accepts only these five keys, so one of the branches above always sets
            // autoTitle.
            return autoTitle;
        }
        return mTitleList.get(mTitleIndex);
    }

    public void setTitleValueList(ArrayList<String> titleList, ArrayList<String> valueList) {
        // Both lists are stored by reference and nothing on screen changes. Titles and values are
        // matched by position, and setTitleValueIndex applies them.
        this.mTitleList = titleList;
        this.mValueList = valueList;
    }

    public ArrayList<String> getTitleList() {
        return mTitleList;
    }

    public int getTitleValueIndex() {
        return mTitleIndex;
    }

    public void setTitleValueIndex(int index) {
        // mChanged compares against the old index before it is overwritten.
        mChanged = mTitleIndex != index;
        mTitleIndex = index;
        // The index is stored even when it is out of range or a list is missing. In that case the
        // text and mValue keep their previous contents.
        if (null == mTitleList || mTitleList.isEmpty()
                || null == mValueList || mValueList.isEmpty()
                ||  index >= mTitleList.size() || index >= mValueList.size() ) {
            return;
        }

        String title = mTitleList.get(index);
        String value = mValueList.get(index);
        mItemTitle.setText(title);
        if (mDescription != null) {
            // The description carries the title, so accessibility services read both.
            mItemTitle.setContentDescription(mDescription + " " + title);
        }
        mValue = value;
    }

    public void setFocusDistance(float farFocusDistance, float minFocusDistance) {
        // Only getTitle uses these, for the focus percentage shown in auto mode.
        this.mFarFocusDistance = farFocusDistance;
        this.mMinFocusDistance = minFocusDistance;
    }

    public void setAutoValue(Object autoValue) {
        this.mAutoValue = autoValue;
    }

    public CaptureResult.Key getCaptureResultKey() {
        // The key that initialize picked for this item's itemKey.
        return mCaptureResultKey;
    }
}
