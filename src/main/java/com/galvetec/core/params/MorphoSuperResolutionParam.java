package com.galvetec.core.params;

import com.galvetec.core.SuperResolutionJni;

import java.util.HashMap;
import java.util.List;

/**
 * Filled by parseParam from morpho_sr_zoom.json and morpho_sr_high_pixel.json. cameraItems maps
 * a camera id to its items.
 */
public class MorphoSuperResolutionParam {
    public HashMap<String, List<ParamItem>> cameraItems = new HashMap<>();
    public String deviceName;
    public String version;

    @Override
    public String toString() {
        return "MorphoSuperResolutionParam{" +
                "deviceName='" + deviceName + '\'' +
                ", version='" + version + '\'' +
                ", cameraItems=" + cameraItems +
                '}';
    }

    public static class ParamItem {
        /**
         * Exclusive upper ISO bound of this item; the items must be in ascending isoVal order and
         * the last one also covers every higher ISO.
         */
        public int isoVal;
        public SuperResolutionJni.EngineParam engineParam;

        @Override
        public String toString() {
            return "ParamItem{" +
                    "isoVal=" + isoVal +
                    ", engineParam=" + engineParam +
                    '}';
        }
    }
}
