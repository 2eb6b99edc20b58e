package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

public class BitmapDecoder {

    /**
     * Decodes data, sampled down by the largest power of two that keeps both sides (read from
     * boundsData) at least maxWidth and maxHeight: 4000 x 3000 against 1024 x 1024 is read at a
     * quarter of each side, 1000 x 750 at full size.
     */
    public static Bitmap decodeSampled(byte[] data, byte[] boundsData, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(boundsData, 0, boundsData.length, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * The centre of source with the aspect of width x height, scaled to that size.
     */
    public static Bitmap scale(Bitmap source, int width, int height) {
        Rect crop = centreCrop(source, width, height);
        Bitmap cropped = Bitmap.createBitmap(source, crop.left, crop.top, crop.width(), crop.height());
        return Bitmap.createScaledBitmap(cropped, width, height, true);
    }

    /**
     * The largest part of source, from its middle, with the aspect width : height (at least one
     * pixel each way).
     */
    public static Rect centreCrop(Bitmap source, int width, int height) {
        int w = source.getWidth();
        int h = source.getHeight();
        if ((long) w * height > (long) h * width) {
            int cw = (int) Math.max(1, (long) h * width / height);
            return new Rect((w - cw) / 2, 0, (w - cw) / 2 + cw, h);
        }
        int ch = (int) Math.max(1, (long) w * height / width);
        return new Rect(0, (h - ch) / 2, w, (h - ch) / 2 + ch);
    }
}
