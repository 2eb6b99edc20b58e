/*
 * Stand-in for the camera engine's beauty-filter preview view (outside code that no registry
 * serves): the view the camera screen's layout holds. It adds nothing to the CameraGLSurfaceView
 * stand-in, which says what is and isn't done.
 */
package jp.co.cyberagent.android.gpuimage.camera.export;

import android.content.Context;
import android.util.AttributeSet;

public class BeautyCameraGLSurfaceView extends CameraGLSurfaceView {

    public BeautyCameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
