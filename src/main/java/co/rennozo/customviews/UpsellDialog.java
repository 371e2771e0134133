/*
 * Shows a purchase prompt that links to the store screen. Each method first sends the given
 * analytics event and logs the package name under its own label. It then builds a dialog through
 * CatDialog.getBuilder with a title, a message and the dialog icon, adds a store button and a
 * cancel button, and shows it. The two methods differ only in their strings, log label and
 * click-source extra.
 */
package co.rennozo.customviews;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import co.rennozo.R;
import co.rennozo.activities.CatStoreActivity;
import co.rennozo.utils.Analytics;
import co.rennozo.utils.CFLogger;
import co.rennozo.utils.Constants;

public final class UpsellDialog {

    private static CatDialogBuilder dialog;

    private UpsellDialog() {
    }

    public static void show(final Context context, Analytics.Event event) {
        Analytics.event(event);

        // A null package name is replaced by an empty string, so the log call never receives null.
        final String sourceFlavour = context.getPackageName() == null ? "" : context.getPackageName();
        CFLogger.event("Show Upsell", sourceFlavour);

        // The cast is needed because the inherited button setters return the base
        // AlertDialog.Builder type. The object is the same builder getBuilder made, and it is also
        // still held in CatDialog's static field.
        dialog = (CatDialogBuilder) CatDialog.getBuilder(context, context.getString(R.string.upsell_title), context.getString(R.string.upsell_message), true)
                .setPositiveButton(context.getResources().getString(R.string.get_more), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Tags the store intent with this dialog's label under the click-source
                        // key.
                        Intent i = new Intent(context, CatStoreActivity.class);
                        i.putExtra(Constants.IntentKey.purchaseClickSource, "Upsell Dialog");
                        context.startActivity(i);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //cancelled
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    public static void showFactType(final Context context, Analytics.Event event) {
        Analytics.event(event);

        final String sourceFlavour = context.getPackageName() == null ? "" : context.getPackageName();
        CFLogger.event("Show Type Upsell", sourceFlavour);

        dialog = (CatDialogBuilder) CatDialog.getBuilder(context, context.getString(R.string.type_upsell_title), context.getString(R.string.type_upsell_message), true)
                .setPositiveButton(context.getResources().getString(R.string.get_more), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Follows the same path as the plain upsell, with its own click-source
                        // label.
                        Intent i = new Intent(context, CatStoreActivity.class);
                        i.putExtra(Constants.IntentKey.purchaseClickSource, "Type Upsell Dialog");
                        context.startActivity(i);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //cancelled
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }
}
