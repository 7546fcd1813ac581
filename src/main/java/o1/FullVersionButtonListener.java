package o1;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.midarix.zonelauncher.activities.BuyActivity;

/**
 * GET FULL VERSION on a Sorry dialog: opens the purchase screen and closes the dialog.
 */
public class FullVersionButtonListener implements DialogInterface.OnClickListener {
    public final Context context;

    public FullVersionButtonListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(context, BuyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        dialog.dismiss();
    }
}
