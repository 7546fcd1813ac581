/*
 * Lists apps with a box whose state always comes from the stored preference string. That string is
 * read again on every bind and every change rather than cached, and each change rebuilds the
 * comma-separated list and writes it back with apply.
 */
package app.launcher.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.midarix.zonelauncher.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The apps of the blacklist screen, each with a box that adds its package to, or removes it from,
 * the comma-separated "blacklist" of the "settings" preferences. MyAccessibilityService hides the
 * triggers while a listed app is in front.
 */
public class BlacklistAdapter extends RecyclerView.Adapter<BlacklistAdapter.ViewHolder> {
    public ArrayList<AppEntry> apps;
    public SharedPreferences settings;

    public BlacklistAdapter(Context context, ArrayList<AppEntry> apps) {
        this.apps = apps;
        // The "settings" preference file that the blacklist is read from and written to.
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_blacklist_app, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AppEntry app = apps.get(position);
        holder.label.setText(app.label);
        // Clearing the old listener before setChecked stops a recycled row from rewriting the
        // blacklist for its previous app while its box is being set for the new one.
        holder.blacklisted.setOnCheckedChangeListener(null);
        holder.blacklisted.setChecked(blacklist().contains(app.name));
        // Reads the stored list again instead of using a captured copy, so changes made from other
        // rows are kept. Remove followed by a conditional add keeps each package at most once:
        // checking a.b when x.y is stored writes "x.y,a.b".
        holder.blacklisted.setOnCheckedChangeListener((button, checked) -> {
            ArrayList<String> list = blacklist();
            list.remove(app.name);
            if (checked) {
                list.add(app.name);
            }
            settings.edit().putString("blacklist", TextUtils.join(",", list)).apply();
        });
        // A tap anywhere on the row toggles the box, which fires the listener above.
        holder.itemView.setOnClickListener(v -> holder.blacklisted.toggle());
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    private ArrayList<String> blacklist() {
        // An unset or empty preference splits into a single empty element, which remove("") then
        // drops, leaving an empty list.
        ArrayList<String> list = new ArrayList<>(Arrays.asList(settings.getString("blacklist", "").split(",")));
        list.remove("");
        return list;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView label;
        public CheckBox blacklisted;

        public ViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.app_label);
            blacklisted = itemView.findViewById(R.id.app_blacklisted);
        }
    }
}
