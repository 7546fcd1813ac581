/*
 * Binds each AppEntry to an icon and a label. It builds a launcher intent for the entry's package
 * and activity, loads the icon from what that intent resolves to, and starts the same intent on
 * tap before finishing the host activity.
 */
package p1;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.midarix.zonelauncher.R;

import java.util.ArrayList;

import app.launcher.actions.AppEntry;

/**
 * The apps of a folder, one row each (icon and label); a tap starts the app and closes the
 * folder.
 */
public class FolderAppAdapter extends RecyclerView.Adapter<FolderAppAdapter.AppViewHolder> {
    public Activity activity;
    public ArrayList<AppEntry> apps;

    public FolderAppAdapter(Activity activity, ArrayList<AppEntry> apps) {
        this.activity = activity;
        this.apps = apps;
    }

    public static class AppViewHolder extends RecyclerView.ViewHolder {
        public ImageView appIcon;
        public TextView appName;

        public AppViewHolder(View itemView) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.appIcon);
            appName = itemView.findViewById(R.id.appName);
        }
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the activity's own inflater; attachToRoot is false because RecyclerView
        // adds the row.
        return new AppViewHolder(LayoutInflater.from(activity).inflate(R.layout.folder_app_item, parent, false));
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        final AppEntry app = apps.get(position);
        holder.appName.setText(app.label);
        // Built on each bind and captured by the click handler below, so every row starts its own
        // entry's intent.
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // If name or activity is null, the intent has no component and the icon is not set on this
        // bind.
        if (app.name != null && app.activity != null) {
            intent.setComponent(new ComponentName(app.name, app.activity));
            // Resolves to null when the component is not installed, which clears the icon instead
            // of throwing.
            ActivityInfo info = intent.resolveActivityInfo(activity.getPackageManager(), 0);
            holder.appIcon.setImageDrawable(info != null ? info.loadIcon(activity.getPackageManager()) : null);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NEW_TASK starts the app in its own task rather than stacking it on the folder's.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                // Finishing right after the start closes the folder as the app opens.
                activity.finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }
}
