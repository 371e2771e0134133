/*
 * Shows an alert with a title taken from a string resource id, a free-text message and a single OK
 * button that only dismisses it. The static factory packs both values into the fragment's argument
 * bundle. onCreateDialog reads them back under the same keys, so the dialog can be rebuilt from
 * those arguments alone.
 */
package co.rennozo.stripe.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import co.rennozo.R;

public class ErrorDialogFragment extends DialogFragment {
    public static ErrorDialogFragment newInstance(final int title, final String message) {
        final ErrorDialogFragment frag = new ErrorDialogFragment();

        final Bundle args = new Bundle();
        args.putInt("titleId", title);
        args.putString("message", message);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int title = getArguments().getInt("titleId");
        final String message = getArguments().getString("message");

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
    }
}
