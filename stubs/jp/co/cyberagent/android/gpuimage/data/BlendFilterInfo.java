// Stand-in for the image engine's blend-parameters data class (outside code, not available).
// Plain holder read by unnamed.FilterRenderer.renderBlend.
package jp.co.cyberagent.android.gpuimage.data;

import android.graphics.Bitmap;

public class BlendFilterInfo {

    public enum EnumBlendType {
        BLEND_TYPE_SCREEN
    }

    /** Blend mode. */
    public EnumBlendType a;
    /** Blend (texture) image. */
    public Bitmap b;
    /** Blend strength, 0..1; full unless set. */
    public float c = 1f;
    /** LUT image (512x512, 8x8 tiles of 64x64), or null. */
    public Bitmap d;
    /** LUT strength, 0..1; full unless set. */
    public float e = 1f;
}
