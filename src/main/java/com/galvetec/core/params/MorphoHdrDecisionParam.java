/*
 * Data shape of the HDR decision table: per camera a sensitivity, a threshold array and a list of
 * ISO-tagged items, each mapping a check-result key to a float array.
 */
package com.galvetec.core.params;

import eco.shift.camera.util.CameraUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Filled by parseParam from morpho_hdr_decision.json. cameraItems is keyed by camera id.
 */
public class MorphoHdrDecisionParam {
    public HashMap<String, CameraItem> cameraItems = new HashMap<>();
    public String deviceName;
    public String version;

    @Override
    public String toString() {
        return "MorphoHdrMeasureParam{" +
                "deviceName='" + deviceName + '\'' +
                ", version='" + version + '\'' +
                ", cameraItems=" + cameraItems +
                '}';
    }

    public static class CameraItem {

        public int sensitivity;
        public int[] threshold;
        public ArrayList<ParamItem> paramItems = new ArrayList<>();//人为保证ParamItem的顺序符合ISO的从小到大

        @Override
        public String toString() {
            return "CameraItem{" +
                    "sensitivity=" + sensitivity +
                    ", threshold=" + Arrays.toString(threshold) +
                    ", paramItems=" + paramItems +
                    '}';
        }
    }

    public static class ParamItem {
        public int isoValue;
        /**
         * Keys are the digit strings built by convert in MorphoAlgoParamDecision, such as "1020";
         * getHdrDecisionParams returns the mapped array itself.
         */
        public HashMap<String, float[]>param = new HashMap<>();

        @Override
        public String toString() {
            return "ParamItem{" +
                    "isoValue=" + isoValue +
                    ", param=" + CameraUtil.toJson(param) +
                    '}';
        }
    }
}
