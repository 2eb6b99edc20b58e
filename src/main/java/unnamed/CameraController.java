package unnamed;

import android.app.Activity;
import android.hardware.Camera;

/**
 * Opens and releases the device camera (android.hardware.Camera) for the camera screen, and reads
 * the facing and mounting of the cameras the device lists.
 */
public class CameraController {

    /**
     * Camera events an activity hears when it implements this interface.
     */
    public interface CameraEventListener {
        /** Opening or driving the camera failed; message tells what was being done. */
        void onCameraError(String message, Exception e);

        /** The camera with this id was opened. */
        void onCameraOpened(int cameraId);
    }

    /**
     * The facing and mounting of the listed camera with that facing. A device that lists no
     * camera of that facing gets the usual mounting: 90 degrees for the back camera, 270 for the
     * front one.
     */
    public static Camera.CameraInfo getCameraInfo(boolean front) {
        int id = findCameraId(front);
        Camera.CameraInfo info = new Camera.CameraInfo();
        if (id >= 0) {
            Camera.getCameraInfo(id, info);
        } else {
            info.facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = front ? 270 : 90;
        }
        return info;
    }

    /** The id of the first listed camera with that facing, or -1. */
    public static int findCameraId(boolean front) {
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The one camera an activity has open at a time.
     */
    public static class CameraSetup {

        private final Activity activity;
        private Camera camera;

        public CameraSetup(Activity activity) {
            this.activity = activity;
        }

        /**
         * Releases the open camera, then opens the one with that facing. A device that lists no
         * cameras at all still gets its default camera (Camera.open()) for either facing; one that
         * lists cameras but none with that facing gets null. Failures are told to the activity
         * and give null.
         */
        public Camera open(boolean front) {
            release();
            try {
                int id = findCameraId(front);
                if (id < 0 && Camera.getNumberOfCameras() > 0) {
                    throw new RuntimeException("no " + (front ? "front" : "back") + " camera");
                }
                camera = id >= 0 ? Camera.open(id) : Camera.open();
                if (camera == null) {
                    throw new RuntimeException("no camera");
                }
                if (activity instanceof CameraEventListener) {
                    ((CameraEventListener) activity).onCameraOpened(id);
                }
            } catch (Exception e) {
                camera = null;
                if (activity instanceof CameraEventListener) {
                    ((CameraEventListener) activity).onCameraError("open camera", e);
                }
            }
            return camera;
        }

        public void release() {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }

        /** Sets a flash mode the open camera lists; other modes are left alone. */
        public void setFlashMode(String mode) {
            if (camera == null || mode == null) {
                return;
            }
            Camera.Parameters params = camera.getParameters();
            if (params.getSupportedFlashModes() != null && params.getSupportedFlashModes().contains(mode)) {
                params.setFlashMode(mode);
                camera.setParameters(params);
            }
        }

        public void setDisplayOrientation(int degrees) {
            if (camera != null) {
                camera.setDisplayOrientation(degrees);
            }
        }
    }
}
