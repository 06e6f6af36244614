/*
 * Holds panorama tuning: device name, version, and a map from camera id to one ParamItem of
 * stitching settings. getPanoramaParam in MorphoAlgoParamDecision waits for the background parse,
 * then returns the item mapped to the id, or null when the file was not parsed or the id has no
 * entry.
 */
package com.galvetec.core.params;

import java.util.HashMap;
import java.util.List;

/**
 * Filled by parseParam from morpho_panorama.json. Unlike the other params there is no ISO table:
 * paramItem maps a camera id straight to one item.
 */
public class MorphoPanoramaParam {
    public String deviceName;
    public String version;
    public HashMap<String, ParamItem> paramItem = new HashMap<>();

    @Override
    public String toString() {
        return "MorphoPanoramaParam{" +
                "deviceName='" + deviceName + '\'' +
                ", version='" + version + '\'' +
                ", paramItem=" + paramItem +
                '}';
    }

    /**
     * Settings are stored as parsed and passed on unchanged; nothing in this class checks ranges
     * or computes derived values.
     */
    public static class ParamItem {

        public int output_rotation;
        public double aspect_ratio_gain;
        public boolean use_deform;
        public double zrotation_coeff;
        public int projection_mode;
        public int motion_detection_mode;
        public int sensor_use_mode;
        public boolean use_luminance_correction;
        public double draw_threshold;
        /**
         * Unlike the scalar fields, this is a list reference with no initializer, so it stays null
         * unless the parser sets it.
         */
        public List<Double> distortion_correction_param;
        public double rotation_ratio;
        public double aov_gain;
        public int calcseam_pixnum;
        public double shrink_ratio;
        public double seamsearch_ratio;

        /**
         * Lists every field. It is reached through the map's toString when getPanoramaParam logs
         * the whole table, and through the dump log of the chosen item.
         */
        @Override
        public String toString() {
            return "ParamItem{" +
                    "output_rotation=" + output_rotation +
                    ", aspect_ratio_gain=" + aspect_ratio_gain +
                    ", use_deform=" + use_deform +
                    ", zrotation_coeff=" + zrotation_coeff +
                    ", projection_mode=" + projection_mode +
                    ", motion_detection_mode=" + motion_detection_mode +
                    ", sensor_use_mode=" + sensor_use_mode +
                    ", use_luminance_correction=" + use_luminance_correction +
                    ", draw_threshold=" + draw_threshold +
                    ", distortion_correction_param=" + distortion_correction_param +
                    ", rotation_ratio=" + rotation_ratio +
                    ", aov_gain=" + aov_gain +
                    ", calcseam_pixnum=" + calcseam_pixnum +
                    ", shrink_ratio=" + shrink_ratio +
                    ", seamsearch_ratio=" + seamsearch_ratio +
                    '}';
        }
    }
}
