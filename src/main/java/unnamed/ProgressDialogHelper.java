/*
 * Builds, configures and shows a ProgressDialog in one call, and keeps it so that it can be
 * dismissed later.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A shown progress dialog; dismiss() may be called from any thread.
 */
public class ProgressDialogHelper {

    private final ProgressDialog dialog;

    private ProgressDialogHelper(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Every option is set before show(), so the dialog appears already configured; onCancel runs
     * only when cancelable or cancelOnTouchOutside lets it be cancelled.
     */
    public static ProgressDialogHelper show(Context context, CharSequence message, boolean indeterminate,
                                            boolean cancelable, DialogInterface.OnCancelListener onCancel,
                                            boolean cancelOnTouchOutside) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.setOnCancelListener(onCancel);
        dialog.show();
        return new ProgressDialogHelper(dialog);
    }

    /**
     * Dismisses the same dialog that show() created.
     */
    public void dismiss() {
        dialog.dismiss();
    }
}
