/*
 * Maps picture sizes and string keys onto a fixed set of aspect ratios. Each ratio is stored as
 * width divided by height. A lookup falls back to UNKNOWN when nothing matches.
 */
package eco.shift.camera.device;

import android.util.Size;

import java.util.List;

/**
 * Enum to define some common screen ratio values.
 */
@SuppressWarnings("unused")
public enum RatioValue {

    RATIO_4_3(4, 3, "4:3"),
    RATIO_16_9(16, 9, "16:9"),
    RATIO_1_1(1, 1, "1:1"),
    RATIO_FULL(2400, 1080, "Full"),
    UNKNOWN(0, -1, "unknown");

    final double ratio;
    final String mKey;

    RatioValue(int width, int height, String key) {
        ratio = (double)width / height;
        mKey = key;
    }

    public double ratio() {
        return ratio;
    }

    public String getKey() {
        return mKey;
    }

    /**
     * Get Ratio type From given size
     * @param size the size
     * @return RatioValue
     */
    public static RatioValue getRatioType(Size size) {
        if (size == null) {
            return UNKNOWN;
        }
        double ratio = (double) size.getWidth() / size.getHeight();
        // The tolerance lets real sizes match a ratio: 1920x1080 gives 1.7778, which is within
        // 0.02 of 16:9. Values are scanned in declaration order and the first hit wins. A zero
        // height gives infinity or NaN, which fails every comparison and ends in UNKNOWN.
        final double delta = 0.02;
        for (RatioValue r : RatioValue.values()) {
            if (Math.abs(ratio - r.ratio) < delta) {
                return r;
            }
        }
        return UNKNOWN;
    }

    public static Size getSizeByRatioType(List<Size> sizes, RatioValue ratioType) {
        if (sizes != null && !sizes.isEmpty()) {
            for (Size size : sizes) {
                if (size != null) {
                    double ratio = (double) size.getWidth() / size.getHeight();
                    // This is exact equality, not the tolerance used in getRatioType. It returns
                    // the first listed size whose ratio equals the enum's ratio, else null.
                    if (ratio == ratioType.ratio) {
                        return size;
                    }
                }
            }
        }
        return null;
    }

    public static RatioValue from(String key) {
        for (RatioValue ratio : RatioValue.values()) {
            // The match ignores case. A null key matches nothing and yields UNKNOWN.
            if (ratio.getKey().equalsIgnoreCase(key)) {
                return ratio;
            }
        }
        return UNKNOWN;
    }

}
