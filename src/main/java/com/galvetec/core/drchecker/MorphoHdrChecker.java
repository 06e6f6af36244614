/*
 * Front end for the HDR decision. measure checks that it got two four-value arrays and a preview
 * ISO, keeps copies of both arrays in the shared singleton, and asks MorphoAlgoParamDecision for
 * the float array that matches the check result, camera id and ISO. The stored copies can be read
 * back later through the getOrigin methods. The camera item and version lookups pass straight
 * through to the same decision singleton.
 */
package com.galvetec.core.drchecker;

import com.galvetec.core.params.MorphoAlgoParamDecision;
import com.galvetec.core.params.MorphoHdrDecisionParam;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Arrays;

public class MorphoHdrChecker {
    private static final String TAG = "MorphoHdrChecker";
    private static final boolean DEBUG = false;

    public static final int[]THRESHOLD =  new int[]{180, 180, 180, 180};

    public static final int MORPHO_HDR_CHECKER_SENSITIVITY_SENSITIVE    = 0;
    public static final int MORPHO_HDR_CHECKER_SENSITIVITY_NORMAL       = 1;
    public static final int MORPHO_HDR_CHECKER_SENSITIVITY_INSENSITIVE  = 2;

    private final int[] mHdrMeasureResult = new int[4];
    private final int[] mMeasureValue = new int[4];

    private MorphoHdrChecker() {
    }

    /**
     * Stores the measured values and looks up the hdr decision params
     * @param hdrMeasureResult hdr measure result, four values
     * @param measureValue measure values, four values
     * @return hdr decision params, or null if an input is invalid
     */
    public float[] measure(int[] hdrMeasureResult, int[] measureValue, Integer previewIso, String cameraID) {
        if (null == hdrMeasureResult || hdrMeasureResult.length != 4 || null == measureValue || measureValue.length != 4 || null == previewIso) {
            SentryLogcatAdapter.e(TAG, "measure, hdrResult, measureValue, isoVal... is null");
            return null;
        }

        // Copies are taken only after validation, so a rejected call leaves the values of the
        // previous successful call in place; before any successful call both arrays read as four
        // zeros.
        System.arraycopy(hdrMeasureResult, 0, this.mHdrMeasureResult, 0, hdrMeasureResult.length);
        System.arraycopy(measureValue, 0, this.mMeasureValue, 0, measureValue.length);

        // cameraID is not checked here; a null or empty id makes the decision lookup return a
        // one-element zero array rather than null.
        return MorphoAlgoParamDecision.instance().getHdrDecisionParams(hdrMeasureResult, measureValue, cameraID, previewIso);
    }

    public MorphoHdrDecisionParam.CameraItem getCameraItem(String cameraId) {
        return MorphoAlgoParamDecision.instance().getCameraItem(cameraId);
    }

    public String getHdrDecisionVersion() {
        return MorphoAlgoParamDecision.instance().getHdrDecisionVersion();
    }

    /**
     * Returns a copy, so callers cannot alter the stored measurement.
     */
    public int[] getOriginHdrMeasureResult() {
        return Arrays.copyOf(this.mHdrMeasureResult, this.mHdrMeasureResult.length);
    }

    public int[] getOriginMeasureValue() {
        return Arrays.copyOf(this.mMeasureValue, this.mMeasureValue.length);
    }

    public static MorphoHdrChecker instance() {
        return MorphoHdrChecker.Singleton.INSTANCE;
    }

    private static class Singleton {
        private static final MorphoHdrChecker INSTANCE = new MorphoHdrChecker();
    }
}
