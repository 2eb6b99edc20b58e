package unnamed;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

public class CameraOrientationHelper {

    /**
     * The clockwise turn that shows the preview upright on the screen as it is rotated now; the
     * front camera's preview is mirrored, so its mounting is undone the other way.
     */
    public static int getDisplayOrientation(Activity activity, boolean front) {
        int degrees;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        Camera.CameraInfo info = CameraController.getCameraInfo(front);
        if (front) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
