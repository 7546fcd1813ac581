/*
 * Binds each TriggerOption to a row that shows a colour swatch and a name. It reads the list it
 * was given on every bind, so reordering that list and notifying the adapter is enough to move the
 * rows on screen.
 */
package app.launcher.actions;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.RearrangeZones;

import java.util.ArrayList;

/**
 * One row per zone (its colour and name) on the rearrange screen; the screen's ItemTouchHelper
 * moves the rows.
 */
public class ZoneListAdapter extends RecyclerView.Adapter<ZoneListAdapter.ZoneHolder> {
    public RearrangeZones activity;
    /**
     * Kept by reference, not copied, so the activity and the adapter work on the same list.
     */
    public ArrayList<TriggerOption> zones;

    public ZoneListAdapter(RearrangeZones activity, ArrayList<TriggerOption> zones) {
        this.activity = activity;
        this.zones = zones;
    }

    public static class ZoneHolder extends RecyclerView.ViewHolder {
        public View color;
        public TextView name;

        public ZoneHolder(View itemView) {
            super(itemView);
            color = itemView.findViewById(R.id.zoneColor);
            name = itemView.findViewById(R.id.zoneName);
        }
    }

    @NonNull
    @Override
    public ZoneHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout parameters resolve.
        return new ZoneHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.zone_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ZoneHolder holder, int position) {
        TriggerOption zone = zones.get(position);
        holder.name.setText(zone.name);
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException on anything it cannot parse, so a bad colour string fails the
        // bind.
        holder.color.setBackgroundColor(Color.parseColor(zone.color));
    }

    @Override
    public int getItemCount() {
        return zones.size();
    }
}
