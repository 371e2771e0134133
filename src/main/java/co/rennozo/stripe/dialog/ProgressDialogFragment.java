/*
 * Shows a ProgressDialog whose message comes from a string resource id. The factory stores the id
 * under "msgId" in the arguments, and onCreateDialog resolves it through the activity's resources
 * each time the dialog is built, so an attached activity is needed then.
 */
package co.rennozo.stripe.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
    public static ProgressDialogFragment newInstance(final int message) {
        final ProgressDialogFragment frag = new ProgressDialogFragment();

        final Bundle args = new Bundle();
        args.putInt("msgId", message);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int msgId = getArguments().getInt("msgId");

        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getActivity().getResources().getString(msgId));

        return dialog;
    }
}
