/*
 * Static helpers that build and show dialogs through CatDialogBuilder with a fixed look: black
 * title text and a green divider. Every entry point writes the same static builder field, so each
 * call replaces the builder from the one before. The show methods display the dialog at once,
 * while getBuilder hands the configured builder back for the caller to add buttons and show. The
 * useDialogIcon flag picks between two icon drawables.
 */
package co.rennozo.customviews;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;

import co.rennozo.R;

public final class CatDialog {

    private static CatDialogBuilder dialog;

    private CatDialog() {
    }

    /**
     * Adds OK and Cancel buttons. Cancel has no listener, so it only closes the dialog. No icon is
     * set here.
     */
    public static void showCustomView(Context ctx, String title, View customView, DialogInterface.OnClickListener okListener) {
        dialog = new CatDialogBuilder(ctx);
        dialog.setTitle(title);
        dialog.setTitleColor(R.color.black);
        dialog.setDividerColor(R.color.green);
        dialog.setCustomView(customView);
        dialog.setPositiveButton(R.string.ok, okListener);
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    /**
     * Configures the builder but does not show it. Each public showSingleAction calls this and
     * then show on the shared field.
     */
    private static void setSingleAction(Context ctx, String title, String message, DialogInterface.OnClickListener okListener, boolean useDialogIcon) {
        dialog = new CatDialogBuilder(ctx);
        if(useDialogIcon) {
            dialog.setIcon(R.drawable.dialog_icon);
        }else{
            dialog.setIcon(R.drawable.cf_launcher);
        }
        dialog.setTitle(title);
        dialog.setTitleColor(R.color.black);
        dialog.setDividerColor(R.color.green);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.ok, okListener);
    }

    public static void showSingleAction(Context ctx, String title, String message, boolean useDialogIcon, DialogInterface.OnDismissListener okListener) {
        setSingleAction(ctx, title, message, null, useDialogIcon);
        // AlertDialog.Builder.setOnDismissListener exists only from API 17. On older devices the
        // listener is not attached, and nothing runs when the dialog closes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dialog.setOnDismissListener(okListener);
        }
        dialog.show();
    }

    public static void showSingleAction(Context ctx, String title, String message, DialogInterface.OnClickListener okListener, boolean useDialogIcon) {
        setSingleAction(ctx, title, message, okListener, useDialogIcon);
        dialog.show();
    }

    public static void showSingleAction(Context ctx, String title, String message, boolean useDialogIcon) {
        setSingleAction(ctx, title, message, null, useDialogIcon);
        dialog.show();
    }

    public static CatDialogBuilder getBuilder(Context ctx, String title, String message, boolean useDialogIcon) {
        dialog = new CatDialogBuilder(ctx);
        // The icon is set only together with a title. With a null title, as in getBuilder(ctx,
        // true), neither title nor icon is set, and CatDialogBuilder.show then hides the empty
        // header.
        if (title != null) {
            int ico = useDialogIcon ? R.drawable.dialog_icon : R.drawable.cf_launcher;
            dialog.setTitle(title);
            dialog.setIcon(ico);
        }
        dialog.setTitleColor(R.color.black);
        if (message != null) {
            dialog.setMessage(message);
        }
        dialog.setDividerColor(R.color.green);
        return dialog;
    }

    public static CatDialogBuilder getBuilder(Context ctx, String title, boolean useDialogIcon) {
        return getBuilder(ctx, title, null, useDialogIcon);
    }

    public static CatDialogBuilder getBuilder(Context ctx, boolean useDialogIcon) {
        return getBuilder(ctx, null, null, useDialogIcon);
    }
}
