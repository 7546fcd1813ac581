/*
 * Rewrites a folder's saved contents from the checked set. It renames the folder row, deletes
 * every item that has this folder_id, and then walks the full app list, inserting only checked
 * apps with positions counted from zero. Finally it restarts mainService when that service is
 * running and may draw overlays, and it closes the editor.
 */
package listeners;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.midarix.zonelauncher.activities.FolderEditorActivity;
import com.midarix.zonelauncher.mainService;

import app.launcher.actions.ShortcutActions;

/**
 * Saves the folder: its name goes to the folder item's app_label, and its contents are replaced by
 * one row per checked app (owner.activityNames), in the order of the installed-app list. A running
 * service is restarted so the panel shows the change.
 */
public class FolderSaveListener implements View.OnClickListener {
    public final FolderEditorActivity owner;
    public final int folderId;

    public FolderSaveListener(FolderEditorActivity owner, int folderId) {
        this.owner = owner;
        this.folderId = folderId;
    }

    @Override
    public void onClick(View v) {
        SQLiteDatabase db = owner.dbHelper.getWritableDatabase();
        owner.dbHelper.renameItem(folderId + "", owner.folderNameInput.getText().toString().trim());
        // Clearing the folder's rows first means an unchecked app disappears and a checked one is
        // never duplicated on a second save.
        db.delete("items_table", "folder_id = ?", new String[]{folderId + ""});
        Cursor apps = owner.dbHelper.queryAllApps();
        int position = 0;
        // The order comes from queryAllApps, not from the order in which the apps were checked.
        for (apps.moveToFirst(); !apps.isAfterLast(); apps.moveToNext()) {
            String activity = apps.getString(apps.getColumnIndexOrThrow("activity"));
            if (!owner.activityNames.contains(activity))
                continue;
            ContentValues values = new ContentValues();
            values.put("type", "app");
            values.put("name", apps.getString(apps.getColumnIndexOrThrow("name")));
            values.put("activity", activity);
            values.put("app_label", apps.getString(apps.getColumnIndexOrThrow("app_label")));
            values.put("folder_id", folderId);
            // position rises only for inserted rows. With apps A, B and C where only B and C are
            // checked, B gets 0 and C gets 1, so positions stay contiguous.
            values.put("position", position++);
            db.insert("items_table", null, values);
        }
        apps.close();
        // A service that is not running is left stopped. Without overlay permission a restart is
        // skipped because the service could not show its panel.
        if (ShortcutActions.isServiceRunning(mainService.class, owner) && Settings.canDrawOverlays(owner)) {
            Intent serviceIntent = new Intent(owner.getApplicationContext(), mainService.class);
            owner.stopService(serviceIntent);
            // ContextCompat uses startForegroundService on API 26 and later, and startService
            // before that.
            ContextCompat.startForegroundService(owner.getApplicationContext(), serviceIntent);
        }
        owner.finish();
    }
}
