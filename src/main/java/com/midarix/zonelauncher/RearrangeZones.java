/*
 * Shows the zone categories from ZoneDatabase in a list that the user can reorder by dragging,
 * then saves the new order. onCreate copies each cursor row into zones and its id into the
 * parallel zoneIds list. The drag callback swaps both lists at the same indices so they stay
 * aligned. The save button writes each id's list index as its position, hides mainService's window
 * and opens EditorActivity.
 */
package com.midarix.zonelauncher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.launcher.actions.TriggerOption;
import app.launcher.actions.ZoneDatabase;
import app.launcher.actions.ZoneListAdapter;

import com.midarix.zonelauncher.activities.EditorActivity;

import java.util.ArrayList;
import java.util.Collections;

public class RearrangeZones extends AppCompatActivity {
    public RecyclerView recyclerView;
    public ZoneListAdapter adapter;
    public SharedPreferences prefs;
    public Button saveButton;
    public ArrayList<TriggerOption> zones;
    public ArrayList<Integer> zoneIds;

    public ZoneDatabase dbHelper;

    /**
     * Only up and down drags are enabled and the swipe flags are 0, so onSwiped is never reached.
     */
    public ItemTouchHelper.Callback dragCallback = new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
            // Both lists are swapped at the same pair of indices, so zoneIds.get(i) always stays
            // the id of zones.get(i); dragging the row at index 2 up one step turns ids [4, 9, 7]
            // into [4, 7, 9].
            Collections.swap(zones, from.getAdapterPosition(), to.getAdapterPosition());
            Collections.swap(zoneIds, from.getAdapterPosition(), to.getAdapterPosition());
            adapter.notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Only the exact value "dark" picks the dark style; anything else, including a missing
        // key, uses AppTheme.
        if (prefs.getString("theme", "").matches( "dark")) {
            setTheme(R.style.Dark_AppTheme);
        }
        else {
            setTheme(R.style.AppTheme);
        }

        setContentView(R.layout.activity_rearrange_zones);
        ActionBar ab = getSupportActionBar();

        // The action bar is null when the applied theme has none, so the up button and icon are
        // set only when it exists.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            Drawable mCustomDrawable = getResources().getDrawable(R.mipmap.ic_launcher);
            ab.setIcon(mCustomDrawable);
        }

        recyclerView = findViewById(R.id.recyclerView);

        dbHelper = ZoneDatabase.getInstance(this);

        saveButton = findViewById(R.id.save);

        Cursor rs = dbHelper.queryCategories();
        zones = new ArrayList<>();
        zoneIds = new ArrayList<>();

        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and both lists stay empty.
        rs.moveToFirst();

        while (!rs.isAfterLast()) {
            TriggerOption zone = new TriggerOption();
            zone.name = rs.getString(rs.getColumnIndex("cat_name"));
            zone.color = rs.getString(rs.getColumnIndex("cat_color"));
            // The id column is read as a string and parsed; a non-numeric value throws
            // NumberFormatException and onCreate fails.
            zone.id = Integer.parseInt(rs.getString(rs.getColumnIndex("cat_id")));
            zones.add(zone);
            zoneIds.add(zone.id);
            rs.moveToNext();
        }
        rs.close();

        adapter = new ZoneListAdapter(this, zones);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(dragCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each id's current list index becomes its stored position; with ids [4, 7, 9], id
                // 7 is saved at position 1.
                for (int i = 0; i < zoneIds.size(); i++) {
                    if (zoneIds.get(i) != null)
                        dbHelper.setCategoryPosition(zoneIds.get(i), i);
                }
                if (mainService.instance != null)
                    mainService.instance.hideWindow();
                Intent intent = new Intent(RearrangeZones.this, EditorActivity.class);
                // FLAG_ACTIVITY_NEW_TASK asks for the editor to be launched in a new task where
                // one is needed, instead of being stacked on top of this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle navigation icon press
        if (item.getItemId() == android.R.id.home) {
            // The home arrow acts like the back key, and the item is still passed to super
            // afterwards, whose result is returned.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

}
