/*
 * A minimal dialog button handler: whichever button it is attached to, and whatever which is, a
 * click dismisses the dialog and does nothing else.
 */
package app.launcher.actions;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The OK button of the "Sorry" dialog, and the Cancel button of the restore confirmation: it
 * closes the dialog.
 */
public class DismissDialogListener implements DialogInterface.OnClickListener {

    public final Context context;

    public DismissDialogListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
