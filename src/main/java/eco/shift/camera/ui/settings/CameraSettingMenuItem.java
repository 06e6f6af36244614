package eco.shift.camera.ui.settings;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import eco.shift.camera.R;
import eco.shift.camera.ui.RotateImageView;

/**
 * One icon of the top setting menu, for the setting named by its key attribute. Its values,
 * icons and descriptions are parallel arrays; the icon shows the current value. An onoff item
 * steps to the next value on a click, the others open their values in the sub menu.
 */
public class CameraSettingMenuItem extends RotateImageView {
    private static final String TAG = "CameraSettingMenuItem";

    private final String mKey;
    private final String[] mValues;
    private final int[] mIconIds;
    private final String[] mContentDescriptions;
    private final boolean mOnOff;

    public CameraSettingMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        try (TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraSettingMenuItem)) {
            mKey = a.getString(R.styleable.CameraSettingMenuItem_key);
            mValues = res.getStringArray(a.getResourceId(R.styleable.CameraSettingMenuItem_values, 0));
            mContentDescriptions = res.getStringArray(
                    a.getResourceId(R.styleable.CameraSettingMenuItem_contentDesIds, 0));
            mOnOff = a.getBoolean(R.styleable.CameraSettingMenuItem_onoff, false);
            try (TypedArray icons = res.obtainTypedArray(
                    a.getResourceId(R.styleable.CameraSettingMenuItem_icons, 0))) {
                mIconIds = new int[icons.length()];
                for (int i = 0; i < mIconIds.length; i++) {
                    mIconIds[i] = icons.getResourceId(i, 0);
                }
            }
        }
        setValue(null);
    }

    public String getKey() {
        return mKey;
    }

    String[] getValues() {
        return mValues;
    }

    int getIconId(int index) {
        return mIconIds[index];
    }

    String getDescription(int index) {
        return mContentDescriptions[index];
    }

    boolean isOnOff() {
        return mOnOff;
    }

    /**
     * Shows the icon of value; an unknown or null value shows the first one.
     */
    void setValue(String value) {
        int index = Math.max(0, indexOf(value));
        setImageResource(mIconIds[index]);
        setContentDescription(mContentDescriptions[index]);
    }

    /**
     * The value after value, wrapping round; the first one for an unknown value.
     */
    String getNextValue(String value) {
        return mValues[(indexOf(value) + 1) % mValues.length];
    }

    private int indexOf(String value) {
        for (int i = 0; i < mValues.length; i++) {
            if (mValues[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }
}
