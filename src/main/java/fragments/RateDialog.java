/*
 * Builds a three-button alert. The Rate and Never buttons write show_rate = false to the
 * "settings" preferences. Later writes nothing, so the prompt can come back.
 */
package fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for a rating (the editor shows it every fifth run while "show_rate" is set). Rate opens
 * the app's store page, Later only closes, and Never clears "show_rate".
 */
public class RateDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireContext throws when the fragment is not attached. The captured final context is
        // what the anonymous button listeners use afterwards.
        final Context context = requireContext();
        return new AlertDialog.Builder(context)
                .setTitle("Enjoying Zone Launcher?")
                .setMessage("Please take a moment to rate it.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String id = context.getPackageName();
                        try {
                            // The market: scheme is tried first. If no app on the device handles
                            // it, ActivityNotFoundException falls through to the web URL for the
                            // same package.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
                        }
                        // Opening the rating page also counts as done, so the prompt is not shown
                        // again.
                        neverAgain(context);
                    }
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("Never", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        neverAgain(context);
                    }
                })
                .create();
    }

    /**
     * Writes to the "settings" file with apply, which saves asynchronously and returns at once.
     */
    public static void neverAgain(Context context) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("show_rate", false).apply();
    }
}
