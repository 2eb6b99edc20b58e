package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import com.filter.bpmg.R;

/**
 * Tells the user that the camera could not be used.
 */
public class ErrorDialogHelper {

    public static void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.camera_error)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
