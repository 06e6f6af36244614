/*
 * Defines the fixed set of camera modes, each carrying a numeric module id, a string module name,
 * resource ids for its label, icon and description, and a boolean flag; the getters return these
 * values unchanged.
 */
package eco.shift.camera.module;

import eco.shift.camera.R;

public enum CameraMode {
    /**
     * Module ids run from 0 to 8 in declaration order, so each one matches the constant's ordinal;
     * only MORE, PHOTO and VIDEO pass true as the last argument.
     */
    MORE(0, "more", R.string.mode_more, R.drawable.ic_edit_mode, R.string.mode_more, true),
    PHOTO(1, "photomodule", R.string.mode_photo,
            R.drawable.ic_mode_idphoto_unselected, R.string.mode_photo, true),
    VIDEO(2, "videomodule", R.string.mode_video,
            R.drawable.ic_mode_shortvideo_unselected, R.string.mode_video, true),
    SUPER_NIGHT(3, "super_night", R.string.mode_super_night,
            R.drawable.ic_mode_supernight_unselected, R.string.mode_super_night, false),
    BOKEH(4, "bokeh", R.string.mode_bokeh, R.drawable.ic_mode_bokeh_unselected,
            R.string.mode_bokeh, false),
    PRO(5, "pro", R.string.mode_pro,
            R.drawable.ic_mode_manual_unselected, R.string.mode_pro, false),
    SLO_MO(6, "slo_mo", R.string.mode_slo_mo,
            R.drawable.ic_mode_slo_unselected, R.string.mode_slo_mo, false),
    TIME_LAPSE(7, "time_lapse",
            R.string.mode_timelapse, R.drawable.ic_mode_timelapse_unselected,
            R.string.mode_timelapse, false),
    PANORAMA(8, "panorama", R.string.mode_panorama,
            R.drawable.ic_mode_pano_unselected, R.string.mode_panorama, false);

    /**
     * In every constant the text id and the description id are the same string resource, so
     * getTextId and getDescId return equal values.
     */
    int moduleId;
    String moduleName;
    int textId;
    int resId;
    int descId;
    boolean defValue;

    CameraMode(int moduleId, String moduleName, int textId, int resId, int descId, boolean def) {
        this.moduleId = moduleId;
        this.moduleName = moduleName;
        this.textId = textId;
        this.resId = resId;
        this.descId = descId;
        this.defValue = def;
    }

    public boolean isDefValue() {
        return defValue;
    }

    public int getModuleId() {
        return moduleId;
    }

    public String getModuleName() {
        return moduleName;
    }
    public int getTextId() {
        return textId;
    }

    public int getResId() {
        return resId;
    }
    public int getDescId() { return descId; }
}
