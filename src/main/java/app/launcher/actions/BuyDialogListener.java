/*
 * A dialog button handler that starts BuyActivity from the context it was given, then dismisses
 * the dialog.
 */
package app.launcher.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.midarix.zonelauncher.activities.BuyActivity;

/**
 * The GET FULL VERSION button of the "Sorry" dialog: it opens the purchase screen and closes the
 * dialog.
 */
public class BuyDialogListener implements DialogInterface.OnClickListener {

    public final Context context;

    public BuyDialogListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(context, BuyActivity.class);
        // NEW_TASK lets the start work even when the context is not an activity, such as a
        // service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        dialog.dismiss();
    }
}
