package com.galvetec.core.params;

import com.galvetec.core.ImageRefinerJni;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Filled by parseParam from morpho_ir_super_night.json. cameraItems is keyed by camera id, with
 * one item per camera and no ISO table.
 */
public class MorphoSuperNightParam {
    public HashMap<String, CameraItem> cameraItems = new HashMap<>();
    public String deviceName;
    public String version;

    @Override
    public String toString() {
        return "MorphoSuperNightParam{" +
                "deviceName='" + deviceName + '\'' +
                ", version='" + version + '\'' +
                ", cameraItems=" + cameraItems +
                '}';
    }

    public static class CameraItem {
        public ParamItem paramItem;

        @Override
        public String toString() {
            return "CameraItem{" +
                    "paramItem=" + paramItem +
                    '}';
        }
    }

    public static class ParamItem {
        public ImageRefinerJni.EngineParam engineParam;
        /**
         * One frame is captured per entry, at that EV.
         */
        public int[] captureEvs;

        @Override
        public String toString() {
            return "ParamItem{" +
                    "engineParam=" + engineParam +
                    ", captureEvs=" + Arrays.toString(captureEvs) +
                    '}';
        }
    }
}
