package o1;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The Cancel button of a confirmation dialog: closes the dialog and does nothing else.
 */
public class CancelClickListener implements DialogInterface.OnClickListener {

    public Activity activity;

    public CancelClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
