package app.launcher.actions;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.midarix.zonelauncher.App;
import com.midarix.zonelauncher.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the triggers. Each row shows its number, target category name, a position icon and an
 * enabled switch.
 */
public class TriggerAdapter extends RecyclerView.Adapter {
    public LayoutInflater inflater;
    public ArrayList<AppEntry2> triggers;
    public HashMap<Integer, Boolean> enabledMap;
    public AppCompatActivity selection;
    public ZoneDatabase database;

    public TriggerAdapter(ArrayList<AppEntry2> triggers, AppCompatActivity selection) {
        App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        database = ZoneDatabase.getInstance(App.appContext);
        this.triggers = triggers;
        this.selection = selection;

        // enabledMap is keyed by list position and starts true where enabled == 1, so it must be
        // rebuilt if triggers are reordered.
        enabledMap = new HashMap<>();
        for (int i = 0; i < triggers.size(); i++) {
            if (triggers.get(i).enabled == 1)
                enabledMap.put(i, true);
            else
                enabledMap.put(i, false);

        }

        // Only the exact value "dark" selects the dark theme. A missing setting reads as "" and
        // gives the light theme.
        boolean darkMode = PreferenceManager.getDefaultSharedPreferences(App.appContext)
                .getString("theme", "")
                .matches("dark");

        // Wrap our context to apply a theme. AppCompatActivities do this for us - Service does not.
        Context themedContext;
        if (darkMode) {
            themedContext = new ContextThemeWrapper(App.appContext, R.style.Dark_AppTheme);
        } else {
            themedContext = new ContextThemeWrapper(App.appContext, R.style.AppTheme);
        }
        inflater  = LayoutInflater.from(themedContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = inflater.inflate(R.layout.trigger_recyclerview_item, parent, false);
        return new TriggerViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TriggerViewHolder h = (TriggerViewHolder) holder;
        final AppEntry2 trigger = triggers.get(h.getAdapterPosition());

        // Show the trigger's number as its name.
        final TextView triggerNameView = h.nameText;
        // The displayed number is h.getAdapterPosition() plus one, so the first row reads "Trigger 1".
        triggerNameView.setText("Trigger " + (h.getAdapterPosition() + 1));

        //Get display text for targetCat
        final TextView triggerTargetView = h.targetText;
        String target = trigger.target;
        // trigger.target is looked up as cat_id in cats_table. When no row matches, the raw text is
        // shown, and a null target shows as "null".
        Cursor c = database.getReadableDatabase().query("cats_table",
                new String[] {"cat_name"},"cat_id = ?",
                new String[] {target + ""}, null, null, null);
        // The cursor is closed on both branches.
        c.moveToFirst();
        if (c.getCount() > 0) {
            target = c.getString(c.getColumnIndex("cat_name"));
            c.close();
        } else {
            c.close();
            target = target + "";
        }
        triggerTargetView.setText(target);

        final ImageView positionIcon = h.positionIcon;

        // Any position other than these four leaves the rotation a recycled view already had.
        switch (trigger.position) {
            case "left": positionIcon.setRotation(0); break;
            case "top": positionIcon.setRotation(90); break;
            case "right": positionIcon.setRotation(180); break;
            case "bottom": positionIcon.setRotation(270); break;
        }

        // Display current status of trigger in switch
        Switch enabledSwitch = h.enableSwitch;
        // The switch is on if enabled == 1 or enabledMap holds true for this position. A missing
        // map entry counts as off.
        if (trigger.enabled == 1 || (enabledMap.get(h.getAdapterPosition()) != null && enabledMap.get(h.getAdapterPosition())))
            enabledSwitch.setChecked(true);
        else
            enabledSwitch.setChecked(false);
        // register listeners
        enabledSwitch.setOnClickListener(new ActionToggleListener(this, h, trigger));
        // Listeners are created anew on each bind so they refer to the trigger now bound to this
        // view.
        h.container.setOnClickListener(new TriggerClickListener(this, trigger));
        h.container.setOnLongClickListener(new TriggerLongClickListener(this, trigger));
    }

    @Override
    public int getItemCount() {
        return triggers.size();
    }

    public class TriggerViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;
        public TextView nameText;
        public TextView targetText;
        public ImageView positionIcon;
        public Switch enableSwitch;

        public TriggerViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            nameText = v.findViewById(R.id.triggerName);
            targetText = v.findViewById(R.id.targetTextValue);
            positionIcon = v.findViewById(R.id.position_icon);
            enableSwitch = v.findViewById(R.id.enable_switch);
        }
    }
}
