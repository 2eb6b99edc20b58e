package unnamed;

import android.graphics.Bitmap;

/**
 * A filter or texture made ready to render: its LUT and/or blend image. The original entries have
 * neither; they are marked isOriginal and skipProcessing and are shown unrendered.
 */
public class FilterEffect {

    public boolean skipProcessing;
    public boolean isOriginal;
    public Bitmap lutBitmap;
    public Bitmap blendBitmap;
}
