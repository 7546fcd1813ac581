package app.launcher.actions;

import android.content.Intent;
import android.view.View;

import com.midarix.zonelauncher.App;
import com.midarix.zonelauncher.TriggerEditor;

public class TriggerClickListener implements View.OnClickListener {

    public final AppEntry2 trigger;

    public TriggerClickListener(TriggerAdapter adapter, AppEntry2 trigger) {
        this.trigger = trigger;
    }

    @Override
    public void onClick(View view) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context rather than from an activity.
        Intent intent = new Intent(App.appContext, TriggerEditor.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The editor receives the trigger's uid under the "triggerNumber" extra.
        intent.putExtra("triggerNumber", trigger.uid);
        App.appContext.startActivity(intent);
    }
}
