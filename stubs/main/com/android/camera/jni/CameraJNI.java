// Stand-in for the device's native camera helper library (com.android.camera.jni.CameraJNI):
// strided YUV Image to NV21 copies, NV21 to JPEG encoding and buffer dumps, in plain Java
// (javax.imageio for the JPEG), so the app runs on a JVM.
package com.android.camera.jni;

import android.content.Context;
import android.media.Image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class CameraJNI {

    private CameraJNI() {
    }

    /**
     * The bytes of a JPEG Image: plane 0 from its start up to its limit.
     */
    public static byte[] getBuffer(Image image) {
        ByteBuffer src = image.getPlanes()[0].getBuffer();
        byte[] out = new byte[src.limit()];
        src.get(0, out);
        return out;
    }

    /**
     * Copies a YUV_420_888 Image into a direct NV21 buffer of width*height*3/2 bytes, positioned
     * at 0. reuse is taken only when it is direct and of exactly that capacity.
     */
    public static ByteBuffer image2ByteBuffer(Image image, ByteBuffer reuse) {
        int size = image.getWidth() * image.getHeight() * 3 / 2;
        ByteBuffer out = (reuse != null && reuse.isDirect() && reuse.capacity() == size)
                ? reuse : ByteBuffer.allocateDirect(size);
        out.clear();
        out.put(toNv21(image, null));
        out.rewind();
        return out;
    }

    /**
     * Copies a YUV_420_888 Image into an NV21 array; reuse is taken when its length fits exactly.
     */
    public static byte[] image2ByteArray(Image image, byte[] reuse) {
        return toNv21(image, reuse);
    }

    public static byte[] encode_jpeg(ByteBuffer data, int width, int height, int stride, int quality,
                                     boolean mirror, int orientation, boolean intentCapture) {
        return encode_jpeg(data, width, height, stride, quality, mirror, orientation, intentCapture, null);
    }

    /**
     * debugData, when present, is carried in the JPEG as comment segments.
     */
    public static byte[] encode_jpeg(ByteBuffer data, int width, int height, int stride, int quality,
                                     boolean mirror, int orientation, boolean intentCapture, byte[] debugData) {
        byte[] nv21 = new byte[stride * height * 3 / 2];
        data.get(0, nv21);
        return encode(nv21, width, height, stride, quality, mirror, orientation, intentCapture, debugData);
    }

    public static byte[] encode_jpeg(byte[] data, int width, int height, int stride, int quality,
                                     boolean mirror, int orientation, boolean intentCapture) {
        return encode(data, width, height, stride, quality, mirror, orientation, intentCapture, null);
    }

    /**
     * Writes the buffer from 0 to its limit; a relative path lands in the app's external files
     * dir (internal files dir when there is none).
     */
    public static void saveByteBuffer(Context context, ByteBuffer buffer, String path) {
        File file = new File(path);
        if (!file.isAbsolute()) {
            File dir = context.getExternalFilesDir(null);
            file = new File(dir != null ? dir : context.getFilesDir(), path);
        }
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(0, bytes);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static byte[] toNv21(Image image, byte[] reuse) {
        int w = image.getWidth();
        int h = image.getHeight();
        int size = w * h * 3 / 2;
        byte[] dst = (reuse != null && reuse.length == size) ? reuse : new byte[size];
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer();
        int yRow = planes[0].getRowStride();
        int yPixel = planes[0].getPixelStride();
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                dst[r * w + c] = y.get(r * yRow + c * yPixel);
            }
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int uRow = planes[1].getRowStride();
        int uPixel = planes[1].getPixelStride();
        int vRow = planes[2].getRowStride();
        int vPixel = planes[2].getPixelStride();
        // NV21: one interleaved V,U pair per 2x2 block
        for (int r = 0; r < h / 2; r++) {
            for (int c = 0; c < w / 2; c++) {
                int i = w * h + r * w + 2 * c;
                dst[i] = v.get(r * vRow + c * vPixel);
                dst[i + 1] = u.get(r * uRow + c * uPixel);
            }
        }
        return dst;
    }

    private static byte[] encode(byte[] nv21, int w, int h, int stride, int quality, boolean mirror,
                                 int orientation, boolean intentCapture, byte[] debugData) {
        int rotation = intentCapture ? ((orientation % 360) + 360) % 360 : 0;
        // The mirror flips the axis that is horizontal once the picture is shown upright.
        boolean flipX = mirror && orientation % 180 == 0;
        boolean flipY = mirror && orientation % 180 != 0;
        int outW = rotation % 180 == 0 ? w : h;
        int outH = rotation % 180 == 0 ? h : w;
        int[] rgb = new int[w * h];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                int sx = flipX ? w - 1 - c : c;
                int sy = flipY ? h - 1 - r : r;
                int dx;
                int dy;
                switch (rotation) {
                    case 90:
                        dx = h - 1 - sy;
                        dy = sx;
                        break;
                    case 180:
                        dx = w - 1 - sx;
                        dy = h - 1 - sy;
                        break;
                    case 270:
                        dx = sy;
                        dy = w - 1 - sx;
                        break;
                    default:
                        dx = sx;
                        dy = sy;
                        break;
                }
                rgb[dy * outW + dx] = nv21ToRgb(nv21, stride, h, c, r);
            }
        }
        BufferedImage image = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, outW, outH, rgb, 0, outW);
        byte[] jpeg = writeJpeg(image, quality);
        return debugData == null || debugData.length == 0 ? jpeg : addComments(jpeg, debugData);
    }

    /**
     * BT.601 full-range conversion of one pixel of a strided NV21 buffer.
     */
    private static int nv21ToRgb(byte[] nv21, int stride, int height, int x, int y) {
        int luma = nv21[y * stride + x] & 0xff;
        int vu = stride * height + (y / 2) * stride + (x & ~1);
        int v = (nv21[vu] & 0xff) - 128;
        int u = (nv21[vu + 1] & 0xff) - 128;
        int r = clamp(Math.round(luma + 1.402f * v));
        int g = clamp(Math.round(luma - 0.344136f * u - 0.714136f * v));
        int b = clamp(Math.round(luma + 1.772f * u));
        return (r << 16) | (g << 8) | b;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static byte[] writeJpeg(BufferedImage image, int quality) {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        ImageWriter writer = writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    /**
     * Inserts data right after SOI as COM segments of at most 65533 bytes each.
     */
    private static byte[] addComments(byte[] jpeg, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + data.length + 64);
        out.write(jpeg, 0, 2);
        for (int off = 0; off < data.length; off += 65533) {
            int len = Math.min(65533, data.length - off);
            out.write(0xFF);
            out.write(0xFE);
            out.write((len + 2) >> 8);
            out.write((len + 2) & 0xFF);
            out.write(data, off, len);
        }
        out.write(jpeg, 2, jpeg.length - 2);
        return out.toByteArray();
    }
}
