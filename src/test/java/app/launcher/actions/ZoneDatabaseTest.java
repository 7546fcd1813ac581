package app.launcher.actions;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.midarix.zonelauncher.App;

import com.midarix.zonelauncher.mainService;
import com.midarix.zonelauncher.MyAccessibilityService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The data that every job rests on, through ZoneDatabase as the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneDatabaseTest {

    @Before
    public void forgetTheLastTestsInstances() {
        ZoneDatabase.instance = null;
        mainService.instance = null;
        MyAccessibilityService.instance = null;
    }

    private static long addItem(ZoneDatabase db, int catId, int position, String name) {
        ContentValues values = new ContentValues();
        values.put("type", "app");
        values.put("position", "" + position);
        values.put("cat_id", "" + catId);
        values.put("name", name);
        values.put("activity", name + ".Main");
        values.put("app_label", name);
        return db.getWritableDatabase().insert("items_table", null, values);
    }

    @Test
    public void seedsOneZoneAndOneTrigger() {
        ZoneDatabase db = ZoneDatabase.getInstance(App.appContext);
        TriggerOption main = db.loadCategory(db.getFirstCategoryId());
        assertEquals("Main", main.label);
        assertEquals(16, main.count);
        Cursor triggers = db.queryTriggers();
        assertEquals(1, triggers.getCount());
        triggers.moveToFirst();
        assertEquals("right", triggers.getString(triggers.getColumnIndex("trigger_position")));
        assertEquals("1", triggers.getString(triggers.getColumnIndex("trigger_target")));
        triggers.close();
    }

    @Test
    public void zoneItemsAreAddedMovedAndDeleted() {
        ZoneDatabase db = ZoneDatabase.getInstance(App.appContext);
        ContentValues zone = new ContentValues();
        zone.put("cat_name", "Work");
        zone.put("cat_color", "#2196F3");
        zone.put("blocks_count", "8");
        zone.put("cat_position", "2");
        int catId = (int) db.getWritableDatabase().insert("cats_table", null, zone);
        assertEquals(1, db.getCategoryIndex(catId));

        long first = addItem(db, catId, 0, "com.example.mail");
        addItem(db, catId, 1, "com.example.maps");
        assertEquals(2, (int) db.countItems(catId));

        db.setItemPosition(catId, "" + first, 5);
        assertEquals("com.example.mail", db.loadItemDetails(catId, 5, false).name);
        db.renameItem("" + first, "Mail");
        assertEquals("Mail", db.loadItem(catId, 5, false).label);

        db.deleteItem("5", "" + catId);
        assertEquals(1, (int) db.countItems(catId));
        assertEquals(null, db.loadItem(catId, 5, false).name);
    }

    @Test
    public void aFolderIsDeletedWithTheAppsInIt() {
        ZoneDatabase db = ZoneDatabase.getInstance(App.appContext);
        String folder = "" + addItem(db, 1, 0, "folder");
        for (int i = 0; i < 2; i++) {
            ContentValues app = new ContentValues();
            app.put("folder_id", folder);
            app.put("position", "" + i);
            app.put("name", "com.example.app" + i);
            db.getWritableDatabase().insert("items_table", null, app);
        }
        addItem(db, 1, 1, "com.example.kept");
        assertEquals(2, db.queryItemsByFolder(folder).getCount());

        db.deleteFolder(folder);
        assertEquals(0, db.queryItemsByFolder(folder).getCount());
        assertEquals(1, (int) db.countItems(1));
    }

    @Test
    public void triggerIsUpdatedAndDisabled() {
        ZoneDatabase db = ZoneDatabase.getInstance(App.appContext);
        assertEquals(1, db.updateTrigger("1", "left", "0.5", "40", "0.1", "1"));
        db.setTriggerEnabled("1", 0);
        Cursor c = db.queryTriggers();
        c.moveToFirst();
        assertEquals("left", c.getString(c.getColumnIndex("trigger_position")));
        assertEquals("0.5", c.getString(c.getColumnIndex("trigger_length")));
        assertEquals(0, c.getInt(c.getColumnIndex("trigger_enabled")));
        c.close();
    }
}
