package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves photos to the app's folder in the shared Pictures folder and hands files to the media
 * scanner.
 */
public class GallerySaver {

    static final String FOLDER_NAME = "AnalogFilterCamera";

    public static String getRootDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                FOLDER_NAME).getAbsolutePath();
    }

    /**
     * Writes a new JPEG named by the time; returns null when there is no bitmap or it can't be
     * written.
     */
    public static File saveToFile(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        File dir = new File(getRootDir());
        dir.mkdirs();
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(dir, name + ".jpg");
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "_" + i + ".jpg");
        }
        if (writeImage(bitmap, file, Bitmap.CompressFormat.JPEG)) {
            return file;
        }
        file.delete();
        return null;
    }

    /**
     * Writes bitmap to file in that format at quality 95; false when there is no bitmap or it
     * can't be written.
     */
    static boolean writeImage(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap != null && bitmap.compress(format, 95, out);
        } catch (IOException e) {
            Log.e("GallerySaver", "cannot write " + file, e);
            return false;
        }
    }

    /**
     * The scanner adds a new file to the gallery and drops a deleted one from it.
     */
    public static void scanFile(String path, Context context) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
