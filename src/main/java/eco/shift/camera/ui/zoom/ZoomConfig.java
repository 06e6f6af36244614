/*
 * Mutable holder for three zoom multipliers: the minimum, the value placed at the middle of a
 * scale, and the maximum. It has getters, setters and a readable toString, and nothing here checks
 * that the three stay in order.
 */
package eco.shift.camera.ui.zoom;

public class ZoomConfig {

    /**
     * Stores the three values exactly as given, with no clamping or ordering check.
     */
    public ZoomConfig(float zoomMin, float zoomCenter, float zoomMax) {
        this.zoomMin = zoomMin;
        this.zoomCenter = zoomCenter;
        this.zoomMax = zoomMax;
    }

    //最小倍数
    private float zoomMin;
    //正中间的倍数
    private float zoomCenter;
    //最大倍数
    private float zoomMax;

    public float getZoomMin() {
        return zoomMin;
    }

    public void setZoomMin(float zoomMin) {
        this.zoomMin = zoomMin;
    }

    public float getZoomCenter() {
        return zoomCenter;
    }

    public void setZoomCenter(float zoomCenter) {
        this.zoomCenter = zoomCenter;
    }

    public float getZoomMax() {
        return zoomMax;
    }

    public void setZoomMax(float zoomMax) {
        this.zoomMax = zoomMax;
    }

    @Override
    public String toString() {
        return "ZoomConfig{" +
                "zoomMin=" + zoomMin +
                ", zoomCenter=" + zoomCenter +
                ", zoomMax=" + zoomMax +
                '}';
    }
}
