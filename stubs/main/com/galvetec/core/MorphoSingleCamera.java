// Stand-in for the vendor's native single-camera bokeh engine (com.galvetec.core.MorphoSingleCamera,
// library morpho_singlecamera). Plain Java, no segmentation: the result is the whole input frame
// (4:2:0 semi-planar) box-blurred by a radius that grows with the blur level. Handles stand for
// native objects; results are 0 for success, -1 for errors.
package com.galvetec.core;

import android.graphics.Bitmap;

import com.android.camera.jni.CameraJNI;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class MorphoSingleCamera {

    private static final int MAX_BLUR_LEVEL = 750;
    // Blur radius in luma pixels per blur level step
    private static final int LEVELS_PER_PIXEL = 75;
    private static final int JPEG_QUALITY = 95;

    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, Engine> sEngines = new ConcurrentHashMap<>();

    public static class InitParam {
        public int main_image_width;
        public int main_image_height;
        public int depth_width;
        public int depth_height;
        public int target_case;
        public int seg_mode;
        public int ds_mode;
        public int refine_mode;
        public int blur_mode;
        public String format;
        public int blur_delay_num;
        public boolean do_multiple_segmentation;
        public boolean use_async;
        public int image_rotation;
        public boolean use_nr;
        public boolean parallel_dnn_inference;
        public String cache_root_dir;
        public int async_init_mode;
    }

    private static class Engine {
        InitParam param;
        byte[] input;
        byte[] result;
        byte[] shown;
        int blurLevel;
        int rotation;
        int nrParam;
        int focusX;
        int focusY;
        String backgroundPath;
        int backgroundColor;
    }

    public static String getVersion() {
        return "MorphoSingleCamera stand-in 1.0 (box blur)";
    }

    public long createNativeObject() {
        long handle = sNextHandle.getAndIncrement();
        sEngines.put(handle, new Engine());
        return handle;
    }

    /**
     * Only 4:2:0 semi-planar formats are supported; waitForInit does not matter as init is
     * synchronous.
     */
    public int initializeNativeObject(long handle, InitParam param, int waitForInit) {
        Engine engine = sEngines.get(handle);
        if (engine == null || param == null || param.main_image_width <= 0 || param.main_image_height <= 0
                || !("YUV420_SEMIPLANAR".equals(param.format) || "YVU420_SEMIPLANAR".equals(param.format))) {
            return -1;
        }
        engine.param = param;
        engine.rotation = param.image_rotation;
        return 0;
    }

    public void finalizeNativeObject(long handle) {
        Engine engine = sEngines.get(handle);
        if (engine != null) {
            engine.param = null;
            engine.input = null;
            engine.result = null;
            engine.shown = null;
        }
    }

    public void deleteNativeObject(long handle) {
        sEngines.remove(handle);
    }

    /**
     * Copies the frame; returns 1 as the data was copied.
     */
    public int setImageData(long handle, byte[] nv21, String exif, String makerNote) {
        Engine engine = ready(handle);
        if (engine == null || nv21 == null || nv21.length != frameSize(engine.param)) {
            return -1;
        }
        engine.input = nv21.clone();
        return 1;
    }

    public int setImageDataRaw(long handle, byte[] raw, String exif, String makerNote) {
        return setImageData(handle, raw, exif, makerNote);
    }

    /**
     * Returns the level set, clamped to 0..750.
     */
    public int setBlurLevel(long handle, int level) {
        Engine engine = ready(handle);
        if (engine == null) {
            return -1;
        }
        engine.blurLevel = Math.max(0, Math.min(MAX_BLUR_LEVEL, level));
        return engine.blurLevel;
    }

    /**
     * The rotation applies to the saved JPEG files, not to the result bytes.
     */
    public int setImageRotation(long handle, int rotation) {
        Engine engine = ready(handle);
        if (engine == null) {
            return -1;
        }
        engine.rotation = ((rotation % 360) + 360) % 360;
        return engine.rotation;
    }

    public int setNRParam(long handle, int nr) {
        Engine engine = ready(handle);
        if (engine == null) {
            return -1;
        }
        engine.nrParam = nr;
        return nr;
    }

    public int setFocusCoord(long handle, int x, int y) {
        Engine engine = ready(handle);
        if (engine == null) {
            return -1;
        }
        engine.focusX = x;
        engine.focusY = y;
        return 0;
    }

    /**
     * Kept only; without segmentation there is no background to replace.
     */
    public int setBackgroundImage(long handle, String path, int bgColor, boolean dogMode) {
        Engine engine = ready(handle);
        if (engine == null) {
            return -1;
        }
        engine.backgroundPath = path;
        engine.backgroundColor = bgColor;
        return 0;
    }

    /**
     * Makes the last result the one renderByteBuffer hands out.
     */
    public int swapBuffer(long handle) {
        Engine engine = ready(handle);
        if (engine == null || engine.result == null) {
            return -1;
        }
        engine.shown = engine.result;
        return 0;
    }

    /**
     * Copies the shown result into buffer from index 0; type and option choose nothing here.
     */
    public int renderByteBuffer(long handle, int type, ByteBuffer buffer, int option) {
        Engine engine = ready(handle);
        if (engine == null || engine.shown == null || buffer == null || buffer.capacity() < engine.shown.length) {
            return -1;
        }
        buffer.put(0, engine.shown);
        return 0;
    }

    public int process(long handle, int sync, int setBackground) {
        return postBlur(handle);
    }

    public int postBlur(long handle) {
        Engine engine = ready(handle);
        if (engine == null || engine.input == null) {
            return -1;
        }
        engine.result = blur(engine.input, engine.param.main_image_width, engine.param.main_image_height,
                engine.blurLevel / LEVELS_PER_PIXEL);
        return 0;
    }

    public int getResultImage(long handle, Bitmap bitmap) {
        Engine engine = ready(handle);
        return engine == null ? -1 : drawInto(engine, engine.result, bitmap);
    }

    public byte[] getResultByte(long handle) {
        Engine engine = ready(handle);
        return engine == null || engine.result == null ? null : engine.result.clone();
    }

    public int getInputImage(long handle, Bitmap bitmap) {
        Engine engine = ready(handle);
        return engine == null ? -1 : drawInto(engine, engine.input, bitmap);
    }

    /**
     * No depth map exists without segmentation.
     */
    public int getDepthImage(long handle, Bitmap bitmap) {
        return -1;
    }

    public int save(long handle, String path) {
        Engine engine = ready(handle);
        return engine == null ? -1 : saveJpeg(engine, engine.result, path);
    }

    public int saveDefocusImage(long handle, String path) {
        return save(handle, path);
    }

    public int saveDepthImage(long handle, String path) {
        return -1;
    }

    /**
     * path2 is for a second camera's image, which a single camera does not have.
     */
    public int saveInputImage(long handle, String path1, String path2) {
        Engine engine = ready(handle);
        return engine == null ? -1 : saveJpeg(engine, engine.input, path1);
    }

    /**
     * Nearest-neighbour scaling of a JPEG file into another one.
     */
    public int resizeJpeg(long handle, String inPath, String outPath, int width, int height, int quality) {
        if (ready(handle) == null || width <= 0 || height <= 0) {
            return -1;
        }
        try {
            BufferedImage in = ImageIO.read(new File(inPath));
            if (in == null) {
                return -1;
            }
            BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    out.setRGB(x, y, in.getRGB(x * in.getWidth() / width, y * in.getHeight() / height));
                }
            }
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ImageOutputStream stream = ImageIO.createImageOutputStream(bytes)) {
                writer.setOutput(stream);
                writer.write(null, new IIOImage(out, null, null), param);
            } finally {
                writer.dispose();
            }
            return write(bytes.toByteArray(), outPath);
        } catch (IOException e) {
            return -1;
        }
    }

    private static Engine ready(long handle) {
        Engine engine = sEngines.get(handle);
        return engine != null && engine.param != null ? engine : null;
    }

    private static int frameSize(InitParam param) {
        return param.main_image_width * param.main_image_height * 3 / 2;
    }

    /**
     * Box blur of the luma plane with the given radius and of each chroma channel with half of
     * it; the window shrinks at the edges.
     */
    private static byte[] blur(byte[] src, int width, int height, int radius) {
        byte[] dst = src.clone();
        if (radius <= 0) {
            return dst;
        }
        blurPlane(src, dst, 0, width, height, width, 1, radius);
        int chromaRadius = Math.max(1, radius / 2);
        blurPlane(src, dst, width * height, width / 2, height / 2, width, 2, chromaRadius);
        blurPlane(src, dst, width * height + 1, width / 2, height / 2, width, 2, chromaRadius);
        return dst;
    }

    private static void blurPlane(byte[] src, byte[] dst, int offset, int w, int h, int rowStride, int step,
                                  int radius) {
        int[] rows = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sum = 0;
                int from = Math.max(0, x - radius);
                int to = Math.min(w - 1, x + radius);
                for (int i = from; i <= to; i++) {
                    sum += src[offset + y * rowStride + i * step] & 0xff;
                }
                rows[y * w + x] = sum / (to - from + 1);
            }
        }
        for (int y = 0; y < h; y++) {
            int from = Math.max(0, y - radius);
            int to = Math.min(h - 1, y + radius);
            for (int x = 0; x < w; x++) {
                int sum = 0;
                for (int i = from; i <= to; i++) {
                    sum += rows[i * w + x];
                }
                dst[offset + y * rowStride + x * step] = (byte) (sum / (to - from + 1));
            }
        }
    }

    /**
     * Converts a frame to ARGB and scales it into the bitmap.
     */
    private static int drawInto(Engine engine, byte[] frame, Bitmap bitmap) {
        if (frame == null || bitmap == null) {
            return -1;
        }
        int w = engine.param.main_image_width;
        int h = engine.param.main_image_height;
        boolean nv21 = "YVU420_SEMIPLANAR".equals(engine.param.format);
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        int[] pixels = new int[bw * bh];
        for (int by = 0; by < bh; by++) {
            for (int bx = 0; bx < bw; bx++) {
                int x = bx * w / bw;
                int y = by * h / bh;
                int luma = frame[y * w + x] & 0xff;
                int c = w * h + (y / 2) * w + (x & ~1);
                int v = (frame[nv21 ? c : c + 1] & 0xff) - 128;
                int u = (frame[nv21 ? c + 1 : c] & 0xff) - 128;
                int r = clamp(Math.round(luma + 1.402f * v));
                int g = clamp(Math.round(luma - 0.344136f * u - 0.714136f * v));
                int b = clamp(Math.round(luma + 1.772f * u));
                pixels[by * bw + bx] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        bitmap.setPixels(pixels, 0, bw, 0, 0, bw, bh);
        return 0;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Encoded through the device's NV21 encoder, so a YUV420 (NV12) frame gets its chroma pairs
     * swapped first; the image rotation is applied to the pixels.
     */
    private static int saveJpeg(Engine engine, byte[] frame, String path) {
        if (frame == null || path == null) {
            return -1;
        }
        int w = engine.param.main_image_width;
        int h = engine.param.main_image_height;
        byte[] nv21 = frame;
        if ("YUV420_SEMIPLANAR".equals(engine.param.format)) {
            nv21 = frame.clone();
            for (int i = w * h; i + 1 < nv21.length; i += 2) {
                nv21[i] = frame[i + 1];
                nv21[i + 1] = frame[i];
            }
        }
        return write(CameraJNI.encode_jpeg(nv21, w, h, w, JPEG_QUALITY, false, engine.rotation, true), path);
    }

    private static int write(byte[] bytes, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
