package unnamed;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Holds the photos handed from one screen to the next; the filter screen lays them into its
 * template.
 */
public class ImageManager {

    private static ImageManager instance;

    private final ArrayList<Bitmap> bitmaps = new ArrayList<>();

    public static synchronized ImageManager getInstance() {
        if (instance == null) {
            instance = new ImageManager();
        }
        return instance;
    }

    /** The held list itself: callers add to it and clear it. */
    public ArrayList<Bitmap> getBitmaps() {
        return bitmaps;
    }
}
