// Stand-in for the camera engine's live-preview filter factory (outside code, not available).
// Only the filter-type enum the project uses: one constant per LUT filter of unnamed.FilterFactory.
package jp.co.cyberagent.android.gpuimage.grafika.filter.export;

public class GPUImageBeautyFilterFactory {

    public enum BEAUTYCAM_FILTER_TYPE {
        GREY,
        SEPIA,
        WARM,
        COOL,
        FADE
    }
}
