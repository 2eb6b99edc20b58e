package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.miridor.analogretro.application.InstaCameraApplication;

import java.io.IOException;
import java.io.InputStream;

public class ImageSizeHelper {

    private static final int MAX_SIDE = 2048;

    /**
     * The longest side to decode each of imageCount photos at: 2048 px at most, less when an
     * eighth of the heap can't hold that many ARGB bitmaps.
     */
    public static int getMaxImageSize(int imageCount) {
        long bytesPerImage = Runtime.getRuntime().maxMemory() / 8 / Math.max(1, imageCount);
        return (int) Math.min(MAX_SIDE, Math.sqrt(bytesPerImage / 4));
    }

    /**
     * The photo with stamp drawn in its bottom-left corner, 20 dp in from both edges, at the size
     * the stamp has on screen against a photo as wide as the screen. A mutable photo is drawn on
     * and returned, another one is copied first. Without a stamp the photo is returned as it is.
     */
    public static Bitmap addWatermark(Context context, Bitmap photo, Bitmap stamp) {
        if (photo == null || stamp == null) {
            return photo;
        }
        Bitmap result = photo.isMutable() ? photo : photo.copy(Bitmap.Config.ARGB_8888, true);
        float scale = (float) photo.getWidth() / context.getResources().getDisplayMetrics().widthPixels;
        float margin = DensityUtils.dpToPx(context, 20f) * scale;
        float bottom = photo.getHeight() - margin;
        RectF dst = new RectF(margin, bottom - stamp.getHeight() * scale, margin + stamp.getWidth() * scale, bottom);
        new Canvas(result).drawBitmap(stamp, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * What the view shows, or null while it has no size.
     */
    public static Bitmap viewToBitmap(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The image at path in the app's assets, or null when there is none or it can't be read.
     */
    public static Bitmap decodeAssetBitmap(String path) {
        if (path == null) {
            return null;
        }
        try (InputStream in = InstaCameraApplication.appContext.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
