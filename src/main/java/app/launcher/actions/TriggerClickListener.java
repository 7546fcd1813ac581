package app.launcher.actions;

import android.content.Intent;
import android.view.View;

import com.midarix.zonelauncher.App;
import com.midarix.zonelauncher.TriggerEditor;
import com.midarix.zonelauncher.TriggerSelection;
import com.midarix.zonelauncher.activities.TriggerEditorActivity;

public class TriggerClickListener implements View.OnClickListener {

    public final TriggerAdapter adapter;
    public final AppEntry2 trigger;

    public TriggerClickListener(TriggerAdapter adapter, AppEntry2 trigger) {
        this.adapter = adapter;
        this.trigger = trigger;
    }

    @Override
    public void onClick(View view) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context rather than from an activity.
        // Each list opens the editor of its own generation.
        Intent intent = new Intent(App.appContext, adapter.selection instanceof TriggerSelection ? TriggerEditor.class : TriggerEditorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The editor receives the trigger's id under the "triggerNumber" extra.
        intent.putExtra("triggerNumber", trigger.id);
        App.appContext.startActivity(intent);
    }
}
