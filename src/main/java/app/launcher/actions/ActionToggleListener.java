/*
 * Saves a trigger's on/off switch when it is clicked. It then restarts the running main service so
 * that the service picks up the change. For a trigger that was just enabled, it flashes that
 * trigger half a second later.
 */
package app.launcher.actions;

import android.view.View;

import com.midarix.zonelauncher.mainService;

public class ActionToggleListener implements View.OnClickListener {
    public final TriggerAdapter adapter;
    public final TriggerAdapter.TriggerViewHolder holder;
    public final AppEntry2 item;

    public ActionToggleListener(TriggerAdapter adapter, TriggerAdapter.TriggerViewHolder holder, AppEntry2 item) {
        this.adapter = adapter;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // The switch has already flipped when onClick runs, so its checked value is the new state.
        // The adapter's map, the database row and the in-memory item are all set to match it.
        if (holder.enableSwitch.isChecked()) {
            adapter.enabledMap.put(holder.getAdapterPosition(), true);
            adapter.database.setTriggerEnabled(item.id, 1);
            item.enabled = 1;
        } else {
            adapter.enabledMap.put(holder.getAdapterPosition(), false);
            adapter.database.setTriggerEnabled(item.id, 0);
            item.enabled = 0;
        }

        if (mainService.instance != null) {
            mainService.instance.onDestroy();
            mainService.instance.onCreate();
            if (holder.enableSwitch.isChecked()) {
                // The 500 ms delay runs after the service restart. The adapter position is read
                // again when the runnable fires.
                holder.enableSwitch.postDelayed(new Runnable() {
                    public void run() {
                        if (mainService.instance != null) {
                            mainService.instance.flashTrigger(holder.getAdapterPosition());
                        }
                    }
                }, 500);
            }
        }
    }
}
