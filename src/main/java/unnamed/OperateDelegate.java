package unnamed;

import android.graphics.Bitmap;

/**
 * Receives the image an adjust view renders with its adjustments applied (see
 * AdjustGLSurfaceView.saveImage). It may be called on any thread.
 */
public interface OperateDelegate {

    void onImageReady(Bitmap bitmap);
}
