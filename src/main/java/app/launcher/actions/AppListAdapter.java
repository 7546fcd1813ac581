/*
 * Backs one tab of the bottom panel from one of three sources, chosen at construction: a given app
 * list, the shortcut-creating activities found through the package manager, or the available
 * actions plus a folder entry. Only one of apps, shortcuts and actions is set, and bind, pick and
 * count all test them in that same order. A pick hands the choice to the EditorActivity for its
 * selected block. Any other context makes a pick do nothing.
 */
package app.launcher.actions;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.activities.EditorActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of one tab of the editor's bottom panel: installed apps ("app"), the activities that
 * create shortcuts ("shortcut"), or the actions, with a folder ("action"). A pick fills
 * the editor's selected block; a shortcut is first created by its activity (request code 1).
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.RowHolder> {
    public Context context;
    public String category;
    public PackageManager packageManager;
    public ArrayList<AppEntry> apps;
    public List<ResolveInfo> shortcuts;
    /**
     * Action keys; "folder" is appended so it is listed and picked like any action.
     */
    public ArrayList<String> actions;

    public AppListAdapter(Context context, String category) {
        this.context = context;
        this.category = category;
        packageManager = context.getPackageManager();
        // matches needs the whole string to be "shortcut"; any other category, not just "action",
        // gets the actions list.
        if (category.matches("shortcut")) {
            // With flags 0, every activity that handles ACTION_CREATE_SHORTCUT is listed.
            shortcuts = packageManager.queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0);
        } else {
            actions = ShortcutActions.getAvailableActions();
            // Always the last action row.
            actions.add("folder");
        }
    }

    /**
     * Used for the app tab. Icons come only from each entry's iconDrawable, so the caller must
     * fill it, or the row icon is empty.
     */
    public AppListAdapter(Context context, ArrayList<AppEntry> apps, String category) {
        this.context = context;
        this.category = category;
        this.apps = apps;
        packageManager = context.getPackageManager();
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView label;

        public RowHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.appIcon);
            label = itemView.findViewById(R.id.appName);
        }
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.app_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        // Same branch order as pick and getItemCount: apps first, then shortcuts, then actions.
        if (apps != null) {
            AppEntry app = apps.get(position);
            holder.label.setText(app.label);
            holder.icon.setImageDrawable(app.iconDrawable);
        } else if (shortcuts != null) {
            ResolveInfo info = shortcuts.get(position);
            // Label and icon are loaded through the package manager on every bind, not cached.
            holder.label.setText(info.loadLabel(packageManager));
            holder.icon.setImageDrawable(info.loadIcon(packageManager));
        } else {
            String action = actions.get(position);
            holder.label.setText(ShortcutActions.getActionLabel(action));
            holder.icon.setImageResource(ShortcutActions.getActionIcon(action));
        }
        // The bound position is captured for the click; it is not read again at tap time.
        final int pos = position;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick(pos);
            }
        });
    }

    public void pick(int position) {
        if (!(context instanceof EditorActivity))
            return;
        EditorActivity editor = (EditorActivity) context;
        if (apps != null) {
            AppEntry app = apps.get(position);
            // Fills the selected block as type "app" with the entry's package, activity and label.
            editor.insertItem("app", app.name, app.activity, app.label, editor.selectedPosition, "");
        } else if (shortcuts != null) {
            ResolveInfo info = shortcuts.get(position);
            // The shortcut is not inserted here. Its creator activity is launched for the selected
            // block, and the editor handles what comes back.
            Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            editor.launchItem(intent, editor.selectedPosition);
        } else {
            String action = actions.get(position);
            // Actions, folder included, are stored with the key as name and an empty activity and
            // label.
            editor.insertItem("action", action, "", "", editor.selectedPosition, "");
        }
    }

    @Override
    public int getItemCount() {
        if (apps != null)
            return apps.size();
        // Mirrors the bind order, so the count always matches the source being shown.
        return shortcuts != null ? shortcuts.size() : actions.size();
    }
}
