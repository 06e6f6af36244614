/*
 * Data shape of the image refiner tables, used alike for the normal, multi-frame and IR flash
 * files: per camera an ISO list of items with engine parameters, plus optional flags.
 */
package com.galvetec.core.params;

import com.galvetec.core.ImageRefinerJni;

import java.util.ArrayList;
import java.util.HashMap;

public class MorphoImageRefinerParam {
    public HashMap<String, CameraItem> cameraItems = new HashMap<>();
    public String deviceName;
    public String version;

    @Override
    public String toString() {
        return "ImageRefinerParam{" +
                "deviceName='" + deviceName + '\'' +
                ", version='" + version + '\'' +
                ", cameraItems=" + cameraItems +
                '}';
    }

    public static class CameraItem {
        /**
         * Package-private and read directly by MorphoAlgoParamDecision, whose lookup takes the
         * first item with isoVal above the ISO, so the search works on a list in ascending isoVal
         * order.
         */
        ArrayList<ParamItem> normals = new ArrayList<>();
        /**
         * Integer rather than int, so an absent value stays null, and then getImageRefinerParam
         * leaves engineParam's own setting alone.
         */
        Integer enableBrighterHdr;
        Integer enableEvFiltering;

        @Override
        public String toString() {
            return "CameraItem{" +
                    "normals=" + normals +
                    ", enableBrighterHdr=" + enableBrighterHdr +
                    ", enableEvFiltering=" + enableEvFiltering +
                    '}';
        }
    }

    public static class ParamItem {
        public int isoVal;
        public int captureNum;
        public ImageRefinerJni.EngineParam engineParam;

        @Override
        public String toString() {
            return "ParamItem{" +
                    "isoVal=" + isoVal +
                    "captureNum=" + captureNum +
                    ", engineParam=" + engineParam +
                    '}';
        }
    }
}
