/*
 * Long-pressing a trigger row opens a dialog with a single "Delete" entry. Choosing it removes the
 * trigger's row from triggers_table and recreates the selection activity. If the service is
 * running, it also calls onDestroy and then onCreate on it. Deletion is refused while the
 * adapter's list holds only one trigger.
 */
package app.launcher.actions;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.midarix.zonelauncher.mainService;

public class TriggerLongClickListener implements View.OnLongClickListener {

    public final TriggerAdapter adapter;
    public final AppEntry2 trigger;

    public TriggerLongClickListener(TriggerAdapter adapter, AppEntry2 trigger) {
        this.adapter = adapter;
        this.trigger = trigger;
    }

    @Override
    public boolean onLongClick(View view) {
        // show an alert dialog to allow deletion of triggers
        AlertDialog.Builder alert = new AlertDialog.Builder(adapter.selection);
        final ArrayAdapter<String> listAdapter = new ArrayAdapter<>(adapter.selection, android.R.layout.simple_list_item_1);
        listAdapter.add("Delete");
        DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The count comes from the adapter's in-memory list, not the table: with one
                // trigger listed, only the toast is shown.
                int itemNum = adapter.triggers.size();
                if (itemNum > 1) {
                    // Deletes the row whose trigger_id equals the trigger's id.
                    adapter.database.getReadableDatabase().delete("triggers_table", "trigger_id= ?", new String[]{trigger.id});
                    // recreate rebuilds the activity, so the list and its adapter are created
                    // again.
                    adapter.selection.recreate();
                    if (mainService.instance != null) {
                        mainService.instance.onDestroy();
                        mainService.instance.onCreate();
                    }
                } else {
                    Toast.makeText(adapter.selection, "Can't delete default trigger", Toast.LENGTH_SHORT).show();
                }
            }
        };
        alert.setAdapter(listAdapter, alertListener);
        alert.show();
        // Returning true consumes the long press, so the row's click listener does not also fire.
        return true;
    }
}
