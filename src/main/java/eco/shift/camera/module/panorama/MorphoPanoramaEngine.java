/*
 * Drives a native panorama stitcher from camera frames and gyroscope readings, and reports
 * progress and the finished JPEG to a PanoramaProcessListener. Each public step except
 * updatePreviewImage is posted as a runnable to one private handler thread. Gyroscope listeners
 * are registered on that same handler, so sensor callbacks and queued steps never run at the same
 * time. The expected order is construction, start, one attachImage per frame, stop, then destroy.
 * start builds and configures a fresh MorphoPanoramaGP3; attachImage feeds it frame planes plus
 * buffered gyro samples and checks the returned center for position; stop renders, clips and
 * encodes the result, then releases the engine.
 */
package eco.shift.camera.module.panorama;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.Image;
import android.os.HandlerThread;
import android.util.Size;

import com.galvetec.core.MorphoPanoramaGP3;
import com.galvetec.core.MorphoSensorFusion;
import com.galvetec.core.SensorFusion;
import com.galvetec.core.params.MorphoPanoramaParam;

import eco.shift.camera.debug.Log;
import eco.shift.camera.device.CustomHandler;
import eco.shift.camera.util.CameraUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class MorphoPanoramaEngine {
    public static final String TAG = "MorphoPanoramaEngine";
    public static final String YVU420_SEMIPLANAR = "YVU420_SEMIPLANAR";
    private static final int SENSOR_FUSION_MODE = 1;
    private static final String IMAGE_FORMAT = YVU420_SEMIPLANAR;
    /**
     * Sweep target in degrees, handed to the engine as goal_angle by initializeParam.
     */
    private static final double GOAL_ANGLE = 210;
    /**
     * Rows are {width, height}. getAspectTableIndex compares height/width with row[1]/row[0], so
     * the ratios are 0.5625, 0.75 and 1.0. The first row within 0.1 wins; index 0 is also the
     * fallback when nothing matches.
     */
    private static final int[][] ASPECT_TABLE = {
            {16, 9},
            {4, 3},
            {1, 1},
    }; //16:9, 4:3, 1:1
    // MorphoPanoramaGP3.start() parameters
    private double SHRINK_RATIO = 7.5;
    private int CALCSEAM_PIXNUM = 0;
    private boolean USE_DEFORM = false;
    private boolean USE_LUMINANCE_CORRECTION = false;
    private double SEAMSEARCH_RATIO = 0;
    private double ZROTATION_COEFF = 0.9;
    private double DRAW_THRESHOLD = 0.5;
    private double AOV_GAIN = 1.0;
    private double DISTORTION_K1 = 0.0;
    private double DISTORTION_K2 = 0.0;
    private double DISTORTION_K3 = 0.0;
    private double DISTORTION_K4 = 0.0;
    private double ROTATION_RATIO = 1.0;
    private int SENSOR_USE_MODE = 0;
    private int PROJECTION_MODE = 0;
    private double ASPECT_RATIO_GAIN = 1.0;
    private int MOTION_DETECTION_MODE = 0;
    // MorphoPanoramaGP3.end() parameters
    private int NR_STRENGTH = 0;
    private int UNSHARP_STRENGTH = 1536;

    private PanoramaProcessListener mPanoramaProcessListener;
    private MorphoPanoramaGP3 mMorphoPanoramaGP3 = null;
    /**
     * Reused across captures. initializeParam fills the formats and goal angle once, and each
     * start overwrites direction, input size, angles of view and output rotation before
     * initialize.
     */
    private MorphoPanoramaGP3.InitParam mInitParam = new MorphoPanoramaGP3.InitParam();
    private SensorFusion mSensorFusion = null;
    private SensorManager mSensorManager = null;
    private Sensor mGyroscope = null;
    /**
     * Created once by the constructor's queued event and kept for every capture. start resets its
     * start position, and stop stops it and reads its currentDegree0Base.
     */
    private RoundDetector mRoundDetector = null;
    /**
     * Replaced in start for directions 3 and 4 only, sized to the engine's output image.
     */
    private PositionDetector mPositionDetector = null;
    private CustomHandler mProcessHandler = null;
    /**
     * Set by enableSaveInputImages. When it and mGyroscopeData are non-null, stop writes the
     * collected gyro text into this directory.
     */
    private String mDumpPath = null;
    /**
     * Filled by setSensorFusionValue with one line per forwarded sample, and flushed to a file in
     * stop.
     */
    private StringBuffer mGyroscopeData = null;
    private long mTimeMillis;

    public MorphoPanoramaEngine(Context context, PanoramaProcessListener listener) {
        mPanoramaProcessListener = listener;

        // A dedicated looper thread. Every queued runnable and every registered sensor callback
        // runs here in posting order.
        HandlerThread handlerThread = new HandlerThread("PanoramaProcessThread");
        handlerThread.start();
        mProcessHandler = new CustomHandler(handlerThread.getLooper());
        // Setup is itself queued, so SensorFusion and the round detector exist before any later
        // queued start runs.
        queueEvent(() -> {
            initializeParam();
            initSensorFusion(context);

            Log.d(TAG, "MorphoPanoramaEngine version: " + MorphoPanoramaGP3.getVersion());
            mRoundDetector = new GyroscopeRoundDetector();
        });
    }

    private void queueEvent(Runnable runnable) {
        if (mProcessHandler != null) {
            mProcessHandler.postRunnable(runnable);
        }
    }

    /**
     * Only logs, and never throws, so callers carry on after a failed native call. For example,
     * ret -1 is logged as 0xFFFFFFFF.
     */
    private void checkError(String caller, int ret) {
        if (ret != 0) {
            Log.e(TAG, String.format(Locale.US, "%s error ret:0x%08X", caller, ret));
        }
    }

    public void initializeParam() {
        mInitParam.input_format = IMAGE_FORMAT;
        mInitParam.output_format = IMAGE_FORMAT;
        mInitParam.goal_angle = GOAL_ANGLE;
    }

    /**
     * Configures SensorFusion and looks up the default gyroscope. start later registers both the
     * fusion object and the round detector on that sensor.
     */
    public void initSensorFusion(Context context) {
        mSensorFusion = new SensorFusion(true);
        checkError("SensorFusion.setMode", mSensorFusion.setMode(SENSOR_FUSION_MODE));
        checkError("SensorFusion.setRotation", mSensorFusion.setRotation(1));
        checkError("SensorFusion.setOffsetMode", mSensorFusion.setOffsetMode(0));
        checkError("SensorFusion.setAppState",
                mSensorFusion.setAppState(1));
        mSensorFusion.setCalibrated(true);

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }

    /**
     * Queues the whole capture setup. Listener queries, engine creation, configuration from param
     * and sensor registration all happen on the processing thread.
     */
    public void start(int direction, MorphoPanoramaParam.ParamItem param) {
        queueEvent(() -> {
            mInitParam.direction = direction;
            if (mPanoramaProcessListener != null) {
                Size size = mPanoramaProcessListener.getInputSize();
                mInitParam.input_width = size.getWidth();
                mInitParam.input_height = size.getHeight();
                float[] fov = mPanoramaProcessListener.getCameraViewAngle();
                float aovx = fov[0]; // field of view (width)
                float aovy = fov[1]; // field of view (height)
                Size cameraSize = mPanoramaProcessListener.getPixelArraySize();
                // A mismatch of the sensor's and the input stream's aspect ratios means the input
                // is a crop of the sensor, so the field of view must shrink.
                int sensorAspectIndex = getAspectTableIndex(cameraSize.getWidth(), cameraSize.getHeight());
                int inputAspectIndex = getAspectTableIndex(mInitParam.input_width, mInitParam.input_height);
                float[] ratio = new float[2];
                getRatios(sensorAspectIndex, inputAspectIndex, ratio);
                // The half-angle tangent is scaled, not the angle. Example: sensor 4:3 and input
                // 16:9 give ratio {1, 0.75}. A vertical view of 50 degrees gives tan 25° ≈ 0.466,
                // times 0.75 ≈ 0.350, so aovy = 2·atan ≈ 38.6 degrees, while aovx stays the same.
                double tanX = Math.tan(aovx * 0.5 * Math.PI / 180);
                double tanY = Math.tan(aovy * 0.5 * Math.PI / 180);
                tanX *= ratio[0];
                tanY *= ratio[1];
                mInitParam.aovx = 2 * Math.atan(tanX) * 180 / Math.PI;
                mInitParam.aovy = 2 * Math.atan(tanY) * 180 / Math.PI;
                mInitParam.output_rotation = param.output_rotation;
                // The round detector gets the listener's raw aovx/aovy, while the engine gets the
                // crop-adjusted values in mInitParam.
                mRoundDetector.setStartPosition(mInitParam.output_rotation, direction,
                        aovx, aovy, false);
            }
            // A new native engine for each capture. Output info is created before initialize, and
            // stop deletes it again before finish.
            mMorphoPanoramaGP3 = new MorphoPanoramaGP3();
            checkError("MorphoPanoramaGP3.createNativeOutputInfo",
                    mMorphoPanoramaGP3.createNativeOutputInfo());
            checkError("MorphoPanoramaGP3.initialize", mMorphoPanoramaGP3.initialize(mInitParam));
            checkError("MorphoPanoramaGP3.setInputImageFormat",
                    mMorphoPanoramaGP3.setInputImageFormat(IMAGE_FORMAT));

            checkError("MorphoPanoramaGP3.setShrinkRatio",
                    mMorphoPanoramaGP3.setShrinkRatio(param.shrink_ratio));
            checkError("MorphoPanoramaGP3.setCalcseamPixnum",
                    mMorphoPanoramaGP3.setCalcseamPixnum(param.calcseam_pixnum));
            checkError("MorphoPanoramaGP3.setUseDeform",
                    mMorphoPanoramaGP3.setUseDeform(param.use_deform));
            checkError("MorphoPanoramaGP3.setUseLuminanceCorrection",
                    mMorphoPanoramaGP3.setUseLuminanceCorrection(param.use_luminance_correction));
            checkError("MorphoPanoramaGP3.setSeamsearchRatio",
                    mMorphoPanoramaGP3.setSeamsearchRatio(param.seamsearch_ratio));
            checkError("MorphoPanoramaGP3.setZrotationCoeff",
                    mMorphoPanoramaGP3.setZrotationCoeff(param.zrotation_coeff));
            checkError("MorphoPanoramaGP3.setDrawThreshold",
                    mMorphoPanoramaGP3.setDrawThreshold(param.draw_threshold));
            checkError("MorphoPanoramaGP3.setAovGain", mMorphoPanoramaGP3.setAovGain(param.aov_gain));
            checkError("MorphoPanoramaGP3.setDistortionCorrectionParam",
                    mMorphoPanoramaGP3.setDistortionCorrectionParam(
                            param.distortion_correction_param.get(0),
                            param.distortion_correction_param.get(1),
                            param.distortion_correction_param.get(2),
                            param.distortion_correction_param.get(3))
            );
            checkError("MorphoPanoramaGP3.setRotationRatio",
                    mMorphoPanoramaGP3.setRotationRatio(param.rotation_ratio));
            checkError("MorphoPanoramaGP3.setSensorUseMode",
                    mMorphoPanoramaGP3.setSensorUseMode(param.sensor_use_mode));
            checkError("MorphoPanoramaGP3.setProjectionMode",
                    mMorphoPanoramaGP3.setProjectionMode(param.projection_mode));
            checkError("MorphoPanoramaGP3.setAspectRatioGain",
                    mMorphoPanoramaGP3.setAspectRatioGain(param.aspect_ratio_gain));
            checkError("MorphoPanoramaGP3.setMotionDetectionMode",
                    mMorphoPanoramaGP3.setMotionDetectionMode(param.motion_detection_mode));
            // Start stitching
            int ret = mMorphoPanoramaGP3.start(mInitParam.input_width, mInitParam.input_height);
            checkError("MorphoPanoramaGP3.start", ret);
            // The listener is told of a failed start, but the remaining setup below still runs.
            if (ret != 0 && mPanoramaProcessListener != null) {
                mPanoramaProcessListener.onPanoCaptureFailed();
            }

            int[] outputSize = new int[2];
            checkError("MorphoPanoramaGP3.getOutputImageSize",
                    mMorphoPanoramaGP3.getOutputImageSize(outputSize));
            // Direction 3 maps to PositionDetector mode 1 and direction 4 to mode 0. Any other
            // direction leaves the previous detector in place.
            if (direction == 3) {
                mPositionDetector = new PositionDetector(1, outputSize[0], outputSize[1]);
            } else if (direction == 4) {
                mPositionDetector = new PositionDetector(0, outputSize[0], outputSize[1]);
            }
            mPositionDetector.setRoundDetector(mRoundDetector);

            if (mPanoramaProcessListener != null) {
                // The listener picks the preview size from the output image size. That same size
                // goes to both the engine and the detector.
                Size previewThumbSize = mPanoramaProcessListener.getPreviewThumbSize(
                        outputSize[0], outputSize[1]);
                checkError("MorphoPanoramaGP3.setPreviewImage",
                        mMorphoPanoramaGP3.setPreviewImage(previewThumbSize.getWidth(), previewThumbSize.getHeight()));
                mPositionDetector.setPreviewImageSize(previewThumbSize.getWidth(), previewThumbSize.getHeight());
                mPositionDetector.setCameraOrientation(mPanoramaProcessListener.getCameraOrientation());
                mPositionDetector.setOutputRotation(mInitParam.output_rotation);
            }

            // Passing mProcessHandler delivers gyroscope events on the processing thread.
            // SensorFusion's stock data is therefore filled on the same thread that drains it in
            // setSensorFusionValue.
            mSensorManager.registerListener(mSensorFusion, mGyroscope, SensorManager.SENSOR_DELAY_FASTEST, mProcessHandler);
            mSensorManager.registerListener(mRoundDetector, mGyroscope, SensorManager.SENSOR_DELAY_FASTEST, mProcessHandler);
            if (mPanoramaProcessListener != null) {
                mPanoramaProcessListener.onPanoCaptureStart();
            }

        });
    }

    /**
     * Queued, so frames already posted are attached before the panorama is finalised.
     */
    public void stop() {
        queueEvent(() -> {
            Log.d(TAG, "stop E");
            if (mSensorManager != null) {
                if (mSensorFusion != null) {
                    mSensorManager.unregisterListener(mSensorFusion);
                }
                if (mRoundDetector != null) {
                    mSensorManager.unregisterListener(mRoundDetector);
                }
            }
            // Listeners are removed first, so no further gyro events reach the detector before its
            // degree value is read for end().
            mRoundDetector.stop();
            if (mMorphoPanoramaGP3 != null) {
                checkError("MorphoPanoramaGP3.setNoiseReductionParam",
                        mMorphoPanoramaGP3.setNoiseReductionParam(NR_STRENGTH));
                checkError("MorphoPanoramaGP3.setUnsharpStrength",
                        mMorphoPanoramaGP3.setUnsharpStrength(UNSHARP_STRENGTH));
                checkError("MorphoPanoramaGP3.end", mMorphoPanoramaGP3
                        .end(1, mRoundDetector.currentDegree0Base()));
                // The engine fills the clipping rect; its width and height are what
                // onPanoCaptureDone reports alongside the JPEG.
                Rect cutRect = new Rect();
                checkError("MorphoPanoramaGP3.getClippingRect",
                        mMorphoPanoramaGP3.getClippingRect(cutRect));
                int ret = mMorphoPanoramaGP3.createOutputImage(cutRect);
                int width = cutRect.width();
                int height = cutRect.height();
                checkError("MorphoPanoramaGP3.createOutputImage", ret);
                byte[] jpeg = mMorphoPanoramaGP3.savePanorama();
                // A null or empty JPEG produces no done callback.
                if (mPanoramaProcessListener != null && jpeg != null && jpeg.length > 0) {
                    mPanoramaProcessListener.onPanoCaptureDone(jpeg, width, height);
                }
                checkError("MorphoPanoramaGP3.deleteNativeOutputInfo",
                        mMorphoPanoramaGP3.deleteNativeOutputInfo());
                checkError("MorphoPanoramaGP3.finish", mMorphoPanoramaGP3.finish(true));
                mMorphoPanoramaGP3.disableSaveInputImages();
                // Cleared so frames still queued after stop are only closed by attachImage.
                mMorphoPanoramaGP3 = null;
            }
            // One file per capture, named SensorData_<timeMillis>.txt, holding the text collected
            // since enableSaveInputImages.
            if (mDumpPath != null && mGyroscopeData != null) {
                CameraUtil.appendToFile(mDumpPath, "SensorData_" + mTimeMillis + ".txt",
                        mGyroscopeData.toString());
            }
            Log.d(TAG, "stop X");
        });
    }

    /**
     * Each frame is queued. Its image stays open until the runnable runs, and it is then closed on
     * every path except when an IllegalStateException is thrown before close.
     */
    public void attachImage(Image image) {
        queueEvent(() -> {
            if (mMorphoPanoramaGP3 != null) {
                double[] center = new double[2];
                try {
                    // Planes 0, 1 and 2 are Y, U and V. Image.getPlanes throws
                    // IllegalStateException once the image is closed, which the catch below
                    // handles.
                    ByteBuffer yByteBuffer = image.getPlanes()[0].getBuffer();
                    ByteBuffer uByteBuffer = image.getPlanes()[1].getBuffer();
                    ByteBuffer vByteBuffer = image.getPlanes()[2].getBuffer();
                    int yRowStride = image.getPlanes()[0].getRowStride();
                    int uRowStride = image.getPlanes()[1].getRowStride();
                    int vRowStride = image.getPlanes()[2].getRowStride();
                    int yPixelStride = image.getPlanes()[0].getPixelStride();
                    int uPixelStride = image.getPlanes()[1].getPixelStride();
                    int vPixelStride = image.getPlanes()[2].getPixelStride();
                    // Gyro samples gathered since the previous frame are handed to the engine
                    // before this frame is attached.
                    setSensorFusionValue();
                    checkError("MorphoPanoramaGP3.attach", mMorphoPanoramaGP3.attach(
                            yByteBuffer, uByteBuffer, vByteBuffer, image,
                            image.getWidth(), image.getHeight(),
                            yRowStride, uRowStride, vRowStride,
                            yPixelStride, uPixelStride, vPixelStride,
                            center));
                    // On success the image goes back to its reader here. If an exception skips
                    // this line, the runnable returns with no position detection.
                    image.close();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Log.d(TAG, "attachImage: Image is already closed");
                    return;
                }
                if (mPositionDetector != null) {
                    // center was filled by attach and holds the frame's position as the engine
                    // sees it.
                    int detectResult = mPositionDetector.detect(center[0], center[1]);
                    Log.d(TAG, "attachImage, detectResult: " + detectResult
                            + ", center = " + Arrays.toString(center));
                    if (mPanoramaProcessListener != null) {
                        // These results end the capture
                        if (detectResult == PositionDetector.RESULT_TOO_FAST
                                || detectResult == PositionDetector.RESULT_OUT_OF_STRIP
                                || detectResult == PositionDetector.RESULT_WRONG_DIRECTION
                                || detectResult == PositionDetector.RESULT_FINISHED) {
                            mPanoramaProcessListener.onPanoCaptureEnd(detectResult);
                        } else {
                            mPanoramaProcessListener.onPanoProcessStateUpdate(
                                    new float[]{(float) center[0], (float) center[1]},
                                    detectResult);
                        }
                    }
                }
            } else {
                // No engine before start() or after stop(): the frame goes back to its reader.
                image.close();
            }
        });
    }

    /**
     * Called directly on the caller's thread, not through the queue. It returns true only when an
     * engine exists, the bitmap is non-null and the native update returns 0.
     */
    public boolean updatePreviewImage(Bitmap bitmap) {
        boolean result = false;
        if (mMorphoPanoramaGP3 != null && bitmap != null) {
            int ret = mMorphoPanoramaGP3.updatePreviewImage(bitmap);
            checkError("MorphoPanoramaGP3.updatePreviewImage", ret);
            if (ret == 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Moves buffered gyroscope samples from SensorFusion into the engine, and optionally into the
     * dump text.
     */
    private void setSensorFusionValue() {
        if (mMorphoPanoramaGP3 != null && mSensorFusion != null) {
            checkError("SensorFusion.getSensorMatrix",
                    mSensorFusion.getSensorMatrix(null, null, null, new int[4]));
            ArrayList<ArrayList<MorphoSensorFusion.SensorData>> stockData =
                    mSensorFusion.getStockData();
            // Index 0 of the stock data is read as the gyroscope list.
            ArrayList<MorphoSensorFusion.SensorData> gyroData = stockData.get(0);
            long attachCount = mMorphoPanoramaGP3.getAttachCount();
            MorphoSensorFusion.SensorData[] sensorData;
            int len = gyroData.size();
            // Samples are forwarded only when there are some and the engine has counted at least
            // one attach.
            if (len > 0 && attachCount > 0) {
                sensorData = gyroData.toArray(new MorphoSensorFusion.SensorData[len]);
                Log.d(TAG, "setGyroscopeData, sensorData length: " + sensorData.length);
                if (mGyroscopeData != null ) {
                    mGyroscopeData.append(TAG).append(": ").append("setGyroscopeData, sensorData length: ")
                            .append(sensorData.length).append("\n");
                    for (MorphoSensorFusion.SensorData sd : sensorData) {
                        Log.d(TAG, "setGyroscopeData," + sd);
                        mGyroscopeData.append(sd).append("\n");
                    }
                }
                checkError("MorphoPanoramaGP3.setGyroscopeData",
                        mMorphoPanoramaGP3.setGyroscopeData(sensorData));
            }
            // Cleared whether or not anything was forwarded, so samples taken while attachCount is
            // 0 are dropped.
            mSensorFusion.clearStockData();
        }
    }

    /**
     * Queued, so earlier queued work runs first. The listener is cleared before anything else so
     * that no later callback reaches it.
     */
    public void destroy() {
        queueEvent(() -> {
            mPanoramaProcessListener = null;
            if (mSensorFusion != null) {
                mSensorFusion.release();
                mSensorFusion = null;
            }
            // Drops anything posted after this event and then ends the looper thread.
            mProcessHandler.removeCallbacksAndMessages(null);
            mProcessHandler.getLooper().quitSafely();
        });
    }

    /**
     * Matches height/width to a table row. For example, 1920x1080 gives 0.5625 (index 0),
     * 3000x3000 gives 1.0 (index 2), and 2000x1000 gives 0.5, which is within 0.1 of 0.5625, so it
     * also returns index 0.
     */
    private static int getAspectTableIndex(float w, float h) {
        int ret = 0;
        float aspectRatio = h / w;

        for (int i = 0; i < ASPECT_TABLE.length; ++i) {
            int[] table = ASPECT_TABLE[i];
            float difference = Math.abs(aspectRatio - ((float) table[1]) / table[0]);
            if (difference < 0.1) {
                ret = i;
                break;
            }
        }

        return ret;
    }

    /**
     * Scales one axis by how much of the sensor's extent the input covers. The common width
     * lcm(w1, w2) lines the two shapes up. Example: sensor 16:9 (idx1 0) and input 4:3 (idx2 1)
     * give lcm 16, r1 1 and r2 4. Since 0.75 is not below 0.5625, ratios[0] = 9/12 = 0.75 and
     * ratios[1] = 1.
     */
    private static void getRatios(int idx1, int idx2, float[] ratios) {
        float h1, w1, h2, w2;
        if (idx1 == idx2) {
            ratios[0] = 1f;
            ratios[1] = 1f;
        } else {
            h1 = ASPECT_TABLE[idx1][1];
            w1 = ASPECT_TABLE[idx1][0];
            h2 = ASPECT_TABLE[idx2][1];
            w2 = ASPECT_TABLE[idx2][0];
            int lcm = getLCM((int) w2, (int) w1);
            int r1 = lcm / ASPECT_TABLE[idx1][0];
            int r2 = lcm / ASPECT_TABLE[idx2][0];
            if (h2 / w2 < h1 / w1) {
                ratios[0] = 1f;
                ratios[1] = (ASPECT_TABLE[idx2][1] * r2) / (float) (ASPECT_TABLE[idx1][1] * r1);
            } else {
                ratios[0] = (ASPECT_TABLE[idx1][1] * r1) / (float) (ASPECT_TABLE[idx2][1] * r2);
                ratios[1] = 1f;
            }
        }
    }

    /**
     * Euclid's algorithm with swaps. Example: (16, 4): the first pass swaps to a=4, b=16, and 16%4
     * is 0; the next swap sets a=0, b=4, so it returns 4. If a is 0 and a≤b, b is returned at
     * once.
     */
    private static int getGCD(int a, int b) {
        if (a <= b) {
            if (a == 0) {
                return b;
            }
            b %= a;
        }

        // Euclidean algorithm
        while (true) {
            int tmp = b;
            b = a;
            a = tmp;
            if (a == 0) {
                break;
            }
            b %= a;
        }

        return b;
    }

    /**
     * Only called with table widths (16, 4, 1), so the product stays small. For example, lcm(16,
     * 4) = 64/4 = 16.
     */
    private static int getLCM(int a, int b) {
        int gcd = getGCD(a, b);
        return (a * b) / gcd;
    }

    /**
     * Takes effect only once start's event has created an engine. It creates the directory if
     * needed and begins collecting gyro text for stop to write.
     */
    public void enableSaveInputImages(String path, long timeMillis, boolean savePreview) {
        queueEvent(() -> {
            if (mMorphoPanoramaGP3 != null) {
                File file = new File(path);
                if (!file.exists()) {
                    file.mkdirs();
                }
                mDumpPath = path;
                mTimeMillis = timeMillis;
                mGyroscopeData = new StringBuffer();
                mMorphoPanoramaGP3.enableSaveInputImages(path, savePreview);
            }
        });
    }

    /**
     * Each call this class makes on the listener happens on the processing thread.
     */
    public interface PanoramaProcessListener {
        /**
         * Returns {horizontal, vertical} angle of view in degrees; start reads them as fov[0] and
         * fov[1].
         */
        float[] getCameraViewAngle();

        Size getPixelArraySize();

        Size getInputSize();

        Size getPreviewThumbSize(int imageWidth, int imageHeight);

        void onPanoCaptureStart();

        /**
         * center is the engine's attach output cast to float; status is any detector result that
         * does not end the capture.
         */
        void onPanoProcessStateUpdate(float[] center, int status);

        /**
         * resultCode is one of RESULT_TOO_FAST, RESULT_OUT_OF_STRIP, RESULT_WRONG_DIRECTION or
         * RESULT_FINISHED.
         */
        void onPanoCaptureEnd(int resultCode);

        void onPanoCaptureDone(byte[] jpeg, int width, int height);

        void onPanoCaptureFailed();

        int getCameraOrientation();

        int getOutputOrientation();
    }
}
