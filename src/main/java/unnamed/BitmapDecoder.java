package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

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
        int cropWidth = source.getWidth();
        int cropHeight = source.getHeight();
        if ((long) cropWidth * height > (long) cropHeight * width) {
            cropWidth = Math.max(1, cropHeight * width / height);
        } else {
            cropHeight = Math.max(1, cropWidth * height / width);
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - cropWidth) / 2,
                (source.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
        return Bitmap.createScaledBitmap(cropped, width, height, true);
    }
}
