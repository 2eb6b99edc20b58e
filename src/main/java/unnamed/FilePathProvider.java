package unnamed;

import android.content.Context;

import java.io.File;

public class FilePathProvider {

    /**
     * The absolute path of name in the app's private files folder.
     */
    public static String getFilePath(Context context, String name) {
        return new File(context.getFilesDir(), name).getAbsolutePath();
    }
}
