/*
 * Shows each installed app as a checkable row for the folder editor. The checked state lives only
 * in owner's activityNames, so every bind reads from that collection and every tap changes it in
 * place. The tap then rebinds the row.
 */
package adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.activities.FolderEditorActivity;

import java.util.ArrayList;

import app.launcher.actions.AppEntry;

/**
 * The folder editor's checklist of installed apps: an app is checked while its activity is in
 * owner.activityNames, and a tap adds or removes it there.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppHolder> {
    /**
     * Used only to reach the PackageManager for activity icons.
     */
    public Context context;
    /**
     * Its activityNames collection is the one source of the checked state; the adapter changes it
     * directly and keeps no copy.
     */
    public FolderEditorActivity owner;
    /**
     * Rows in display order; a row's position is its index here.
     */
    public ArrayList<AppEntry> apps;

    public AppListAdapter(Context context, FolderEditorActivity owner, ArrayList<AppEntry> apps) {
        this.context = context;
        this.owner = owner;
        this.apps = apps;
    }

    public static class AppHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView label;
        public CheckBox checkBox;

        public AppHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.appIcon);
            label = itemView.findViewById(R.id.appName);
            checkBox = itemView.findViewById(R.id.checkBox);
        }
    }

    @NonNull
    @Override
    public AppHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        AppHolder holder = new AppHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.app_list_row, parent, false));
        // The bottom-panel list inflates the same row layout and leaves the box as laid out, so
        // here it is made visible for every row created.
        holder.checkBox.setVisibility(View.VISIBLE);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final AppHolder holder, int position) {
        final AppEntry app = apps.get(position);
        holder.label.setText(app.label);
        try {
            // The icon is looked up from the package and activity on each bind. A missing
            // component clears the image, so a recycled row never keeps another app's icon.
            holder.icon.setImageDrawable(context.getPackageManager()
                    .getActivityIcon(new ComponentName(app.name, app.activity)));
        } catch (PackageManager.NameNotFoundException e) {
            holder.icon.setImageDrawable(null);
        }
        // Derived on every bind, so a recycled holder never carries over another app's checked
        // state.
        holder.checkBox.setChecked(owner.activityNames.contains(app.activity));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove returns false when the activity was absent, so one call both tests and
                // unchecks; only then is it added. A first tap on an unchecked app adds it, and a
                // second tap removes it.
                if (!owner.activityNames.remove(app.activity))
                    owner.activityNames.add(app.activity);
                // Uses the holder's position at tap time rather than the bound one; the rebind
                // then sets the box again from activityNames.
                notifyItemChanged(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }
}
