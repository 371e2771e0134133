/*
 * Wraps a platform ProgressDialog whose message falls back to the loading string resource when
 * none is given. Only the three-argument showWithText sets whether the back key can cancel it.
 */
package co.rennozo.customviews;

import android.app.ProgressDialog;
import android.content.Context;

import co.rennozo.R;
import co.rennozo.utils.CFLogger;

/**
 * Keeps one static dialog. Each show closes the one before, so dismiss leaves none open.
 */
public final class CatLoader {

    private static ProgressDialog loadingDialog;

    private CatLoader() {
    }

    public static void show(Context context) {
        String message = context.getResources().getString(R.string.loading);
        dismiss();
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    public static void showWithText(Context context, String message, boolean cancellable) {
        if (message == null) {
            message = context.getResources().getString(R.string.loading);
        }
        dismiss();
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(cancellable);
        loadingDialog.show();
    }

    public static void showWithText(Context context, String message) {
        if (message == null) {
            message = context.getResources().getString(R.string.loading);
        }
        dismiss();
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    public static void dismiss() {
        try {
            // Skips dialogs that were never shown or are already closed. The catch covers the
            // IllegalArgumentException the window manager throws when the dialog's window is no
            // longer attached, for example after its activity has gone.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            CFLogger.w("Illegal state exception in cat loader dismiss");
        }
    }
}
