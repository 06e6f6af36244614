/*
 * Runs a single-camera bokeh library over preview frames passed to renderer one Image at a time.
 * The first call after construction or release only initializes the library with that frame's size
 * and rotation, then closes the frame. Each later call sets the blur level from settings and the
 * rotation, copies the image into a reused byte array and processes it. It then notifies the
 * PreviewCallback, swaps the library's buffers and closes the image. mLock serializes frame
 * processing with release, and mInitialize records whether the library is ready.
 */
package eco.shift.camera.ui.preview.bokeh;

import android.content.Context;
import android.media.Image;
import android.util.Range;

import com.android.camera.jni.CameraJNI;
import com.galvetec.core.MorphoSingleCameraBase;

import eco.shift.camera.app.AppController;
import eco.shift.camera.debug.DebugPropertyHelper;
import eco.shift.camera.debug.Log;
import eco.shift.camera.imageprocessor.AlgoDumpUtil;
import eco.shift.camera.util.CameraUtil;
import eco.shift.camera.util.SystemProperties;

import java.util.concurrent.atomic.AtomicBoolean;

public class BokehPreviewEngine {
    private final static String TAG = "BokehPreviewEngine";
    private final static boolean DEBUG = false;
    public final static int BLUR_LEVEL_MAX_VALUE = 750;
    /**
     * 750 / 75 = 10, so each settings step adds 10 to the library's blur level.
     */
    public final static int BLUR_LEVEL_STEP = BLUR_LEVEL_MAX_VALUE / 75;
    private final Object mLock = new Object();
    private Context mContext;
    private AppController mController;
    /**
     * True only after a successful initialization; release resets it so the next frame initializes
     * the library again.
     */
    private AtomicBoolean mInitialize;
    //single camera bokeh
    private MorphoSingleCameraBase mSingleCameraPreview;
    private PreviewCallback mPreviewCallback;

    /**
     * Passed back to image2ByteArray on each frame and replaced by what that call returns.
     */
    private byte[] mPreviewFrame;
    public BokehPreviewEngine(Context context, AppController appController){
        mContext = context;
        mController = appController;
        mInitialize = new AtomicBoolean(false);
        mSingleCameraPreview = new MorphoSingleCameraBase();
    }

    public void renderer(Image image, int degree) {
        synchronized (mLock) {
            // A frame used for initialization has already been closed, so it must not be
            // processed.
            if (initBokehPreview(image, degree)) {
                return;
            }
            if (mSingleCameraPreview != null && mInitialize.get()) {
                int blurLevel = mController.getSettingsManager().getInt("key_camera_bokeh_blur_level");
                mSingleCameraPreview.setBlurLevel(calcBlurLevel(blurLevel));
                // When the system property debug.algo.orientation is set, it overrides the frame's
                // degree.
                mSingleCameraPreview.setImageRotation(SystemProperties
                        .getInt("debug.algo.orientation", degree));
                //handle data
                mPreviewFrame = CameraJNI.image2ByteArray(image, mPreviewFrame);
                //dump data
                dumpFrame(DebugPropertyHelper.isDumpBokeh(), image);
                mSingleCameraPreview.setImageDataRaw(mPreviewFrame);
                mSingleCameraPreview.process();
                // The callback runs while mLock is held, after process and before swapBuffer.
                if (mPreviewCallback != null){
                    mPreviewCallback.onPreviewCallback(mController.isFrontCamera(),degree);
                }

                mSingleCameraPreview.swapBuffer();
                //release
                image.close();
            }
        }
    }

    private boolean initBokehPreview(Image image,int degree){
        //init bokeh lib
        if (mInitialize.get() == false){
            Log.d(TAG,"initBokehPreview E");
            String cachePreviewPath = CameraUtil.makeDir(mContext, "cache_preview");
            // A result of 0 means success; any other value leaves mInitialize false, so the next
            // frame tries again.
            int result = mSingleCameraPreview.initializeForPreview(image.getWidth(), image.getHeight(),
                    "YUV420_SEMIPLANAR", 10, 10, 0, 0, degree, false, false, true, 2,
                    false, false, cachePreviewPath, 0.5f);
            // The compareAndSet inside this log call is what sets mInitialize, so removing the log
            // line would also remove initialization.
            Log.d(TAG,"initBokehPreview X, success = " + mInitialize.compareAndSet(false,result==0)
            + ",mInitialize = " + mInitialize.get());
            // The frame is closed here because it is not passed on for processing.
            image.close();
            return true;
        }
        return false;
    }

    /**
     * The level is scaled by BLUR_LEVEL_STEP and clamped to 0..750: 30 gives 300, 80 gives 800
     * clamped to 750, and -1 gives -10 clamped to 0.
     */
    public static int calcBlurLevel(int level) {
        return new Range<>(0, BLUR_LEVEL_MAX_VALUE).clamp(level * BLUR_LEVEL_STEP);
    }

    //algo dump
    private void dumpFrame(boolean enable,Image image) {
        // The dump writes mPreviewFrame, so it has to run after the image has been copied into
        // that array.
        if (enable) {
            String fileName = AlgoDumpUtil.getFileNameForAlgoDump(0,
                    true, CameraUtil.instance().createName(image.getTimestamp()),
                    image.getWidth(), image.getHeight(), image.getPlanes()[0].getRowStride());
            AlgoDumpUtil.dumpAlgoImage(mPreviewFrame, image.getWidth(), image.getHeight(),image.getPlanes()[0].getRowStride(),
                    true, fileName);
        }
    }

    public MorphoSingleCameraBase getSingleCamera(){
        return mSingleCameraPreview;
    }

    public void setPreviewCallback(PreviewCallback callback){
        mPreviewCallback = callback;
    }

    /**
     * Holding mLock makes release wait for a frame in progress. The flag is cleared before finish
     * so that the next renderer call reinitializes the library.
     */
    public void release(){
        synchronized (mLock) {
            Log.d(TAG,"release E");
            mInitialize.set(false);
            if (mSingleCameraPreview != null) {
                mSingleCameraPreview.finish();
            }
            Log.d(TAG,"release X");
        }
    }

    public interface PreviewCallback{
        /**
         * displayRotate receives the degree that was passed to renderer with the frame.
         */
        void onPreviewCallback(boolean isFrontCamera,int displayRotate);
    }

    public boolean isInitialize(){
        return mInitialize.get();
    }

}
