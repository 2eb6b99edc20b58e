package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class VideoDirectoryProvider {

    /**
     * The app's folder in the shared Movies folder, created when missing.
     */
    public static File getVideoDirectory(Context context) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                GallerySaver.FOLDER_NAME);
        dir.mkdirs();
        return dir;
    }
}
