/*
 * Collects, through chained setters that each return this, what a camera2 session needs: request
 * templates, an operation mode, output surfaces, an optional input configuration, an fps range and
 * the hfr flag. The getters hand these values back unchanged. getOutputConfigurations turns every
 * stored surface into an OutputConfiguration in a fixed order. There is no locking, so the object
 * is meant to be filled before it is read.
 */
package eco.shift.camera.device;

import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Range;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

public class SessionCreatorInfo {

    /**
     * Templates and mode are plain ints with no validation and stay 0 unless set.
     */
    private int previewTemplate;
    private int captureTemplate;
    private int operationMode;

    /**
     * Only one preview surface and one video surface are kept. A later addPreviewSurface or
     * addVideoSurface call replaces the earlier surface rather than adding another.
     */
    private Surface mPreviewSurface = null;
    private Surface mVideoSurface = null;

    /**
     * Image surfaces accumulate in insertion order, and duplicates are not filtered.
     */
    private List<Surface> mPreviewImageSurfaces = new ArrayList<>();
    private List<Surface> mCaptureImageSurfaces = new ArrayList<>();

    private InputConfiguration inputConfiguration;
    private Range<Integer> fpsRange;
    private boolean hfr;

    public SessionCreatorInfo setPreviewTemplate(int template) {
        previewTemplate = template;
        return this;
    }

    public SessionCreatorInfo setCaptureTemplate(int template) {
        captureTemplate = template;
        return this;
    }

    public SessionCreatorInfo setOperationMode(int mode) {
        operationMode = mode;
        return this;
    }

    public SessionCreatorInfo addPreviewSurface(Surface surface) {
        mPreviewSurface = surface;
        return this;
    }

    public SessionCreatorInfo addPreviewImageSurface(Surface surface) {
        mPreviewImageSurfaces.add(surface);
        return this;
    }

    /**
     * Add the video surface
     * @param surface surface
     * @return info
     */
    public SessionCreatorInfo addVideoSurface(Surface surface) {
        mVideoSurface = surface;
        return this;
    }

    public SessionCreatorInfo addCaptureImageSurface(Surface surface) {
        mCaptureImageSurfaces.add(surface);
        return this;
    }

    public SessionCreatorInfo setInputConfiguration(InputConfiguration inputConfiguration) {
        this.inputConfiguration = inputConfiguration;
        return this;
    }

    /**
     * Builds a new InputConfiguration from width, height and format, replacing any earlier one.
     */
    public SessionCreatorInfo setInputConfiguration(int width, int height, int format) {
        this.inputConfiguration = new InputConfiguration(width, height, format);
        return this;
    }

    public SessionCreatorInfo setFpsRange(Range<Integer> fpsRange) {
        this.fpsRange = fpsRange;
        return this;
    }

    public SessionCreatorInfo setHfr(boolean hfr) {
        this.hfr = hfr;
        return this;
    }

    public int getPreviewTemplate() {
        return previewTemplate;
    }

    public int getCaptureTemplate() {
        return captureTemplate;
    }

    public int getOperationMode() {
        return operationMode;
    }

    /**
     * Builds a fresh list on each call in this order: preview, video, preview-image surfaces,
     * capture-image surfaces. Unset single surfaces are skipped. For example, a preview surface
     * plus two capture surfaces gives three entries, with the preview first.
     */
    public List<OutputConfiguration> getOutputConfigurations() {
        List<OutputConfiguration> outputConfigurations = new ArrayList<>();
        if (mPreviewSurface != null) {
            outputConfigurations.add(new OutputConfiguration(mPreviewSurface));
        }
        if (mVideoSurface != null) {
            outputConfigurations.add(new OutputConfiguration(mVideoSurface));
        }
        for (Surface surface : mPreviewImageSurfaces) {
            outputConfigurations.add(new OutputConfiguration(surface));
        }
        for (Surface surface : mCaptureImageSurfaces) {
            outputConfigurations.add(new OutputConfiguration(surface));
        }
        return outputConfigurations;
    }

    public Surface getPreviewSurface() {
        return mPreviewSurface;
    }

    /**
     * Returns the live list, so a caller's edits change what later getOutputConfigurations calls
     * produce.
     */
    public List<Surface> getPreviewImageSurfaces() {
        return mPreviewImageSurfaces;
    }

    public List<Surface> getCaptureImageSurfaces() {
        return mCaptureImageSurfaces;
    }

    public Surface getVideoSurface() {
        return mVideoSurface;
    }

    public InputConfiguration getInputConfiguration() {
        return inputConfiguration;
    }

    public Range<Integer> getFpsRange() {
        return fpsRange;
    }

    public boolean isHfr() {
        return hfr;
    }

    @Override
    public String toString() {
        // captureTemplate is not printed, and operationMode is shown in hex.
        return "SessionCreatorInfo{" +
                "previewTemplate=" + previewTemplate +
                ", operationMode=0x" + Integer.toHexString(operationMode) +
                ", fpsRange=" + fpsRange +
                ", hfr=" + hfr +
                ", mPreviewSurface=" + mPreviewSurface +
                ", mVideoSurface=" + mVideoSurface +
                ", mPreviewImageSurfaces=" + mPreviewImageSurfaces +
                ", mCaptureImageSurfaces=" + mCaptureImageSurfaces +
                ", inputConfiguration=" + inputConfiguration +
                '}';
    }
}
