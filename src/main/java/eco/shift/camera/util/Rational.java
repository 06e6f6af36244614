package eco.shift.camera.util;

/**
 * EXIF rational with long parts; android.util.Rational takes int, too small for nanosecond
 * exposure times.
 */
public class Rational {
    private final long mNumerator;
    private final long mDenominator;

    public Rational(long numerator, long denominator) {
        mNumerator = numerator;
        mDenominator = denominator;
    }

    /**
     * For the tags ExifInterface takes only as a decimal (exposure time, f-number).
     */
    public double doubleValue() {
        return (double) mNumerator / mDenominator;
    }

    /**
     * The "num/den" text that ExifInterface parses for rational tags.
     */
    @Override
    public String toString() {
        return mNumerator + "/" + mDenominator;
    }
}
