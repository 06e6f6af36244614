/*
 * Picks camera output sizes. A process-wide instance caches each camera's JPEG size list with the
 * largest supported picture size put first. The static helpers choose from such a list by aspect
 * ratio within ASPECT_TOLERANCE. getMaxPictureSize returns the first fitting entry in list order;
 * getOptimalSize prefers the nearest height not below a target and otherwise falls back to the
 * nearest height of any ratio.
 */
package eco.shift.camera.device;

import android.graphics.ImageFormat;
import android.util.Size;

import eco.shift.camera.debug.Log;

import java.util.HashMap;
import java.util.List;

public class CameraSizeHelper {
  private static final String TAG = "CameraSizeHelper";

  /**
   * Ratios within 0.02 count as equal, e.g. 1920x1088 (1.7647) still matches 16:9 (1.7778).
   */
  public static final double ASPECT_TOLERANCE = 0.02;
  private HashMap<String, List<Size>> mCachePictureSizeMap = new HashMap<String, List<Size>>();

  /**
   * Holder class: INSTANCE is built on the first instance() call, and JVM class initialisation
   * makes that happen once.
   */
  private static class Singleton {
    private static final CameraSizeHelper INSTANCE = new CameraSizeHelper();
  }

  public static CameraSizeHelper instance() {
    return Singleton.INSTANCE;
  }

  private CameraSizeHelper() {
  }

  /**
   * The cache check and the store each hold the lock, but building the list does not, so
   * concurrent first calls for one camera can each build a list, and the later store stays. The
   * returned list is the cached object itself, so changes a caller makes show up in later calls.
   */
  public List<Size> getSupportPictureSizes(String cameraId, boolean isRecordingMode) {
    synchronized (this) {
      if (mCachePictureSizeMap.containsKey(cameraId)) {
        return mCachePictureSizeMap.get(cameraId);
      }
    }

    CameraCharacteristicsInfo characteristicsInfo =
        CameraDeviceInfo.getCameraInfo(cameraId);
    if (characteristicsInfo == null) {
      Log.e(TAG, "CameraCharacteristicsInfo is null. cameraId is "
          + cameraId);
      // Nothing is cached on this path, so the next call for the same id tries again.
      return null;
    }
    Size defaultPictureSize =
        characteristicsInfo.getMaxSupportPictureSize();
    List<Size> supportSize = characteristicsInfo.getOutputSizes(ImageFormat.JPEG);
    // The max picture size goes to index 0 ahead of the JPEG output sizes, so it can appear twice
    // if those sizes already include it.
    supportSize.add(0, defaultPictureSize);
    synchronized (this) {
      mCachePictureSizeMap.put(characteristicsInfo.getCameraId(),
          supportSize);
    }
    return supportSize;
  }

  public static Size getMaxPictureSize(List<Size> supportSizes, RatioValue ratio, Size max) {
    double targetRatio = ratio.ratio;
    if (supportSizes != null && supportSizes.size() > 0) {
      for (Size size : supportSizes) {
        double ratioOfSize = size.getWidth() / (double) size.getHeight();
        // && binds tighter than ||, so when max is given a size must fit both width and height;
        // e.g. for 4:3 with max 3000x3000, 4000x3000 is skipped and a later 4:3 size that fits is
        // taken.
        if (Math.abs(ratioOfSize - targetRatio) < ASPECT_TOLERANCE
            && (max == null || size.getWidth() <= max.getWidth()
            && size.getHeight() <= max.getHeight())) {
          return size;
        }
      }
    }
    return null;
  }


  public static Size getOptimalSize(List<Size> supportSizes, String ratioStr,
                                    int standardHeight) {
    return getOptimalSize(supportSizes, RatioValue.from(ratioStr), standardHeight);
  }

  public static Size getOptimalSize(List<Size> supportSizes, RatioValue ratio,
                                    int standardHeight) {
    return getOptimalSize(supportSizes, ratio.ratio, standardHeight);
  }

  public static Size getOptimalSize(List<Size> supportSizes, double expectRatio,
                                    int standardHeight) {
    if (supportSizes == null) {
      return null;
    }
    Size optimalSize = null;
    double minDiff = Double.MAX_VALUE;
    int targetHeight = standardHeight;

    // Example: target 1080, with ratio-matching heights 1000 then 1200. 1000 is below the target
    // and leaves minDiff alone, so 1200 (diff 120) is taken.
    for (Size size : supportSizes) {
      double ratio = (double) size.getWidth() / size.getHeight();
      if (Math.abs(ratio - expectRatio) > ASPECT_TOLERANCE)
        continue;
      // Using <= lets a later size at the same distance replace an earlier one.
      if (Math.abs(size.getHeight() - targetHeight) <= minDiff) {
        // only sizes not smaller than the target are taken, and only they narrow the diff
        if (size.getHeight() >= targetHeight) {
          optimalSize = size;
          minDiff = Math.abs(size.getHeight() - targetHeight);
        }
      }
    }

    // No size matched the aspect ratio and height requirement.
    // Ignore the aspect ratio and take the closest height.
    if (optimalSize == null) {
      minDiff = Double.MAX_VALUE;
      for (Size size : supportSizes) {
        // Strict < keeps the first of equally distant heights: for target 1080 with heights 720
        // then 1440 (both 360 away), 720 is returned. Only an empty list leaves the result null
        // here.
        if (Math.abs(size.getHeight() - targetHeight) < minDiff) {
          optimalSize = size;
          minDiff = Math.abs(size.getHeight() - targetHeight);
        }
      }
    }
    Log.d(TAG, "getOptimalPreviewSize, optimalSize: " + optimalSize);
    return optimalSize;
  }
}
