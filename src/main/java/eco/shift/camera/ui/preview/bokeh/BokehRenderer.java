package eco.shift.camera.ui.preview.bokeh;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import androidx.exifinterface.media.ExifInterface;

import com.galvetec.core.MorphoSingleCameraBase;

import eco.shift.camera.debug.Log;
import eco.shift.camera.ui.egl.EGLHandler;
import eco.shift.camera.ui.preview.GLTextureView;
import eco.shift.camera.ui.preview.PreviewCaptureRequest;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the bokeh engine's preview result. update() takes the engine's latest frame, NV21 at the
 * preview size as the engine was initialized with, through renderByteBuffer; onDrawFrame turns
 * it to RGB in the shader and draws it into the preview area, turned by the EXIF-style
 * orientation (1 to 8) BokehGLPreview computes. Every call but finish and setSurfaceViewSize
 * comes on the GL thread.
 */
public class BokehRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "BokehRenderer";
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 aPos;\n"
            + "attribute vec2 aTex;\n"
            + "varying vec2 vTex;\n"
            + "void main() {\n"
            + "    gl_Position = aPos;\n"
            + "    vTex = aTex;\n"
            + "}\n";
    // NV21 stores V before U, so V lands in luminance and U in alpha.
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTex;\n"
            + "uniform sampler2D sY;\n"
            + "uniform sampler2D sVU;\n"
            + "void main() {\n"
            + "    float y = texture2D(sY, vTex).r;\n"
            + "    vec4 vu = texture2D(sVU, vTex);\n"
            + "    float v = vu.r - 0.5;\n"
            + "    float u = vu.a - 0.5;\n"
            + "    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v,"
            + " y + 1.772 * u, 1.0);\n"
            + "}\n";

    private final Rect mPreviewArea = new Rect();
    private final List<PreviewCaptureRequest> mRequests = new ArrayList<>();
    private MorphoSingleCameraBase mSingleCamera;
    private ByteBuffer mFrame;
    private boolean mHasFrame;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mViewHeight;
    private int mOrientation = ExifInterface.ORIENTATION_NORMAL;
    private int mProgram;
    private final int[] mTextures = new int[2];

    /**
     * Only the height is kept: GL counts the preview area's rows from the bottom.
     */
    public void setSurfaceViewSize(int width, int height) {
        mViewHeight = height;
    }

    public void initialize(MorphoSingleCameraBase singleCamera, int previewWidth,
                           int previewHeight) {
        mSingleCamera = singleCamera;
        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;
        mFrame = ByteBuffer.allocateDirect(previewWidth * previewHeight * 3 / 2);
        mHasFrame = false;
    }

    /**
     * Pending capture requests get null: no frame of this engine follows.
     */
    public void finish() {
        mSingleCamera = null;
        mHasFrame = false;
        answerRequests(false);
    }

    public void setPreviewArea(Rect rect) {
        mPreviewArea.set(rect);
    }

    /**
     * Answered by the next draw, or at once with null when there is no GL to read from.
     */
    public void capturePreview(PreviewCaptureRequest request) {
        if (!EGLHandler.isContextCurrent()) {
            Log.w(TAG, "capturePreview, no GL context");
            request.callback.onCallback(null);
            return;
        }
        synchronized (mRequests) {
            mRequests.add(request);
        }
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void update() {
        MorphoSingleCameraBase singleCamera = mSingleCamera;
        if (singleCamera == null || mFrame == null) {
            return;
        }
        mFrame.clear();
        int result = singleCamera.renderByteBuffer(mFrame, 0);
        if (result != 0) {
            Log.e(TAG, "update, renderByteBuffer = " + result);
            return;
        }
        mHasFrame = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mProgram = GLTextureView.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        GLES20.glGenTextures(2, mTextures, 0);
        for (int texture : mTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                    GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                    GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        setSurfaceViewSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (mHasFrame && mProgram != 0) {
            GLES20.glViewport(mPreviewArea.left, mViewHeight - mPreviewArea.bottom,
                    mPreviewArea.width(), mPreviewArea.height());
            GLES20.glUseProgram(mProgram);
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            int ySize = mPreviewWidth * mPreviewHeight;
            mFrame.position(0);
            upload(0, GLES20.GL_LUMINANCE, mPreviewWidth, mPreviewHeight, mFrame);
            mFrame.position(ySize);
            upload(1, GLES20.GL_LUMINANCE_ALPHA, mPreviewWidth / 2, mPreviewHeight / 2,
                    mFrame.slice());
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sY"), 0);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sVU"), 1);
            GLTextureView.drawQuad(mProgram, getTexCoords(mOrientation));
        }
        answerRequests(true);
    }

    private void upload(int unit, int format, int width, int height, ByteBuffer data) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[unit]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format,
                GLES20.GL_UNSIGNED_BYTE, data);
    }

    /**
     * Requests are answered from the drawn frame when read is true, else with null.
     */
    private void answerRequests(boolean read) {
        List<PreviewCaptureRequest> requests;
        synchronized (mRequests) {
            requests = new ArrayList<>(mRequests);
            mRequests.clear();
        }
        for (PreviewCaptureRequest request : requests) {
            request.callback.onCallback(read
                    ? GLTextureView.readPixels(mPreviewArea, mViewHeight, request) : null);
        }
    }

    /**
     * For each screen corner (u right, v down; bottom-left, bottom-right, top-left, top-right)
     * the frame point shown there: EXIF 2 and 4 mirror, 3 turns 180, 6 and 8 turn 90 and 270
     * clockwise, 5 and 7 transpose.
     */
    private static float[] getTexCoords(int orientation) {
        float[] corners = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
        float[] coords = new float[8];
        for (int i = 0; i < 8; i += 2) {
            float u = corners[i];
            float v = corners[i + 1];
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: u = 1 - u; break;
                case ExifInterface.ORIENTATION_ROTATE_180: u = 1 - u; v = 1 - v; break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: v = 1 - v; break;
                case ExifInterface.ORIENTATION_TRANSPOSE: { float t = u; u = v; v = t; break; }
                case ExifInterface.ORIENTATION_ROTATE_90: { float t = u; u = v; v = 1 - t; break; }
                case ExifInterface.ORIENTATION_TRANSVERSE: { float t = u; u = 1 - v; v = 1 - t; break; }
                case ExifInterface.ORIENTATION_ROTATE_270: { float t = u; u = 1 - v; v = t; break; }
                default: break;
            }
            coords[i] = u;
            coords[i + 1] = v;
        }
        return coords;
    }
}
