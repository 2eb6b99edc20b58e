package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Hands the camera's photo to the editor: the photo is written to a file and held in memory until
 * the editor has opened it.
 */
public class ImageSaver {

    private static final ImageSaver instance = new ImageSaver();

    private Bitmap bitmap;
    private String path;

    public static ImageSaver getInstance() {
        return instance;
    }

    /**
     * Writes the bitmap to path as PNG when png is set, else as JPEG, and holds it.
     */
    public synchronized void saveBitmap(Bitmap bitmap, String path, boolean png) {
        this.bitmap = bitmap;
        this.path = path;
        GallerySaver.writeImage(bitmap, new File(path), png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
    }

    /**
     * The held photo; once it was let go, the one read back from its file, or null.
     */
    public synchronized Bitmap getBitmap() {
        if (bitmap == null && path != null) {
            bitmap = BitmapFactory.decodeFile(path);
        }
        return bitmap;
    }

    /**
     * Forgets the photo and its file, before a new capture.
     */
    public synchronized void reset() {
        bitmap = null;
        path = null;
    }

    /**
     * Lets go of the photo in memory; its file stays readable.
     */
    public synchronized void clear() {
        bitmap = null;
    }
}
