/*
 * Declares the operations a camera device wrapper offers: opening a camera and building a capture
 * session, preview, still and burst capture, video recording, and many per-request settings. It
 * also declares the callback types through which results and state changes come back. Many
 * settings arrive as strings (exposure compensation, ISO, exposure time, flash, white balance,
 * focus distance), so each implementation does its own parsing. Of the nested types,
 * HandlerExecutor and PictureCallback are classes and the other three are interfaces.
 */
package eco.shift.camera.device;

import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.location.Location;
import android.os.Handler;

import eco.shift.camera.imageprocessor.CaptureParameters;

import java.util.concurrent.Executor;

public interface OneCamera {

    void openCamera(String cameraId);

    void createCaptureSession();

    /**
     * 重复预览
     */
    void repeatingPreview();

    /**
     * 关闭捕获会话
     */
    void closeCaptureSession();

    /**
     * 关闭摄像头
     */
    void closeCamera();

    void lockFocus();

    /**
     * 锁定AF
     */
    void setAfLock();

    /**
     * 锁定AwbLock
     *
     * @param lock 是否锁定
     */
    void setAwbLock(boolean lock);

    /**
     * 锁定AeLock
     *
     * @param lock 是否锁定
     */
    void setAeLock(boolean lock);

    /**
     * 拍照
     *
     * @param captureParameters 捕获参数
     * @param callback          回调
     */
    void capture(CaptureParameters captureParameters,
                 PictureCallback callback);

    void captureBurst(CaptureParameters captureParameters,
                      PictureCallback callback);

    void videoSnapshot(CaptureParameters captureParameters,
                       PictureCallback callback);

    CameraCharacteristicsInfo getCharacteristics();

    void setEisV3Enable(boolean enabled);

    void setColorTemperature(String wbValue);

    void setEarlyPCR(int pcrCount);

    void triggerPreCapture();

    void setAeRegion(MeteringRectangle[] areas, boolean update);

    void startVideoRecording();

    void stopVideoRecording(boolean needEndOfStream, RecordVideoCallback callback);

    void stopHandlerThread();

    void setFocusMode(int mode, boolean update);

    void setFocusMode(int mode, MeteringRectangle[] areas, boolean update);

    void cancelAutoFocus(int defaultFocusMode, boolean trigger);

    void setFocusDistance(String focusDis);

    void setSceneMode(int mode);

    void setMirror(boolean value);

    void setFlashMode(String flash);

    void setTuningOperationMode(int opMode);

    void setTuningAlgoMode(int algoMode);

    void setZoomRatio(float ratio);

    void setHdrCheckerThreshold(int[] thresholds);

    void setHdrCheckerSensitivity(int sensitivity);

    void setExposureCompensation(String ev);

    void setIso(String iso);

    /**
     * Note: exposure time is in nanoseconds.(long)
     *
     * @param time exposure time, in ns.
     */
    void setExposureTime(String time);

    void setCropRegion(Rect region);

    void setExposureMeteringMode(int meterMode);

    void setJpegGPSLocation(Location location);

    void setJpegOrientation(int orientation);

    void setTimeZoneOffset(String offset);

    void setCaptureBurstFps(boolean start);

    void setCameraStateCallback(CameraStateCallback cb);

    void setPreviewCallback(PreviewCallback cb);

    void setHdrState(boolean hdr);

    boolean isFrontCamera();

    String getCameraId();

    void startFaceDetection();

    void stopFaceDetection();


    /**
     * The capture methods follow camera2's CaptureCallback signatures without the session
     * argument, and onFirstCaptureResultArrived is an extra signal.
     */
    public interface PreviewCallback {

        /**
         * 拍照取景返回
         */
        void onFirstCaptureResultArrived();

        /**
         * 预览图生成中
         *
         * @param request
         * @param timestamp
         * @param frameNumber
         */
        void onCaptureStarted(CaptureRequest request, long timestamp, long frameNumber);

        /**
         * 获取取景结果
         *
         * @param request
         * @param result
         */
        void onCaptureCompleted(CaptureRequest request, TotalCaptureResult result);

    }

    /**
     * Unlike the notification methods, buildSessionCreatorInfo returns a value, a
     * SessionCreatorInfo supplied by the listener.
     */
    public interface CameraStateCallback {
        void onConfigured();

        void onConfigureFailed();

        void beforeStartPreview();

        void onCameraOpened(String cameraId);

        void onCameraClosed(String cameraId);

        void onError(String cameraId, int error);

        SessionCreatorInfo buildSessionCreatorInfo();

        /**
         * open/configure camera failed
         * */
        void onFailure();
    }

    public interface RecordVideoCallback {
        void onHalVideoCompletedWithDelayTime(long milliSecond);
    }

    /**
     * Nested in an interface, this class is implicitly public and static, so it is created without
     * a OneCamera instance.
     */
    class HandlerExecutor implements Executor {
        private final Handler mHandler;

        public HandlerExecutor(Handler handler) {
            mHandler = handler;
        }

        @Override
        public void execute(Runnable command) {
            // Always posts to the handler's queue, even from its own thread, unlike
            // CustomHandler.postRunnable, which runs inline there.
            mHandler.post(command);
        }
    }

    /**
     * It has no members of its own, so subclasses override CameraCaptureSession.CaptureCallback
     * methods directly; it is the callback type taken by capture, captureBurst and videoSnapshot.
     */
    abstract class PictureCallback extends CameraCaptureSession.CaptureCallback  {


    }

}
