/*
 * Keeps a process-wide registry of the cameras with ids 0, 1 and 2. initialize queries each id
 * from CameraManager, wraps it in CameraCharacteristicsInfo and records it by id. It also maps a
 * CameraType name to that id. The lookups read these two maps, so initialize must run first;
 * before that, id lookups give "0" and info lookups give null.
 */
package eco.shift.camera.device;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import eco.shift.camera.CameraConstant;
import eco.shift.camera.debug.Log;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class CameraDeviceInfo implements CameraConstant {
    private static final String TAG = "CameraDeviceInfo";
    static private ConcurrentHashMap<String, CameraCharacteristicsInfo>
            mCameraCharacteristicsInfos = new ConcurrentHashMap<>();
    static private HashMap<String, String> mCameraTypeMaps = new HashMap<>();

    /**
     * A logical multi-camera is matched by its vendor type value. Otherwise, or when no type value
     * matches, the camera id serves as an index into CameraType's declared order, falling back to
     * the first constant when out of range. Example: a single camera with id "2" gets
     * CameraType.values()[2].
     */
    static private CameraType findTypes(int index, int type, boolean isMulti) {
        CameraType[] cameraTypes = CameraType.values();
        if (isMulti) {
            for (CameraType cType : cameraTypes) {
                if (cType.type == type) {
                    return cType;
                }
            }
        }

        if (cameraTypes.length > index) {
            return cameraTypes[index];
        } else {
            return cameraTypes[0];
        }
    }

    public static synchronized void initialize(Context context) {

        final CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        String[] moduleCams = {"0", "1", "2"};

        // Only the first run that finds a camera fills the maps. If no id could be read, the map
        // stays empty and a later call probes again.
        if (!mCameraCharacteristicsInfos.isEmpty()) {
            return;
        }
        for (String cameraId : moduleCams) {
            CameraCharacteristics characteristics = null;

            try {
                characteristics = manager.getCameraCharacteristics(cameraId);
            } catch (Exception ignored) {
            }
            if (characteristics != null) {
                CameraCharacteristicsInfo info = new CameraCharacteristicsInfo(
                        cameraId, characteristics);
                CameraType type = findTypes(Integer.valueOf(cameraId),
                        info.getCameraType(), info.isMultiCamera());
                // When two ids resolve to the same type, the later id is kept in the map.
                mCameraTypeMaps.put(type.name(), cameraId);
                mCameraCharacteristicsInfos.put(cameraId, info);
                Log.d(TAG, "initialize cameraId = " + cameraId
                        + ", cameraType = " + type);
            }
        }
    }

    /**
     * Unknown types fall back to id "0".
     */
    public static String getCameraId(CameraType cameraType) {
        return mCameraTypeMaps.containsKey(cameraType.name())
                ? mCameraTypeMaps.get(cameraType.name()) : "0";
    }

    public static CameraCharacteristicsInfo getCameraInfo(String camId) {
        if (mCameraCharacteristicsInfos.containsKey(camId)) {
            return mCameraCharacteristicsInfos.get(camId);
        } else {
            return null;
        }
    }

    public static boolean isFrontCamera(String cameraId) {
        if (cameraId == null || !mCameraCharacteristicsInfos.containsKey(cameraId)) {
            return false;
        }
        return mCameraCharacteristicsInfos.get(cameraId).isFrontCamera();
    }

    public static String getBackMainCameraId() {
        return getCameraId(CameraType.BACK_MAIN);
    }

    public static String getFrontMainCameraId() {
        return getCameraId(CameraType.FRONT_MAIN);
    }

    public static String getBackWideCameraId() {
        return getCameraId(CameraType.BACK_WIDE);
    }

    public static String getBackSatCameraId() {
        return getCameraId(CameraType.BACK_SAT);
    }
}
