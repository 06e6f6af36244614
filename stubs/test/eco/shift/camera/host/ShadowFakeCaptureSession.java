/*
 * Unlike the library's session, no frame comes from a sensor clock: every frame is produced
 * synchronously inside a capture, repeating-request or tick() call. A capture never fails or
 * reports partial results, since onCaptureFailed and onCaptureProgressed are never sent. Results
 * are built from the request and the test's picture rather than read back from a device.
 */
package eco.shift.camera.host;

import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.params.Face;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the camera device's capture pipeline behind CameraCaptureSessionImpl. Each
 * request becomes one frame: onCaptureStarted, a frame of the test's picture to every ImageReader
 * it targets, then onCaptureCompleted with a result that echoes the request's settings and adds
 * timestamp, ISO, exposure time, 3A states, lux index, colour temperature, focus distance and
 * the dynamic-range checker's measure; a burst ends with onCaptureSequenceCompleted. A
 * repeating request gives one frame at once and one more per {@link #tick(int)}; a capture's
 * frames take a tick each, ahead of the repeating request.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", minSdk = 28)
public class ShadowFakeCaptureSession {
    private static final AtomicLong sFrameNumber = new AtomicLong();
    private static final AtomicInteger sSequenceId = new AtomicInteger();
    private static final Set<ShadowFakeCaptureSession> sRepeating = ConcurrentHashMap.newKeySet();

    // Vendor tags the device's HAL acts on.
    private static final CaptureRequest.Key<Float> VENDOR_ZOOM_RATIO =
            new CaptureRequest.Key<>("com.sp.camera.zoomRatio", float.class);
    private static final CaptureRequest.Key<Integer> SELECT_PRIORITY = new CaptureRequest.Key<>(
            "org.codeaurora.qcamera3.iso_exp_priority.select_priority", Integer.class);
    private static final CaptureRequest.Key<Long> ISO_EXP_PRIORITY = new CaptureRequest.Key<>(
            "org.codeaurora.qcamera3.iso_exp_priority.use_iso_exp_priority", Long.class);

    private static final CaptureRequest.Key<Integer> MANUAL_WB_MODE = new CaptureRequest.Key<>(
            "org.codeaurora.qcamera3.manualWB.partial_mwb_mode", Integer.class);
    private static final CaptureRequest.Key<Integer> WB_COLOR_TEMPERATURE =
            new CaptureRequest.Key<>("org.codeaurora.qcamera3.manualWB.color_temperature",
                    Integer.class);
    private static final CaptureResult.Key<Integer> RESULT_WB_COLOR_TEMPERATURE =
            new CaptureResult.Key<>("org.codeaurora.qcamera3.manualWB.color_temperature",
                    Integer.class);

    private static final CaptureRequest.Key<Integer> DR_CHECKER_ENABLE =
            new CaptureRequest.Key<>("com.sp.drchecker.enable", Integer.class);
    private static final CaptureRequest.Key<int[]> DR_CHECKER_THRESHOLD =
            new CaptureRequest.Key<>("com.sp.drchecker.threshold", int[].class);
    private static final CaptureResult.Key<int[]> DR_CHECKER_RESULT =
            new CaptureResult.Key<>("com.sp.drchecker.result", int[].class);
    private static final CaptureResult.Key<int[]> DR_CHECKER_MEASURE =
            new CaptureResult.Key<>("com.sp.drchecker.measure", int[].class);
    private static final CaptureResult.Key<Float> LUX_INDEX = new CaptureResult.Key<>(
            "org.quic.camera2.statsconfigs.AECLuxIndex", Float.class);

    @RealObject
    private CameraCaptureSession mSession;

    private CameraCharacteristics mCharacteristics;
    private volatile Repeating mRepeating;
    /** Frames of captures the sensor has not taken yet, oldest first. */
    private final Deque<Runnable> mQueued = new ArrayDeque<>();
    private long mLastRepeatingFrame = -1;
    private int mAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
    private boolean mClosed;

    private record Repeating(int sequenceId, List<CaptureRequest> requests, Executor executor,
            CameraCaptureSession.CaptureCallback callback) {
    }

    /**
     * Gives every session with a repeating request this many more frames, e.g. preview frames for
     * the panorama, or the next frames of a burst.
     */
    public static void tick(int frames) {
        for (int i = 0; i < frames; i++) {
            for (ShadowFakeCaptureSession session : sRepeating) {
                session.deliverRepeating();
            }
        }
    }

    /**
     * The last request of the streaming session's repeating burst, null when none streams.
     */
    public static CaptureRequest repeatingRequest() {
        for (ShadowFakeCaptureSession session : sRepeating) {
            Repeating repeating = session.mRepeating;
            if (repeating != null) {
                return repeating.requests().get(repeating.requests().size() - 1);
            }
        }
        return null;
    }

    /**
     * Id of the camera whose session streams, null when none does.
     */
    public static String streamingCameraId() {
        for (ShadowFakeCaptureSession session : sRepeating) {
            if (session.mRepeating != null) {
                return session.mSession.getDevice().getId();
            }
        }
        return null;
    }

    private static Executor executor(Handler handler) {
        return (handler != null ? handler : new Handler(Looper.myLooper()))::post;
    }

    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        return captureBurstRequests(List.of(request), executor(handler), callback);
    }

    @Implementation
    protected int captureSingleRequest(CaptureRequest request, Executor executor,
            CameraCaptureSession.CaptureCallback callback) {
        return captureBurstRequests(List.of(request), executor, callback);
    }

    @Implementation
    protected int captureBurst(List<CaptureRequest> requests,
            CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return captureBurstRequests(requests, executor(handler), callback);
    }

    @Implementation
    protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor,
            CameraCaptureSession.CaptureCallback callback) {
        // The library rejects a request that targets a surface outside this session's outputs with
        // IllegalArgumentException; this stub checks only that the session is open and accepts any
        // targets.
        checkNotClosed();
        int sequenceId = sSequenceId.incrementAndGet();
        // The sensor takes one request a frame: the first now if none waits, the others on later
        // ticks, in place of the repeating request's frames.
        synchronized (this) {
            boolean idle = mQueued.isEmpty();
            for (int i = 0; i < requests.size(); i++) {
                CaptureRequest request = requests.get(i);
                boolean last = i == requests.size() - 1;
                mQueued.add(() -> {
                    long frame = deliver(sequenceId, request, executor, callback);
                    if (last && callback != null) {
                        executor.execute(() -> callback.onCaptureSequenceCompleted(mSession,
                                sequenceId, frame));
                    }
                });
            }
            if (idle) {
                mQueued.poll().run();
            }
        }
        return sequenceId;
    }

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request,
            CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return setRepeatingBurstRequests(List.of(request), executor(handler), callback);
    }

    @Implementation
    protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor,
            CameraCaptureSession.CaptureCallback callback) {
        return setRepeatingBurstRequests(List.of(request), executor, callback);
    }

    @Implementation
    protected int setRepeatingBurst(List<CaptureRequest> requests,
            CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return setRepeatingBurstRequests(requests, executor(handler), callback);
    }

    @Implementation
    protected int setRepeatingBurstRequests(List<CaptureRequest> requests, Executor executor,
            CameraCaptureSession.CaptureCallback callback) {
        checkNotClosed();
        stopRepeating();
        Repeating repeating = new Repeating(sSequenceId.incrementAndGet(),
                new ArrayList<>(requests), executor, callback);
        synchronized (this) {
            mRepeating = repeating;
            mLastRepeatingFrame = -1;
        }
        sRepeating.add(this);
        deliverRepeating();
        return repeating.sequenceId();
    }

    /**
     * A replaced or stopped repeating request ends its sequence with the last frame it gave.
     */
    @Implementation
    protected void stopRepeating() {
        Repeating repeating;
        long lastFrame;
        synchronized (this) {
            repeating = mRepeating;
            lastFrame = mLastRepeatingFrame;
            mRepeating = null;
        }
        sRepeating.remove(this);
        // onCaptureSequenceCompleted goes out at once, with lastFrame still -1 when no frame of
        // this repeating request was delivered; the library waits for the last frame and sends
        // onCaptureSequenceAborted for a sequence that captured none.
        if (repeating != null && repeating.callback() != null) {
            repeating.executor().execute(() -> repeating.callback().onCaptureSequenceCompleted(
                    mSession, repeating.sequenceId(), lastFrame));
        }
    }

    /**
     * Only the repeating request is stopped here; captures still waiting in mQueued stay queued
     * and run on later ticks, whereas the library's abortCaptures also discards every pending and
     * in-progress capture.
     */
    @Implementation
    protected void abortCaptures() {
        stopRepeating();
    }

    /**
     * Closing stops repeating and marks the session closed but never calls StateCallback.onClosed,
     * which the library sends once a closed session has finished its work.
     */
    @Implementation
    protected void close() {
        stopRepeating();
        mClosed = true;
    }

    private void checkNotClosed() {
        if (mClosed) {
            throw new IllegalStateException("Session has been closed; further changes are illegal.");
        }
    }

    private synchronized void deliverRepeating() {
        if (!mQueued.isEmpty()) {
            mQueued.poll().run();
        } else if (mRepeating != null) {
            for (CaptureRequest request : mRepeating.requests()) {
                mLastRepeatingFrame = deliver(mRepeating.sequenceId(), request,
                        mRepeating.executor(), mRepeating.callback());
            }
        }
    }

    private synchronized long deliver(int sequenceId, CaptureRequest request, Executor executor,
            CameraCaptureSession.CaptureCallback callback) {
        if (mCharacteristics == null) {
            try {
                mCharacteristics = RuntimeEnvironment.getApplication()
                        .getSystemService(CameraManager.class)
                        .getCameraCharacteristics(mSession.getDevice().getId());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // Frame numbers come from one counter shared by every session, and the timestamp is that
        // number times FakeCameras.FRAME_NS, so timestamps step evenly instead of following a
        // sensor clock.
        long frameNumber = sFrameNumber.incrementAndGet();
        long timestamp = frameNumber * FakeCameras.FRAME_NS;
        if (callback != null) {
            executor.execute(() -> callback.onCaptureStarted(mSession, request, timestamp,
                    frameNumber));
        }

        // Auto exposure meters the picture: mid-grey at ISO 100 and 1/30 s, a darker picture
        // needs a higher ISO. Manual or priority values change the frame's brightness.
        Range<Integer> isoRange =
                mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        Range<Long> exposureRange =
                mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        int autoIso = isoRange.clamp((int) (100 * 118 / Math.max(1, FakeCameras.meanLuma())));
        Integer aeMode = request.get(CaptureRequest.CONTROL_AE_MODE);
        Integer priority = request.get(SELECT_PRIORITY);
        Long priorityValue = request.get(ISO_EXP_PRIORITY);
        Integer iso = null;
        Long exposure = null;
        if (aeMode != null && aeMode == CaptureRequest.CONTROL_AE_MODE_OFF) {
            iso = request.get(CaptureRequest.SENSOR_SENSITIVITY);
            exposure = request.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
        } else if (priority != null && priorityValue != null && priorityValue > 0) {
            if (priority == 0) {
                iso = priorityValue.intValue();
            } else if (priority == 1 || priority == 2) {
                exposure = priorityValue;
            }
        }
        if (iso == null && exposure == null) {
            iso = autoIso;
            exposure = FakeCameras.FRAME_NS;
        } else if (iso == null) {
            iso = isoRange.clamp((int) (autoIso * FakeCameras.FRAME_NS / exposure));
        } else if (exposure == null) {
            exposure = exposureRange.clamp(autoIso * FakeCameras.FRAME_NS / iso);
        }
        Integer ev = request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        double gain = (double) iso * exposure / (autoIso * FakeCameras.FRAME_NS) * Math.pow(2,
                (ev != null ? ev : 0) * mCharacteristics.get(
                        CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).doubleValue());
        Float zoom = request.get(CaptureRequest.CONTROL_ZOOM_RATIO);
        Float vendorZoom = request.get(VENDOR_ZOOM_RATIO);
        float crop = (zoom != null ? zoom : 1f) * (vendorZoom != null ? vendorZoom : 1f);
        // Auto white balance corrects for the scene's light; the vendor's manual colour
        // temperature (CCT mode) is applied as asked.
        Integer wbMode = request.get(MANUAL_WB_MODE);
        Integer cct = request.get(WB_COLOR_TEMPERATURE);
        int kelvin = wbMode != null && wbMode == 1 && cct != null ? cct : FakeCameras.SCENE_KELVIN;
        // Autofocus finds the scene; with AF off the lens sits at the distance asked for.
        Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
        Float distance = request.get(CaptureRequest.LENS_FOCUS_DISTANCE);
        float focus = afMode != null && afMode == CaptureRequest.CONTROL_AF_MODE_OFF
                && distance != null && mCharacteristics.get(
                        CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) > 0
                ? distance : FakeCameras.SCENE_DIOPTERS;
        // Only surfaces owned by stub ImageReaders receive a frame; any other target, such as a
        // preview or recorder surface, gets nothing, whereas a device fills every target buffer.
        for (Surface surface : request.getTargets()) {
            ShadowFakeImageReader reader = ShadowFakeImageReader.of(surface);
            if (reader != null) {
                reader.queue(timestamp, Math.max(1f, crop), gain, kelvin,
                        Math.abs(focus - FakeCameras.SCENE_DIOPTERS));
            }
        }

        Integer afTrigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        if (afTrigger != null && afTrigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
            mAfState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
        } else if (afTrigger != null && afTrigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL
                || mAfState != CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
            mAfState = afMode != null && (afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                    || afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                    ? CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
                    : CaptureResult.CONTROL_AF_STATE_INACTIVE;
        }
        int aeState = aeMode != null && aeMode == CaptureRequest.CONTROL_AE_MODE_OFF
                ? CaptureResult.CONTROL_AE_STATE_INACTIVE
                : Boolean.TRUE.equals(request.get(CaptureRequest.CONTROL_AE_LOCK))
                ? CaptureResult.CONTROL_AE_STATE_LOCKED
                // Metering at the top of the ISO range means too dark without flash.
                : aeMode != null && aeMode == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
                        && autoIso == isoRange.getUpper()
                ? CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                : CaptureResult.CONTROL_AE_STATE_CONVERGED;

        TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
                .set(CaptureResult.SENSOR_SENSITIVITY, iso)
                .set(CaptureResult.SENSOR_EXPOSURE_TIME, exposure)
                .set(CaptureResult.CONTROL_AF_STATE, mAfState)
                .set(CaptureResult.CONTROL_AE_STATE, aeState)
                // The vendor's lux index grows as the scene darkens: 250 at mid-grey, 100 more
                // for each halving of the light.
                .set(LUX_INDEX, (float) (250 + 100 * Math.log(118 / Math.max(1,
                        FakeCameras.meanLuma())) / Math.log(2)))
                .set(RESULT_WB_COLOR_TEMPERATURE, kelvin)
                .set(CaptureResult.LENS_FOCUS_DISTANCE, focus)
                .set(CaptureResult.LENS_FOCAL_LENGTH, mCharacteristics.get(
                        CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0])
                .set(CaptureResult.LENS_APERTURE, mCharacteristics.get(
                        CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)[0])
                .setSequenceId(sequenceId)
                .build();
        ReflectionHelpers.setField(result, "mFrameNumber", frameNumber);
        ReflectionHelpers.setField(result, "mRequest", request);
        Integer faceMode = request.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE);
        if (faceMode != null && faceMode != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
            // Simple detection: bounds and score of each face in the picture.
            Rect[] bounds = FakeCameras.faces(mCharacteristics.get(
                    CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));
            Face[] faces = new Face[bounds.length];
            for (int i = 0; i < bounds.length; i++) {
                faces[i] = new Face.Builder().setBounds(bounds[i]).setScore(100).build();
            }
            ReflectionHelpers.<CameraMetadataNative>getField(result, "mResults")
                    .set(CaptureResult.STATISTICS_FACES, faces);
        }
        echoSettings(request, result);
        checkDynamicRange(request, result);
        if (callback != null) {
            executor.execute(() -> callback.onCaptureCompleted(mSession, request, result));
        }
        return frameNumber;
    }

    /**
     * The HAL's dynamic-range checker, when the request enables it: the measure of each quadrant
     * and a flag for each one above the requested threshold.
     */
    private static void checkDynamicRange(CaptureRequest request, TotalCaptureResult result) {
        Integer enable = request.get(DR_CHECKER_ENABLE);
        int[] threshold = request.get(DR_CHECKER_THRESHOLD);
        if (enable == null || enable != 1 || threshold == null || threshold.length != 4) {
            return;
        }
        int[] measure = FakeCameras.quadrantSpread();
        int[] flags = new int[4];
        for (int i = 0; i < 4; i++) {
            flags[i] = measure[i] > threshold[i] ? 1 : 0;
        }
        CameraMetadataNative results = ReflectionHelpers.getField(result, "mResults");
        results.set(DR_CHECKER_RESULT, flags);
        results.set(DR_CHECKER_MEASURE, measure);
    }

    /**
     * A device reports the controls it applied, vendor tags included, under the same tag names.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void echoSettings(CaptureRequest request, TotalCaptureResult result) {
        CameraMetadataNative settings =
                ReflectionHelpers.getField(request, "mLogicalCameraSettings");
        Map<CameraMetadataNative.Key, Object> values =
                ReflectionHelpers.getField(Shadow.extract(settings), "characteristics");
        CameraMetadataNative results = ReflectionHelpers.getField(result, "mResults");
        values.forEach((key, value) -> {
            if (results.get(key) == null) {
                results.set(key, value);
            }
        });
    }
}
