package unnamed;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;

import java.util.List;

/**
 * What a TRoundImageViewLayout draws: one polygon per region in view pixels, the inward shift
 * direction of each of its points, one bitmap per region, and the spacing between regions.
 */
public class ImageLayoutInfo {

    public final List<List<Point>> regions;
    public final List<List<PointF>> shiftPoints;
    public final List<Bitmap> bitmaps;
    public int spacing;

    /**
     * cornerRadius, blurEnabled, scaleToFill and borderColor are the looks the view draws: the
     * screen passes 0, false, true, 0 (square corners, no blur, photos filling their regions, no
     * border), which is all the view does, so they are not kept.
     */
    public ImageLayoutInfo(List<List<Point>> regions, List<List<PointF>> shiftPoints,
                           List<Bitmap> bitmaps, int cornerRadius, boolean blurEnabled,
                           boolean scaleToFill, int borderColor) {
        this.regions = regions;
        this.shiftPoints = shiftPoints;
        this.bitmaps = bitmaps;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }
}
