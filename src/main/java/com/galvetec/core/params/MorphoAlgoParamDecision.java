/*
 * Loads the tuning tables for the HDR decision, image refiner, multi-frame refiner, IR flash,
 * super-resolution, super night and panorama algorithms, and answers per-camera, per-ISO lookups
 * on them. initialize closes a ConditionVariable and parses each JSON file on a background
 * executor, preferring a copy under the app's external files dir over the bundled asset, then
 * opens the condition. The per-camera getters, except getHdrDecisionParams, block on that
 * condition before reading the parsed fields; getHdrDecisionParams and the version getters read
 * the fields directly, so before parsing finishes they see null. ISO tables are lists searched by
 * threshold, and a missing table, camera or item yields null or a zero array.
 */
package com.galvetec.core.params;

import android.content.Context;
import android.os.ConditionVariable;
import android.text.TextUtils;

import eco.shift.camera.debug.DebugPropertyHelper;
import eco.shift.camera.debug.Log;
import eco.shift.camera.util.CameraBGExecutor;
import eco.shift.camera.util.CameraUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MorphoAlgoParamDecision {
    private static final String TAG = "MorphoAlgoParamDecision";

    /**
     * Subfolder under the external files dir where readCustomParam looks for override files; the
     * asset fallback uses the bare file name.
     */
    public static final String PARAM_TUNING_PATH = "morpho/";
    public static final String MORPHO_HDR_DECISION_PARAM_JSON = "morpho_hdr_decision.json";
    public static final String MORPHO_IMAGE_REFINER_PARAM_NAME_JSON = "morpho_image_refiner.json";
    public static final String MORPHO_MFNR_IMAGE_REFINER_PARAM_NAME_JSON = "morpho_mfnr_image_refiner.json";
    public static final String MORPHO_IR_FLASH_JSON = "morpho_ir_flash.json";
    public static final String MORPHO_SR_ZOOM_JSON = "morpho_sr_zoom.json";
    public static final String MORPHO_SR_HIGH_PIXEL_JSON = "morpho_sr_high_pixel.json";
    public static final String MORPHO_IR_SUPER_NIGHT_JSON = "morpho_ir_super_night.json";
    public static final String MORPHO_PANORAMA_JSON = "morpho_panorama.json";

    /**
     * Each of these is null until the background parse in initialize assigns it, and stays null if
     * neither the override file nor the asset gives a parseable value.
     */
    private MorphoHdrDecisionParam mMorphoHdrDecisionParam = null;
    private MorphoImageRefinerParam mMorphoImageRefinerParam = null;
    private MorphoImageRefinerParam mMorphoMfnrImageRefinerParam = null;
    private MorphoImageRefinerParam mIRFlashParam = null;
    private MorphoSuperResolutionParam mSRZoomParam = null;
    private MorphoSuperNightParam mMorphoSuperNightParam = null;
    private MorphoSuperResolutionParam mSRHighPixelParam = null;
    private MorphoPanoramaParam mPanoramaParam = null;

    /**
     * Starts closed, so checkAlgoParamParserCondition blocks until a parse posted by initialize
     * has opened it; if initialize is never called, those waits do not return.
     */
    private final ConditionVariable mAlgoParamParserCondition = new ConditionVariable();

    private MorphoAlgoParamDecision() {
    }

    public void initialize(Context context){
        // Closing first makes a repeated initialize hold callers back again until the new parse
        // completes, instead of letting them read a half-updated set of fields.
        mAlgoParamParserCondition.close();

        CameraBGExecutor.instance().postTask(() -> {
            Log.d(TAG, "parseParam: E");
            // The fields are assigned one after another inside the task, so a reader that does not
            // wait on the condition can see some tables parsed and others still null.
            mIRFlashParam = parseParam(context, MORPHO_IR_FLASH_JSON, MorphoImageRefinerParam.class);
            mMorphoHdrDecisionParam = parseParam(context, MORPHO_HDR_DECISION_PARAM_JSON, MorphoHdrDecisionParam.class);
            mMorphoImageRefinerParam = parseParam(context, MORPHO_IMAGE_REFINER_PARAM_NAME_JSON, MorphoImageRefinerParam.class);
            mMorphoMfnrImageRefinerParam = parseParam(context, MORPHO_MFNR_IMAGE_REFINER_PARAM_NAME_JSON, MorphoImageRefinerParam.class);
            mSRZoomParam = parseParam(context, MORPHO_SR_ZOOM_JSON, MorphoSuperResolutionParam.class);
            mSRHighPixelParam= parseParam(context, MORPHO_SR_HIGH_PIXEL_JSON, MorphoSuperResolutionParam.class);
            mMorphoSuperNightParam = parseParam(context, MORPHO_IR_SUPER_NIGHT_JSON, MorphoSuperNightParam.class);
            mPanoramaParam = parseParam(context, MORPHO_PANORAMA_JSON, MorphoPanoramaParam.class);
            Log.d(TAG, "parseParam: X");
            // Opened only after all eight assignments, which is what lets the blocking getters
            // assume parsing is done.
            mAlgoParamParserCondition.open();
        });
    }

    public void checkAlgoParamParserCondition(){
        // wait until the params posted by initialize() have been parsed
        mAlgoParamParserCondition.block();
        Log.d(TAG, "checkAlgoParamParserCondition X");
    }

    /**
     * 读SD卡里的动态配置
     */
    private <T> T readCustomParam(Context context, String fileName, Class<T> klass){
        try {
            // The path is the external files dir + "morpho/" + fileName. Any exception is logged
            // and yields null, including the case where there is no external files directory. A
            // null result sends parseParam to the asset copy.
            String storageDir = context.getExternalFilesDir("").getAbsolutePath();
            String path = storageDir + File.separator + PARAM_TUNING_PATH + fileName;
            String value = CameraUtil.readFile(path);
            if (!TextUtils.isEmpty(value)){
                Log.d(TAG, "readCustomParam, use tuning cfg. path = " + path);
                return CameraUtil.fromJson(value,klass);
            }
        }catch (Exception e){
            Log.e(TAG, "readCustomParam, e = ", e);
        }
        return null;
    }

    /**
     * 解析参数，优先使用调试配置，否则使用assets
     */
    private <T> T parseParam(Context context, String fileName, Class<T> klass) {
        // An override file with parseable content wins outright; the asset is read only when the
        // override yields null, whether it is missing or empty, or fails to read or parse.
        T result = readCustomParam(context, fileName, klass);
        if (null == result) {
            //assets
            try {
                // The asset is looked up by the bare file name, without the morpho/ prefix used
                // for the override path; a failure is logged and leaves result null.
                String value = CameraUtil.readAssets(context, fileName);
                if (!TextUtils.isEmpty(value)) {
                    result = CameraUtil.fromJson(value, klass);
                }
            } catch (Exception e) {
                Log.e(TAG, "parseParam, e = ", e);
            }
        }
        return result;
    }

    /**
     * 获取测光的阈值和修正的ev值
     * @param drCheckResult 测量结果
     * @param measureValue 测量值
     * @return 对应的参数，找不到时返回{0}
     */
    public float[] getHdrDecisionParams(int[] drCheckResult, int[] measureValue, String cameraId, Integer previewIso){
        // measureValue is only logged, never part of the key, so a null measureValue does not stop
        // the lookup.
        if (null == drCheckResult || TextUtils.isEmpty(cameraId) || null == previewIso){
            Log.e(TAG, "getHdrMeasureParams, hdrCheckResult = " + Arrays.toString(drCheckResult) + ", measureValue = " + Arrays.toString(measureValue)
                    + " cameraId = " + cameraId + ", previewIso = " + previewIso);
            // Bad input gets the same one-element zero array as the not-found path, so callers get
            // an array rather than null here too.
            return new float[1];
        }

        if (DebugPropertyHelper.isDumpAlgoParam())
            Log.d(TAG, "getHdrMeasureParams, hdrCheckResult = " + Arrays.toString(drCheckResult) + ", measureValue = "
                    + Arrays.toString(measureValue) + " cameraId = " + cameraId + ", previewIso = " + previewIso);

        // There is no wait on the parse condition here: if the HDR table is not parsed yet, this
        // check fails and the zero array is returned.
        if (null != this.mMorphoHdrDecisionParam && this.mMorphoHdrDecisionParam.cameraItems.containsKey(cameraId)){
            MorphoHdrDecisionParam.CameraItem cameraItem = this.mMorphoHdrDecisionParam.cameraItems.get(cameraId);
            if (null != cameraItem){
                int len = cameraItem.paramItems.size();
                MorphoHdrDecisionParam.ParamItem result = null;
                if (len > 0){
                    //向下请参数
                    for (int i = len - 1; i >= 0; i--){
                        result = cameraItem.paramItems.get(i);
                        if (cameraItem.paramItems.get(i).isoValue < previewIso){
                            break;
                        }
                    }

                    if (null != result){
                        // The key is the check results written as digits, e.g. {1,0,2,0} gives
                        // "1020"; a key absent from the item's map falls through to the zero
                        // array.
                        String key = convert(drCheckResult);
                        if (null != result.param && result.param.containsKey(key)){
                            return result.param.get(key);
                        }
                    }

                }

            }
        }

        return new float[1];
    }

    public MorphoImageRefinerParam.ParamItem getImageRefinerParam(String cameraId, Integer previewISO){
        Log.e(TAG, "getImageRefinerParam, cameraId = " + cameraId + ", previewISO = " + previewISO);
        if (TextUtils.isEmpty(cameraId) || previewISO == null){
            return null;
        }
        checkAlgoParamParserCondition();
        MorphoImageRefinerParam.ParamItem paramItem = null;
        List<MorphoImageRefinerParam.ParamItem> normals = null;
        Integer brighterHdr = null;
        Integer enableEvFiltering = null;

        if (null != this.mMorphoImageRefinerParam && this.mMorphoImageRefinerParam.cameraItems.containsKey(cameraId)){
            MorphoImageRefinerParam.CameraItem cameraItem = this.mMorphoImageRefinerParam.cameraItems.get(cameraId);
            normals = cameraItem.normals;
            brighterHdr = cameraItem.enableBrighterHdr;
            enableEvFiltering = cameraItem.enableEvFiltering;
        }
        if (null != normals && !normals.isEmpty()){
            // Takes the first item whose isoVal is above previewISO, or the last item if none is.
            // With isoVals 200, 800, 1600: ISO 500 picks 800, ISO 800 picks 1600 because the test
            // is strict, and ISO 2000 keeps 1600 as the last item.
            for (MorphoImageRefinerParam.ParamItem item : normals) {
                paramItem = item;
                if (previewISO < paramItem.isoVal){
                    break;
                }
            }
        }

        // When present in the JSON, the camera-level flags are written into the chosen item's
        // engineParam; that object belongs to the parsed table, so the written value persists for
        // every later caller that gets this item.
        if (null != paramItem && null != brighterHdr){
            paramItem.engineParam.enableBrighterHdr = brighterHdr;
        }

        if (null != paramItem && null != enableEvFiltering){
            paramItem.engineParam.enableEvFiltering = enableEvFiltering;
        }

        if (DebugPropertyHelper.isDumpAlgoParam()){
            Log.d(TAG, "getImageRefinerParam, paramItem = " +  paramItem);
        }
        return paramItem;
    }

    public MorphoImageRefinerParam.ParamItem getIRMfnrParam(String cameraId, Integer previewISO){
        Log.e(TAG, "getIRMfnrParam, cameraId = " + cameraId + ", previewISO = " + previewISO);
        if (TextUtils.isEmpty(cameraId) || previewISO == null){
            return null;
        }
        checkAlgoParamParserCondition();
        MorphoImageRefinerParam.ParamItem paramItem = null;
        List<MorphoImageRefinerParam.ParamItem> normals = null;
        if (null != this.mMorphoMfnrImageRefinerParam && this.mMorphoMfnrImageRefinerParam.cameraItems.containsKey(cameraId)){
            MorphoImageRefinerParam.CameraItem cameraItem = this.mMorphoMfnrImageRefinerParam.cameraItems.get(cameraId);
            normals = cameraItem.normals;
        }
        if (null != normals && !normals.isEmpty()){
            // Same threshold rule as getImageRefinerParam, but over the multi-frame table and
            // without the camera-level flag overrides.
            for (MorphoImageRefinerParam.ParamItem item : normals) {
                paramItem = item;
                if (previewISO < paramItem.isoVal){
                    break;
                }
            }
        }

        if (DebugPropertyHelper.isDumpAlgoParam()){
            Log.d(TAG, "getIRMfnrParam, paramItem = " +  paramItem);
        }
        return paramItem;
    }

    public MorphoImageRefinerParam.ParamItem getIRFlashParam(String cameraId, Integer previewISO){
        Log.e(TAG, "getIRFlashParam, cameraId = " + cameraId + ", previewISO = " + previewISO);
        if (TextUtils.isEmpty(cameraId) || previewISO == null){
            return null;
        }
        checkAlgoParamParserCondition();
        MorphoImageRefinerParam.ParamItem paramItem = null;
        List<MorphoImageRefinerParam.ParamItem> normals = null;
        if (null != this.mIRFlashParam && this.mIRFlashParam.cameraItems.containsKey(cameraId)){
            MorphoImageRefinerParam.CameraItem cameraItem = this.mIRFlashParam.cameraItems.get(cameraId);
            normals = cameraItem.normals;
        }
        if (null != normals && !normals.isEmpty()){
            // Same threshold rule, over the table parsed from the IR flash file.
            for (MorphoImageRefinerParam.ParamItem item : normals) {
                paramItem = item;
                if (previewISO < paramItem.isoVal){
                    break;
                }
            }
        }

        if (DebugPropertyHelper.isDumpAlgoParam()){
            Log.d(TAG, "getIRFlashParam, paramItem = " +  paramItem);
        }
        return paramItem;
    }

    public MorphoSuperResolutionParam.ParamItem getSRParams(String cameraId, Integer previewISO, boolean isZoomScene){
        Log.e(TAG, "getSuperResolutionParam, cameraId = " + cameraId + ", previewISO = " + previewISO + ", forZoom: " + isZoomScene);
        if (TextUtils.isEmpty(cameraId) || previewISO == null){
            return null;
        }
        checkAlgoParamParserCondition();
        MorphoSuperResolutionParam.ParamItem paramItem = null;
        // isZoomScene picks the zoom table, otherwise the high-pixel table; here cameraItems maps
        // a camera id straight to the ISO list, with no CameraItem wrapper.
        if (isZoomScene && null != mSRZoomParam && mSRZoomParam.cameraItems != null && !TextUtils.isEmpty(cameraId) && mSRZoomParam.cameraItems.containsKey(cameraId)){
            List<MorphoSuperResolutionParam.ParamItem> items = mSRZoomParam.cameraItems.get(cameraId);
            if(items != null && !items.isEmpty()){
                // Picks the first item whose isoVal is above previewISO, else the last item, as in
                // getImageRefinerParam.
                for(MorphoSuperResolutionParam.ParamItem item : items){
                    paramItem = item;
                    if(previewISO < item.isoVal){
                        break;
                    }
                }
            }
        }else if(!isZoomScene && null != mSRHighPixelParam && mSRHighPixelParam.cameraItems != null && !TextUtils.isEmpty(cameraId) && mSRHighPixelParam.cameraItems.containsKey(cameraId)){
            List<MorphoSuperResolutionParam.ParamItem> items = mSRHighPixelParam.cameraItems.get(cameraId);
            if(items != null && !items.isEmpty()){
                for(MorphoSuperResolutionParam.ParamItem item : items){
                    paramItem = item;
                    if(previewISO < item.isoVal){
                        break;
                    }
                }
            }
        }

        // Null when the chosen table, camera or list is missing; unlike the other getters, no dump
        // log is written.
        return paramItem;
    }

    public MorphoSuperNightParam.ParamItem getSuperNightParam(String id,Integer previewISO){
        Log.e(TAG, "getSuperNightParam, cameraId = " + id + ", previewISO = " + previewISO);
        if (TextUtils.isEmpty(id) || previewISO == null){
            return null;
        }
        checkAlgoParamParserCondition();
        MorphoSuperNightParam.ParamItem paramItem = null;

        // Super night keeps one item per camera, so previewISO is only checked for null and does
        // not select anything.
        if (null != this.mMorphoSuperNightParam && this.mMorphoSuperNightParam.cameraItems.containsKey(id)){
            MorphoSuperNightParam.CameraItem cameraItem = this.mMorphoSuperNightParam.cameraItems.get(id);
            if (null != cameraItem){
                paramItem = cameraItem.paramItem;
            }
        }

        if (DebugPropertyHelper.isDumpAlgoParam()){
            Log.d(TAG, "getSuperNightParam, paramItem = " +  paramItem);
        }
        return paramItem;
    }

    public MorphoPanoramaParam.ParamItem getPanoramaParam(String id){
        Log.d(TAG, "getPanoramaParam, cameraId = " + id + ", " + this.mPanoramaParam);
        checkAlgoParamParserCondition();
        MorphoPanoramaParam.ParamItem paramItem = null;

        // id is not checked for empty; a null id is simply looked up as a key in the HashMap.
        if (null != this.mPanoramaParam && this.mPanoramaParam.paramItem.containsKey(id)){
            paramItem = this.mPanoramaParam.paramItem.get(id);
        }

        if (DebugPropertyHelper.isDumpAlgoParam()){
            Log.d(TAG, "getPanoramaParam, paramItem = " +  paramItem);
        }
        return paramItem;
    }

    /**
     * Each float is cast to int, truncating toward zero: {-2.7, 1.5} becomes {-2, 1}. A null or
     * empty input gives null.
     */
    public int[] getCaptureEvs(float[] drCheckResult){
        Log.d(TAG, "getCaptureEvs, drCheckResult = " + Arrays.toString(drCheckResult));
        if (null != drCheckResult && drCheckResult.length > 0){
            int[] captureEvs = new int[drCheckResult.length];
            for (int i = 0; i < drCheckResult.length; i++){
                captureEvs[i] = (int) drCheckResult[i];
            }
            return captureEvs;
        }
        return null;
    }

    /**
     * Joins the values' decimal forms with no separator, so {1,0,2,0} gives "1020" and {12,3}
     * gives "123"; only an empty array reaches the "0000" default.
     */
    private String convert(int[] drCheckResult){
        StringBuilder builder = new StringBuilder();
        for (int checkResult : drCheckResult){
            builder.append(checkResult);
        }
        String key = builder.toString();
        if (key.isEmpty()){
            key = "0000";
        }
        return key;
    }

    /**
     * Unlike getHdrDecisionParams, this waits for the parse, so after initialize it sees the
     * parsed HDR table; it returns null for an empty id or an unknown camera.
     */
    public MorphoHdrDecisionParam.CameraItem getCameraItem(String cameraId){
        if (TextUtils.isEmpty(cameraId)){
            return null;
        }
        checkAlgoParamParserCondition();
        MorphoHdrDecisionParam.CameraItem result = null;
        if (null != this.mMorphoHdrDecisionParam && this.mMorphoHdrDecisionParam.cameraItems.containsKey(cameraId)){
            result = this.mMorphoHdrDecisionParam.cameraItems.get(cameraId);
        }
        return result;
    }

    /**
     * Reads the field without waiting, so it returns null until the HDR table has been parsed.
     */
    public String getHdrDecisionVersion(){
        String result = null;

        if (null != this.mMorphoHdrDecisionParam){
            result = this.mMorphoHdrDecisionParam.version;
        }

        return result;
    }

    public String getImageRefinerParamVersion(){
        String result = null;

        if (null != this.mMorphoImageRefinerParam){
            result = this.mMorphoImageRefinerParam.version;
        }

        return result;
    }

    public String getMfnrImageRefinerParamVersion(){
        String result = null;

        if (null != this.mMorphoMfnrImageRefinerParam){
            result = this.mMorphoMfnrImageRefinerParam.version;
        }

        return result;
    }

    public String getSuperNightParamVersion(){
        String result = null;

        if (null != this.mMorphoSuperNightParam){
            result = this.mMorphoSuperNightParam.version;
        }

        return result;
    }

    /**
     * Reports the zoom table's version only; the high-pixel table's version is not read here.
     */
    public String getSuperResolutionParamVersion(){
        String result = null;

        if (null != this.mSRZoomParam){
            result = this.mSRZoomParam.version;
        }

        return result;
    }

    /**
     * The holder class is initialized by the JVM on the first call, which creates the one
     * instance.
     */
    public static MorphoAlgoParamDecision instance() {
        return Singleton.INSTANCE;
    }

    private static class Singleton {
        private static final MorphoAlgoParamDecision INSTANCE = new MorphoAlgoParamDecision();
    }
}
