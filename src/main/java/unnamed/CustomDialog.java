/*
 * Builds and tracks one full-screen dialog at a time. A Builder collects a layout id, button view
 * ids with click listeners, a cancelable flag and an inflation callback. build() first closes
 * whatever dialog is held in the static current slot. It then inflates the layout, wires each
 * button, sizes the window to fill the screen and records the new dialog as current.
 * dismissCurrent() closes that tracked dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.filter.bpmg.R;

import java.util.Timer;
import java.util.Vector;

public class CustomDialog extends Dialog {

    /**
     * Reset to false by every build().
     */
    public static boolean busy = false;
    /**
     * Most recent dialog returned by build(); dismiss() does not clear it, so it may refer to a
     * closed dialog.
     */
    public static CustomDialog current;
    public int style;
    public Timer autoDismissTimer;

    public CustomDialog(Context context, int dialogId) {
        super(context, dialogId);

    }

    @Override
    public void dismiss() {
        // Cancels and clears this dialog's auto-dismiss timer before closing; any exception is
        // logged to Crashlytics instead of being thrown.
        try {
            if (autoDismissTimer != null)
                autoDismissTimer.cancel();
            autoDismissTimer = null;
            super.dismiss();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Does nothing when no dialog has been built or the tracked one is not showing; failures are
     * logged, not thrown.
     */
    public static void dismissCurrent() {
        try {
            if (current != null) {
                if (current.isShowing())
                    current.dismiss();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public interface OnViewInflatedListener {
        /**
         * @param v The root view of the view hierarchy
         */
        public void onInflated(View v);
    }

    /**
     * Pairs a view id inside the inflated layout with the listener to call when that view is
     * clicked.
     */
    public static class ButtonInfo {
        private int buttonId;
        private DialogInterface.OnClickListener listener;

        public ButtonInfo(int buttonId, DialogInterface.OnClickListener listener) {
            this.buttonId = buttonId;
            this.listener = listener;
        }
    }

	static public class Builder {
        DialogInterface.OnDismissListener dismissListener;
        OnViewInflatedListener viewListener;
        /**
         * Kept in insertion order; if an id is added twice, the later listener replaces the
         * earlier one because setOnClickListener keeps only one.
         */
        private Vector<ButtonInfo> buttons = new Vector<CustomDialog.ButtonInfo>();
        private Context context;
        /**
         * Defaults to false, so back press and outside touches do not close the dialog unless
         * enabled.
         */
        private boolean cancelable = false;
        private int layoutId;
        private int style;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setViewListener(OnViewInflatedListener listener) {
            this.viewListener = listener;
            return this;
        }

        public Builder addButton(int resourceId, DialogInterface.OnClickListener listener) {
            ButtonInfo button = new CustomDialog.ButtonInfo(resourceId, listener);
            buttons.add(button);
            return this;
        }

        public Builder setLayoutId(int layoutResId) {
            this.layoutId = layoutResId;
            return this;
        }

        /**
         * Requires a layout id and button ids that exist in it; a missing id makes findViewById
         * return null and the wiring step throw.
         */
        public CustomDialog build() {
            CustomDialog.dismissCurrent();
            CustomDialog.busy = false;

            final CustomDialog dialog = new CustomDialog(context, R.style.MyDialog);
            View view = View.inflate(context, layoutId, null);

            for (final ButtonInfo info : buttons) {
                View button = view.findViewById(info.buttonId);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.i("fdialog", "fdialog click button:%s" + v);
                        // The listener receives the new dialog and the button's view id as its
                        // which argument, not a standard dialog button constant.
                        info.listener.onClick(dialog, info.buttonId);
                    }
                });
            }

            if (dismissListener != null)
                dialog.setOnDismissListener(dismissListener);

            dialog.setCancelable(cancelable);

            if (viewListener != null) {
                // Runs before setContentView so callers can fill in views before the dialog shows
                // them.
                viewListener.onInflated(view);
            }

            dialog.setContentView(view);

            final Window window = dialog.getWindow();
            ((Activity) context).getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = window.getAttributes();

            // Matching the parent in both directions makes the window fill the screen, with
            // content centered.
            lp.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            lp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.CENTER;

            window.setAttributes(lp);

            current = dialog;
            current.style = style;
            return dialog;
        }

    }
}
