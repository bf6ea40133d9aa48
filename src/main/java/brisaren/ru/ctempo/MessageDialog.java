/*
 * Shows a simple alert dialog and passes the user's choice to the hosting activity. The title,
 * message and button labels come from the fragment's arguments bundle. onAttach casts the activity
 * to MessageDialogListener and onDetach clears it, so the button and cancel callbacks reach the
 * listener only while the fragment is attached. The positive button is always present; a negative
 * button appears only when a "canceltitle" argument is given.
 */
package brisaren.ru.ctempo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import brisaren.ru.ctempoapp.R;

public class MessageDialog extends DialogFragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is null outside that window.
     */
    MessageDialogListener listener;

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here, with a message that names
            // the required interface.
            listener = (MessageDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + MessageDialogListener.class.getName());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before the dialog is shown, as EngineStarter does; any key missing
        // from the bundle reads as null.
        Bundle args = getArguments();
        String title = args.getString("dialogtitle");
        String message = args.getString("dialogmessage");
        String ok = args.getString("oktitle");
        String cancelTitle = args.getString("canceltitle");

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(ok,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    android.content.DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                listener.onPositive(MessageDialog.this);
                            }
                        });
        // EngineStarter passes no canceltitle, so its dialogs have only the OK button.
        if (cancelTitle != null) {
            b.setNegativeButton(cancelTitle,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            listener.onNegative(MessageDialog.this);
                        }
                    });
        }
        return b.create();
    }

    /**
     * Called when the dialog is cancelled, for example by the back button, and reported separately
     * from the negative button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        listener.onCancelled(MessageDialog.this);
    }

    public interface MessageDialogListener {
        void onPositive(DialogFragment dialog);
        void onNegative(DialogFragment dialog);
        void onCancelled(DialogFragment dialog);
    }
}
