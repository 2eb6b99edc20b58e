package unnamed;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * One photo slot of a template: a polygon whose points are fractions of the frame (0..1 across,
 * 0..1 down). shiftPoints holds, for each point, the direction (-1, 0 or 1 on each axis) that
 * point moves inwards when the layout puts spacing between regions.
 */
public class TemplateRegion {

    public List<PointF> points = new ArrayList<>();
    public List<PointF> shiftPoints = new ArrayList<>();

    public TemplateRegion(float[] points, float[] shifts) {
        for (int i = 0; i + 1 < points.length; i += 2) {
            this.points.add(new PointF(points[i], points[i + 1]));
            shiftPoints.add(new PointF(shifts[i], shifts[i + 1]));
        }
    }
}
