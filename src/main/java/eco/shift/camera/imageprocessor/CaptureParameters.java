package eco.shift.camera.imageprocessor;

import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.util.Size;

import com.galvetec.core.ImageRefinerJni;
import com.galvetec.core.MorphoSingleCameraBase;
import com.galvetec.core.SuperResolutionJni;

import eco.shift.camera.app.MediaSaver;

import java.io.Closeable;
import java.util.Arrays;
import java.util.UUID;

/**
 * Per-capture settings. Each frame of a multi-frame capture gets its own copy through
 * configCaptureIndex.
 */
public class CaptureParameters implements Cloneable, Closeable {

    /**
     * Single-bit flags, so they can be OR-ed into algoFlags. 3 means image refiner plus super
     * resolution.
     */
    public static final int ALGO_FLAG_IMAGE_REFINER = 1;
    public static final int ALGO_FLAG_SUPER_RES = (1 << 1);
    public static final int ALGO_FLAG_BOKEH = (1 << 2);

    /**
     * The uri of the result
     */
    public Uri uri;
    public String title;
    public String folderName;

    /**
     * The Camera Id
     */
    public String cameraId;

    /**
     * The Camera Mode
     */
    public String cameraMode;

    /**
     * The Date Time in which the picture is taken
     */
    public long dateTaken;

    /**
     * The orientation
     */
    public int orientation;

    /**
     * previewIso
     */
    public int previewIso;

    /**
     * origin dr-detect result
     */
    public int[] originDrCheckResult;

    /**
     * origin dr-strength
     */
    public int[] originDrMeasureValue;

    /**
     * Exposure value for each capture request
     */
    public int[] captureEvs;

    /**
     * Number of captured image
     */
    public int captureNum;

    /**
     * Index of captured image
     */
    public int captureIndex;

    /**
     * Whether the capture is burst capture
     */
    public boolean mBurstCapture;

    /**
     * Whether the captured image should be mirrored
     */
    public boolean mirror;

    /**
     * Temp UUID
     */
    public UUID uuid;

    /**
     * The Image Saved listener
     */
    public MediaSaver.OnMediaSavedListener listener;

    /**
     * Processing algorithms
     */
    public int algoFlags;

    /**
     * tuning algo mode
     */
    public int tuningAlgoMode = 0;

    /**
     * Filter Index
     */
    public int filterIndex;

    /**
     * Transition Ratio
     */
    public float transRatio;

    /**
     * The zoom ratio
     */
    public float zoomRatio;

    /**
     * The camera picture size
     */
    public Size mPictureSize;

    /**
     * Crop Region of CaptureRequest
     */
    public Rect mCropRegion;

    /**
     * The Location
     */
    public Location mLocation;

    /**
     * Whether the fill light is on
     */
    public Boolean isFillLightOn;

    /**
     * Whether is capture by Intent
     */
    public boolean mIntentCapture;

    /**
     * Debug: for dump debug
     */

    public int mDumpFlag;

    public boolean mSaveYuv;

    /**
     * Null means no exposure time was set.
     */
    public Long mExposureTime = null;

    public boolean isHighPixel = false;

    public boolean isHdrCapture = false;
    public boolean isDiffEv = false;
    public boolean isFlashCapture = false;
    /**
     * Params for image refiner processing
     */
    public ImageRefinerJni.EngineParam mImageRefinerParam;

    /**
     * Params for super resolution processing
     */
    public SuperResolutionJni.EngineParam mSuperResolutionParam;

    /**
     * Params for Bokeh processing
     */
    public MorphoSingleCameraBase.BokehParam mBokehParam;

    /**
     * Params for Bokeh capturing
     */
    public MorphoSingleCameraBase.BokehCaptureParam mBokehCaptureParam;

    /**
     * Only dateTaken is set here; every other field keeps its default until assigned.
     */
    public CaptureParameters(long taken) {
        dateTaken = taken;
    }

    @Override
    public CaptureParameters clone() {
        CaptureParameters ret = null;
        try {
            // The class implements Cloneable, so Object.clone does not throw here. The copy is
            // shallow: arrays, params, size, rect and location are shared with the source.
            ret = (CaptureParameters) super.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void close() {
        // Only these two references are dropped, and only in this object. A clone sharing the same
        // array keeps its reference.
        captureEvs = null;
        listener = null;
    }

    /**
     * Returns a copy and leaves this object's captureIndex unchanged.
     */
    public CaptureParameters configCaptureIndex(int captureRequestIndex) {
        CaptureParameters parameters = clone();
        if (parameters != null) {
            parameters.captureIndex = captureRequestIndex;
        }
        return parameters;
    }

    @Override
    public String toString() {
        return "CaptureParameters{" +
                "uri=" + uri +
                ", title='" + title + '\'' +
                ", folderName='" + folderName + '\'' +
                ", cameraId='" + cameraId + '\'' +
                ", cameraMode='" + cameraMode + '\'' +
                ", dateTaken=" + dateTaken +
                ", orientation=" + orientation +
                ", previewIso=" + previewIso +
                ", originDrCheckResult=" + Arrays.toString(originDrCheckResult) +
                ", originDrMeasureValue=" + Arrays.toString(originDrMeasureValue) +
                ", captureEvs=" + Arrays.toString(captureEvs) +
                ", captureNum=" + captureNum +
                ", captureIndex=" + captureIndex +
                ", mBurstCapture=" + mBurstCapture +
                ", mirror=" + mirror +
                ", uuid=" + uuid +
                ", listener=" + listener +
                ", algoFlags=" + algoFlags +
                ", tuningAlgoMode=" + tuningAlgoMode +
                ", filterIndex=" + filterIndex +
                ", transRatio=" + transRatio +
                ", zoomRatio=" + zoomRatio +
                ", mPictureSize=" + mPictureSize +
                ", mCropRegion=" + mCropRegion +
                ", mLocation=" + mLocation +
                ", mIntentCapture=" + mIntentCapture +
                ", mDumpFlag=" + mDumpFlag +
                ", mSaveYuv=" + mSaveYuv +
                ", mExposureTime=" + mExposureTime +
                ", isHighPixel=" + isHighPixel +
                ", isHdrCapture=" + isHdrCapture +
                ", isDiffEv=" + isDiffEv +
                ", isFlashCapture=" + isFlashCapture +
                ", isFillLightOn=" + isFillLightOn +
                ", mImageRefinerParam=" + mImageRefinerParam +
                ", mSuperResolutionParam=" + mSuperResolutionParam +
                ", mBokehParam=" + mBokehParam +
                ", mBokehCaptureParam=" + mBokehCaptureParam +
                '}';
    }
}
