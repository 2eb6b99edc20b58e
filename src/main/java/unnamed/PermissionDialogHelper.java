package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.filter.bpmg.R;

/**
 * Tells the user that the microphone can't be used, so nothing is recorded.
 */
public class PermissionDialogHelper {

    public static void show(Activity activity, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.microphone_unavailable)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }
}
