package o1;

import android.content.Context;
import android.content.DialogInterface;

/**
 * OK on a Sorry dialog: closes it.
 */
public class OkButtonListener implements DialogInterface.OnClickListener {
    public final Context context;

    public OkButtonListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
