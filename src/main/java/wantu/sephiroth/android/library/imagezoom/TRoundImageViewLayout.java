/*
 * configByInfo turns each region's points and inward shift directions into a closed Path, then
 * stores a copy of the bitmaps and redraws. onDraw pairs path i with bitmap i and draws the bitmap
 * clipped to that path. Spacing is read only in configByInfo, so it has to be set on the info
 * before that call.
 */
package wantu.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import unnamed.BitmapDecoder;
import unnamed.ImageLayoutInfo;

/**
 * Draws each bitmap into its region's polygon: centre-cropped to the polygon's bounds and
 * clipped by the polygon, each region inset by half the spacing. Nothing is drawn outside the
 * regions.
 */
public class TRoundImageViewLayout extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final List<Path> paths = new ArrayList<>();
    private List<Bitmap> bitmaps = new ArrayList<>();

    public TRoundImageViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void configByInfo(ImageLayoutInfo info) {
        paths.clear();
        // For example, spacing 10 moves each point 5 px along its shift direction, so a region
        // from 0,0 to 1080,1080 with the full-frame shifts becomes 5,5 to 1075,1075.
        float inset = info.spacing / 2f;
        for (int i = 0; i < info.regions.size(); i++) {
            List<Point> points = info.regions.get(i);
            // info.shiftPoints needs an entry for each region, or get(i) throws.
            List<PointF> shifts = info.shiftPoints.get(i);
            Path path = new Path();
            for (int j = 0; j < points.size(); j++) {
                // A point without a shift direction is left where it is.
                PointF shift = j < shifts.size() ? shifts.get(j) : new PointF();
                float x = points.get(j).x + shift.x * inset;
                float y = points.get(j).y + shift.y * inset;
                if (j == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            path.close();
            paths.add(path);
        }
        updateBitmaps(info.bitmaps);
    }

    /** Keeps a copy of the list, so later changes to the caller's list show only on the next call. */
    public void updateBitmaps(List<Bitmap> bitmaps) {
        this.bitmaps = new ArrayList<>(bitmaps);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF bounds = new RectF();
        // When there are more paths than bitmaps, or more bitmaps than paths, the extras are
        // ignored.
        for (int i = 0; i < paths.size() && i < bitmaps.size(); i++) {
            Bitmap bmp = bitmaps.get(i);
            // A missing or recycled bitmap leaves its region empty instead of failing the draw.
            if (bmp == null || bmp.isRecycled()) {
                continue;
            }
            Path path = paths.get(i);
            path.computeBounds(bounds, true);
            // A polygon that has collapsed to a line or a point has nothing to fill.
            if (bounds.width() <= 0 || bounds.height() <= 0) {
                continue;
            }
            Rect src = BitmapDecoder.centreCrop(bmp, Math.round(bounds.width()), Math.round(bounds.height()));
            // save and restore keep one region's clip from cutting into the next one.
            canvas.save();
            canvas.clipPath(path);
            canvas.drawBitmap(bmp, src, bounds, paint);
            canvas.restore();
        }
    }
}
