/*
 * Builds the long-press menu for one zone button in EditorActivity, with the choices Edit,
 * Rearrange and Delete. Edit and Rearrange start another activity, and Edit passes the zone's
 * name, id and color as extras. Delete refuses the zone that ZoneDatabase.getFirstCategoryId
 * returns. For any other zone it asks for confirmation, then removes the zone's items and row,
 * moves triggers aimed at it to the first zone, reloads the running service's zones and restarts
 * the editor.
 */
package app.launcher.actions;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.midarix.zonelauncher.activities.AddCategoryActivity;
import com.midarix.zonelauncher.activities.EditorActivity;
import com.midarix.zonelauncher.RearrangeZones;
import com.midarix.zonelauncher.mainService;

public class CategoryMenuListener implements View.OnLongClickListener {

    public final EditorActivity editor;

    public final String categoryName;
    public final int categoryId;
    public final String categoryColor;


    /**
     * Always returns false, so Android treats the long press as not consumed; the menu is shown
     * either way.
     */
    @Override
    public boolean onLongClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(editor);
        builder.setTitle(categoryName);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(editor, android.R.layout.simple_list_item_1);
        adapter.add("Edit");
        adapter.add("Rearrange");
        adapter.add("Delete");
        DialogInterface.OnClickListener arrayListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The switch below matches these labels as text, so a label renamed in the adapter
                // must be renamed in its case too, or the choice falls to default and does
                // nothing.
                String actionSelected = adapter.getItem(which);
                Intent intent;
                switch (actionSelected) {
                    case "Edit":
                        intent = new Intent(editor, AddCategoryActivity.class);
                        intent.putExtra("cat_name", categoryName);
                        intent.putExtra("cat_id", categoryId);
                        intent.putExtra("cat_color", categoryColor);
                        break;
                    case "Delete":
                        // The zone with the lowest cat_position counts as the default zone and
                        // cannot be deleted; the user only gets a notice, and the method returns
                        // before anything changes.
                        if (categoryId == editor.database.getFirstCategoryId()) {
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(editor);
                            builder.setMessage("Sorry you can't delete the default zone!").setPositiveButton("OK", dialogClickListener);
                            builder.show();
                            return;
                        }

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button acts; No falls through the switch and
                                // the dialog just closes.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ZoneDatabase db = ZoneDatabase.getInstance(editor);
                                        int catID = categoryId;
                                        SQLiteDatabase defaultDb = db.getReadableDatabase();
                                        String select = "cat_id = ?";
                                        String[] args = {catID + ""};
                                        // Every item whose cat_id equals this zone is deleted one
                                        // at a time by its item_id, before the zone row itself.
                                        Cursor cursor = defaultDb.query("items_table", new String[]{"item_id"}, select, args, null, null, null);
                                        cursor.moveToFirst();
                                        for (int i = 0; i < cursor.getCount(); i++) {
                                            String id = cursor.getString(0);
                                            db.getReadableDatabase().delete("items_table", "item_id" + "=" + id, null);
                                            cursor.moveToNext();
                                        }
                                        cursor.close();

                                        // After the zone row is gone, every trigger whose
                                        // trigger_target is this zone id is moved to the first
                                        // zone, which the earlier check made sure is not this
                                        // zone; deleting zone 5 while zone 1 is first turns
                                        // targets of 5 into 1.
                                        db.getReadableDatabase().delete("cats_table", "cat_id" + "=" + catID, null);
                                        SQLiteDatabase database = db.getWritableDatabase();
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("trigger_target", db.getFirstCategoryId());
                                        database.update("triggers_table", contentValues, ("trigger_target = ? "), new String[]{"" + catID});
                                        // mainService.instance is null when the service is not
                                        // running, and then there is nothing to refresh.
                                        if (mainService.instance != null) {
                                            mainService.instance.loadCategories();
                                        }
                                        // The editor restarts with its own launch intent after all
                                        // extras are replaced by an empty Bundle, so the new
                                        // editor receives none of the extras the old one had;
                                        // currentCatId moves to the first zone.
                                        Intent intent = editor.getIntent();
                                        intent.replaceExtras(new Bundle());
                                        editor.finish();
                                        editor.currentCatId = db.getFirstCategoryId();
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        editor.startActivity(intent);

                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(editor);
                        String deleteCat = "Sure you want to delete '" + categoryName + "' ?";
                        builder.setMessage(deleteCat).setPositiveButton("Yes", dialogClickListener)
                                .setNegativeButton("No", dialogClickListener);
                        builder.show();


                        // Returning here skips the shared startActivity at the end, because Delete
                        // only shows the confirmation dialog.
                        return;

                    case "Rearrange":
                        intent = new Intent(editor, RearrangeZones.class);
                        break;
                    default:
                        return;
                }


                // Only Edit and Rearrange reach this point with intent assigned.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                editor.startActivity(intent);

            }
        };
        builder.setAdapter(adapter, arrayListener);

        builder.show();


        return false;
    }

    public CategoryMenuListener(EditorActivity editor, String catName, int catId, String colorCode) {
        this.editor = editor;
        this.categoryName = catName;
        this.categoryId = catId;
        this.categoryColor = colorCode;
    }
}
