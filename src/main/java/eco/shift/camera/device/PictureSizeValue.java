/*
 * Maps the back and front camera to two string-array resources of picture sizes, one for photo
 * modes and one for video modes, and parses the chosen array into Size objects.
 */
package eco.shift.camera.device;

import android.content.Context;
import android.util.Size;

import eco.shift.camera.R;

import java.util.ArrayList;
import java.util.List;

public enum PictureSizeValue {
    /**
     * The BACK. 后置摄像头的 照片和录像模式照片的尺寸
     */
    BACK(R.array.camera_back_picture_size, R.array.camera_back_video_picture_size),
    /**
     * The FRONT. 前置摄像头 照片和录像模式照片的尺寸
     */
    FRONT(R.array.camera_front_picture_size, R.array.camera_front_video_picture_size);

    public final int pictureSizeArrayId;
    public final int videoPictureSizeArrayId;

    PictureSizeValue(int pictureSizeArrayId, int videoPictureSizeArrayId) {
        this.pictureSizeArrayId = pictureSizeArrayId;
        this.videoPictureSizeArrayId = videoPictureSizeArrayId;
    }

    public List<Size> getPictureSizes(Context context, String mode){
        List<Size> sizes = new ArrayList<>();
        String[] values = null;
        // Only the mode strings time_lapse, slo_mo and videomodule select the video array; any
        // other string uses the picture array, and a null mode throws NullPointerException in the
        // switch.
        switch (mode) {
            case "time_lapse":
            case "slo_mo":
            case "videomodule":
                values = context.getResources().getStringArray((videoPictureSizeArrayId));
                break;

            default:
                values = context.getResources().getStringArray((pictureSizeArrayId));
                break;
        }
        for (String value : values) {
            // An entry such as 4000x3000 splits into 4000 and 3000; an entry without an x, or with
            // non-numeric parts, throws.
            String[] size = value.split("x");
            sizes.add(new Size(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
        }
        return sizes;
    }
}
