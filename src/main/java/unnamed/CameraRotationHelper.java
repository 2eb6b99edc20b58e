package unnamed;

public class CameraRotationHelper {

    /**
     * The clockwise turn that makes a JPEG from that camera upright on the portrait screen: the
     * camera's mounting. The front camera's JPEG is not mirrored; the caller mirrors it after the
     * turn.
     */
    public static int getRotation(boolean front) {
        return CameraController.getCameraInfo(front).orientation;
    }
}
