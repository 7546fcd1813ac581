/*
 * A Runnable that starts the stored service intent through ContextCompat; the caller supplies both
 * the context and the intent.
 */
package s1;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Starts the given service again; posted by AppListener after it stopped the service.
 */
public class RestartServiceTask implements Runnable {
    public Context context;
    public Intent intent;

    public RestartServiceTask(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        // ContextCompat picks startForegroundService on API 26 and later and startService before
        // that.
        ContextCompat.startForegroundService(context, intent);
    }
}
