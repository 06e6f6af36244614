/*
 * Names camera roles with an int code: the four plain roles share 0, BACK_RTB has 1 and BACK_SAT
 * 2.
 */
package eco.shift.camera.device;

public enum CameraType {

    /**
     * 后置主摄
     */
    BACK_MAIN(0),
    /**
     * 前置主摄
     */
    FRONT_MAIN(0),
    /**
     * 后置广角摄
     */
    BACK_WIDE(0),
    /**
     * 后置TOF摄像头
     */
    BACK_TOF(0),
   BACK_RTB(1),
   BACK_SAT(2);

    private CameraType(int type) {
        this.type = type;
    }

    int type;
}
