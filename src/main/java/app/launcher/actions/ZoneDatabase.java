/*
 * Keeps the launcher's SQLite data in a database named zoneDB at schema version 5, reached through
 * one shared helper from getInstance. Zones live in cats_table, ordered by cat_position. Items in
 * items_table belong to a zone through cat_id or to a folder through folder_id, and are found by
 * position or item_id. Triggers point at a zone through trigger_target, and all_apps lists
 * installed launcher activities. Numbers mostly sit in TEXT columns and are parsed back with
 * Integer.parseInt; methods that return a Cursor leave closing it to the caller, and the rest
 * close their own.
 */
package app.launcher.actions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

public class ZoneDatabase extends SQLiteOpenHelper {

    /**
     * Shared helper, built lazily by getInstance and null until the first call.
     */
    public static ZoneDatabase instance = null;


    /**
     * Becomes true in onOpen, once the helper has opened the database at least once.
     */
    public boolean opened = false;

    public ZoneDatabase(Context context) {
        super(context, "zoneDB", null, 5);
    }

    /**
     * Builds the helper from the application context, so passing an Activity does not tie the
     * shared instance to that Activity; later calls return the same instance whatever context they
     * pass.
     */
    public static ZoneDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ZoneDatabase(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Reads one zone row into a TriggerOption with name, color, id and blocksCount; when no row
     * has this cat_id, the newly built TriggerOption comes back with its default field values.
     */
    public TriggerOption loadCategory(int catId) {
        TriggerOption cat = new TriggerOption();
        SQLiteDatabase db = getReadableDatabase();
        String select = "cat_id = ? ";
        String[] args = {"" + catId};
        Cursor cursor = db.query("cats_table", null, select, args, null, null, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                cat = new TriggerOption();
                cat.name = cursor.getString(cursor.getColumnIndex("cat_name"));
                cat.color = cursor.getString(cursor.getColumnIndex("cat_color"));
                cat.id = Integer.parseInt(cursor.getString(cursor.getColumnIndex("cat_id")));
                cat.blocksCount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("blocks_count")));

            }
        }
        cursor.close();
        return cat;
    }

    /**
     * Returns the number of rows changed, 0 when no zone has this id.
     */
    public int setBlocksCount(int catId, int blocksCount) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("blocks_count", blocksCount);
        String where = "cat_id = ? ";
        return db.update("cats_table", contentValues, (where), new String[]{"" + catId});
    }

    /**
     * catId is bound as the cat_id value. The caller must close the returned cursor.
     */
    public Cursor queryItemsByCategory(String catId) {
        SQLiteDatabase db = getReadableDatabase();
        String select = "cat_id = ? ";
        String[] args = {catId};
        return db.query("items_table", null, select, args, null, null, null);
    }

    /**
     * Falls back to 16 when the zone has no row, the same count onCreate gives the seed zone.
     */
    public Integer getBlocksCount(int catId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor blocks = db.query("cats_table", new String[]{"blocks_count"}, "cat_id" + " = ?",
                new String[]{"" + catId}, null, null, null);
        blocks.moveToFirst();
        int returnValue = 16;
        if (blocks.getCount() > 0) {
            returnValue = Integer.parseInt(blocks.getString(blocks.getColumnIndex("blocks_count")));
            blocks.close();
        } else {
            blocks.close();
        }
        return returnValue;
    }

    /**
     * Both ids must match, so an item id from another zone changes nothing and the method returns
     * 0.
     */
    public int setItemLabel(int catId, int itemId, String label) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("app_label", label);
        String where = "cat_id = ? AND item_id = ?";
        return db.update("items_table", contentValues, (where), new String[]{"" + catId, "" + itemId});
    }

    public int setItemPosition(int catId, String itemId, int position) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("position", position);
        String where = "cat_id = ? AND item_id = ?";
        return db.update("items_table", contentValues, (where), new String[]{"" + catId, "" + itemId});
    }

    /**
     * Removes whatever item sits at this position in this zone; both values are bound as strings.
     */
    public void deleteItem(String position, String catId) {
        SQLiteDatabase db = getReadableDatabase();
        db.delete("items_table", "position" + "= ? AND " + "cat_id" + " = ?", new String[]{position, catId});
    }

    /**
     * Only updates a row already at this zone and position, setting its icon; it never inserts,
     * and it returns 0 when the slot has no row.
     */
    public long saveItem(int position, int cat, String icon) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("position", position);
        contentValues.put("cat_id", cat);
        contentValues.put("icon", icon);
        return db.update("items_table", contentValues, "cat_id = ? AND position = ?", new String[]{"" + cat, "" + position});

    }

    public Cursor queryCategories() {
        SQLiteDatabase db = getReadableDatabase();
        return db.query("cats_table", null, null, null, null, null, "cat_position ASC");
    }
    /**
     * With inFolder true, catId is matched against folder_id instead of cat_id, so the same method
     * reads from a folder. When no row matches, the AppEntry keeps the fields it was built with.
     */
    public AppEntry loadItem(int catId, int position, boolean inFolder) {
        SQLiteDatabase db = getReadableDatabase();
        AppEntry appItem = new AppEntry();
        Cursor cursor;
        if (inFolder) {
            cursor = db.query("items_table", null, "folder_id = ? AND position = ?", new String[]{"" + catId, "" + position}, null, null, null);

        } else {
            cursor = db.query("items_table", null, "cat_id = ? AND position = ?", new String[]{"" + catId, "" + position}, null, null, null);

        }
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                appItem.name = cursor.getString(cursor.getColumnIndex("name"));
                appItem.label = cursor.getString(cursor.getColumnIndex("app_label"));
                appItem.id = cursor.getString(cursor.getColumnIndex("item_id"));
            }
        }
        cursor.close();
        return appItem;
    }
    /**
     * Same lookup as loadItem, and it also fills type, activity, position and icon.
     */
    public AppEntry loadItemDetails(int catId, int position, boolean inFolder) {
        SQLiteDatabase db = getReadableDatabase();
        AppEntry appItem = new AppEntry();
        Cursor cursor;
        if (inFolder) {
            cursor = db.query("items_table", null, "folder_id = ? AND position = ?", new String[]{"" + catId, "" + position}, null, null, null);

        } else {
            cursor = db.query("items_table", null, "cat_id = ? AND position = ?", new String[]{"" + catId, "" + position}, null, null, null);

        }

        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                appItem.name = cursor.getString(cursor.getColumnIndex("name"));
                appItem.label = cursor.getString(cursor.getColumnIndex("app_label"));
                appItem.id = cursor.getString(cursor.getColumnIndex("item_id"));

                appItem.type = cursor.getString(cursor.getColumnIndex("type"));
                appItem.activity = cursor.getString(cursor.getColumnIndex("activity"));
                appItem.position = cursor.getString(cursor.getColumnIndex("position"));
                appItem.icon = cursor.getString(cursor.getColumnIndex("icon"));
            }
        }
        cursor.close();
        return appItem;
    }

    /**
     * Moves one zone in the order read by queryCategories and getFirstCategoryId.
     */
    public void setCategoryPosition(int cat_id, int position) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("cat_position", position);
        String where = "cat_id = ?";
        db.update("cats_table", contentValues, where, new String[]{"" + cat_id});
    }

    /**
     * Returns the cat_id of the row with the lowest cat_position, which CategoryMenuListener
     * treats as the default zone it will not delete; at least one zone row must exist, because the
     * first row is read without checking the count.
     */
    public int getFirstCategoryId() {
        SQLiteDatabase db = getReadableDatabase();


        Cursor cats = db.query("cats_table", new String[]{"cat_position", "cat_id"}, null, null, null, null, "cat_position");
        cats.moveToFirst();

        int returnId = Integer.parseInt(cats.getString(cats.getColumnIndex("cat_id")));
        cats.close();
        return returnId;

    }

    public Cursor queryTriggers() {
        SQLiteDatabase db = getReadableDatabase();
        return db.query("triggers_table", null, null, null, null, null, "trigger_id ASC");
    }

    /**
     * Always updates trigger_id 1, the trigger row that onCreate inserts first into a new table.
     */
    public long setTriggerPosition(String position) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("trigger_position", position);
        return db.update("triggers_table", contentValues, ("trigger_id = ? "), new String[]{"" + 1});
    }

    public long setTriggerEnabled(String id, int enabled) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("trigger_enabled", enabled);
        return db.update("triggers_table", contentValues, ("trigger_id = ? "), new String[]{id});
    }

    /**
     * Overwrites all the geometry fields and the target zone of one trigger at once; values are
     * stored as given.
     */
    public long updateTrigger(String id, String position, String length, String thickness, String offset, String target) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("trigger_position", position);
        contentValues.put("trigger_length", length);
        contentValues.put("trigger_thickness", thickness);
        contentValues.put("trigger_offset", offset);
        contentValues.put("trigger_target", target);

        return db.update("triggers_table", contentValues, ("trigger_id = ? "), new String[]{id});
    }


    /**
     * Sorted by label, ignoring letter case.
     */
    public Cursor queryAllApps() {
        SQLiteDatabase db = getReadableDatabase();
        return db.query("all_apps", null, null, null, null, null, "app_label COLLATE NOCASE ASC");
    }
    public Cursor queryItemsByFolder(String folderId) {
        SQLiteDatabase db = getReadableDatabase();
        String select = "folder_id = ? ";
        String[] args = {folderId};
        return db.query("items_table", null, select, args, null, null, null);
    }

    /**
     * Counts by reading item_id for every item with this cat_id and taking the cursor's row count.
     */
    public Integer countItems(int catID) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("items_table", new String[]{"item_id"}, "cat_id" + " = ?",
                new String[]{"" + catID}, null, null, null);

        int returnValue = cursor.getCount();
        cursor.close();
        return returnValue;
    }
    /**
     * Adds one launcher activity to the installed-app list.
     */
    public long addApp(String packageName, String activity, String label) {
        ContentValues values = new ContentValues();
        values.put("name", packageName);
        values.put("activity", activity);
        values.put("app_label", label);
        // Returns the new row id, or -1 when SQLite fails to insert.
        return getWritableDatabase().insert("all_apps", null, values);
    }

    /**
     * Deletes a folder item and the items stored in it.
     */
    public void deleteFolder(String itemId) {
        SQLiteDatabase db = getWritableDatabase();
        // A folder's contents carry the folder item's own item_id in folder_id, so they are
        // removed along with the folder row.
        db.delete("items_table", "folder_id = ?", new String[]{itemId});
        db.delete("items_table", "item_id = ?", new String[]{itemId});
    }

    /**
     * Returns the zone's place in the zone order (0 for the first), or -1 for an unknown id.
     */
    public int getCategoryIndex(int catId) {
        Cursor cursor = queryCategories();
        int index = -1;
        // The cursor starts before the first row, so moveToNext reads every row in cat_position
        // order. For example, zones with ids 4, 7 and 9 in that order give index 1 for catId 7.
        for (int i = 0; cursor.moveToNext(); i++) {
            if (cursor.getInt(cursor.getColumnIndex("cat_id")) == catId) {
                index = i;
                break;
            }
        }
        cursor.close();
        return index;
    }

    /**
     * Stores the address of a link item.
     */
    public int updateUrl(int catId, int itemId, String url) {
        ContentValues values = new ContentValues();
        // A link's address is kept in the activity column, where app items keep their activity
        // name.
        values.put("activity", url);
        return getWritableDatabase().update("items_table", values, "cat_id = ? AND item_id = ?",
                new String[]{"" + catId, "" + itemId});
    }

    public int renameItem(String itemId, String label) {
        ContentValues values = new ContentValues();
        values.put("app_label", label);
        // Matches on item_id alone, unlike setItemLabel, so it renames the item whichever zone or
        // folder holds it.
        return getWritableDatabase().update("items_table", values, "item_id = ?", new String[]{itemId});
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the full current schema for a new install, then seeds one zone named Main at
        // cat_position 1 with 16 blocks, and one enabled trigger on the right side. In an empty
        // AUTOINCREMENT table, Main gets cat_id 1, which is the trigger_target the seed trigger
        // uses.
        String CREATE_ITEM_TABLE = "CREATE TABLE items_table (item_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, position TEXT, cat_id TEXT, folder_id TEXT, name TEXT,activity TEXT,icon VARCHAR,app_label TEXT  );";
        db.execSQL(CREATE_ITEM_TABLE);
        String CREATE_CATEGORY_TABLE = "CREATE TABLE " + "cats_table" + " (" + "cat_id" +
                " INTEGER PRIMARY KEY AUTOINCREMENT, " + "cat_color" +
                " TEXT, " + "blocks_count" +
                " TEXT, " + "cat_position" +
                " TEXT, " + "cat_name" +
                " TEXT  );";
        db.execSQL(CREATE_CATEGORY_TABLE);
        String CREATE_ALL_APPS_TABLE = "CREATE TABLE all_apps (item_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, activity TEXT,app_label TEXT );";
        db.execSQL(CREATE_ALL_APPS_TABLE);
        String CREATE_TRIGGERS_TABLE = "CREATE TABLE " + "triggers_table" + " (" + "trigger_id" +
                " INTEGER PRIMARY KEY AUTOINCREMENT, " + "trigger_NAME" +
                " TEXT, " + "trigger_position" +
                " TEXT, " + "trigger_length" +
                " TEXT, " + "trigger_thickness" +
                " TEXT," + "trigger_offset" +
                " TEXT," + "trigger_target" +
                " TEXT," + "trigger_enabled" +
                " INTEGER );";
        db.execSQL(CREATE_TRIGGERS_TABLE);
        String CREATE_FOLDERS_TABLE = "CREATE TABLE " + "folders_table" + " (" + "folder_id" +
                " INTEGER PRIMARY KEY AUTOINCREMENT, " + "folder_name" +
                " TEXT, " + "item_id" +
                " TEXT  );";
        db.execSQL(CREATE_FOLDERS_TABLE);
        String INSERT_CATEGORES = "INSERT INTO cats_table (cat_name, cat_color, cat_position, blocks_count) Values ('Main', '#F44336', '1', '16')";
        db.execSQL(INSERT_CATEGORES);
        String INSERT_TRIGGER = "INSERT INTO " + "triggers_table" + " (" + "trigger_position" +
                ", " + "trigger_length" +
                ", " + "trigger_thickness" +
                ", " + "trigger_offset" +
                ", " + "trigger_target" +
                ", " + "trigger_enabled" + ") Values ('right', '0.35', '70', '0.325', '1', '1')";
        db.execSQL(INSERT_TRIGGER);

    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs for every older version, so a database at version 1 receives steps 2, 3
        // and 4 in that order.
        if (oldVersion < 2) {
            // Existing zones get a cat_position equal to their own cat_id, so their order stays
            // the id order; zones 1, 3 and 4 get positions 1, 3 and 4.
            db.execSQL("ALTER TABLE " + "cats_table" + " ADD COLUMN " + "cat_position" + " TEXT ");
            ContentValues cv = null;
            Cursor cats = db.query("cats_table", null, null, null, null, null, "cat_position ASC");
            cats.moveToFirst();
            for (int i = 0; i < cats.getCount(); i++) {
                int catId = Integer.parseInt(cats.getString(cats.getColumnIndex("cat_id")));
                cv = new ContentValues();
                cv.put("cat_position", catId);
                db.update("cats_table", cv, "cat_id = ?", new String[]{"" + catId});
                cats.moveToNext();
            }
            cats.close();

        }
        if (oldVersion < 3) {
            String CREATE_TRIGGERS_TABLE = "CREATE TABLE " + "triggers_table" + " (" + "trigger_id" +
                    " INTEGER PRIMARY KEY AUTOINCREMENT, " + "trigger_NAME" +
                    " TEXT, " + "trigger_position" +
                    " TEXT, " + "trigger_length" +
                    " TEXT, " + "trigger_thickness" +
                    " TEXT," + "trigger_offset" +
                    " TEXT," + "trigger_target" +
                    " TEXT," + "trigger_enabled" +
                    " BOOLEAN );";
            db.execSQL(CREATE_TRIGGERS_TABLE);

            // The default trigger targets the zone with the lowest cat_position, read from the
            // first row of this cursor.
            Cursor cats = db.query("cats_table", new String[]{"cat_position", "cat_id"}, null, null, null, null, "cat_position");
            cats.moveToFirst();

            String target = cats.getString(cats.getColumnIndex("cat_id"));
            cats.close();
            String INSERT_TRIGGER = "INSERT INTO triggers_table (trigger_position, trigger_length, trigger_thickness, trigger_offset, trigger_target, trigger_enabled) Values ('right', '0.35', '70', '0.325'," + target + ", '1')";
            db.execSQL(INSERT_TRIGGER);
        }
        if (oldVersion<4){
            String CREATE_FOLDER_TABLE = "CREATE TABLE " + "folders_table" + " (" + "folder_id" +
                    " INTEGER PRIMARY KEY AUTOINCREMENT, " + "folder_name" +
                    " TEXT );";
            db.execSQL(CREATE_FOLDER_TABLE);
            // Adds folder_id to existing items so they can be tied to a folder; old rows keep it
            // NULL.
            db.execSQL("ALTER TABLE " + "items_table" + " ADD COLUMN " + "folder_id" + " TEXT ");

        }
    }

    /**
     * Left empty so that opening with a lower version does not raise the exception that
     * SQLiteOpenHelper's default onDowngrade throws; the tables stay as they are.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        opened = true;
        // On Android 9 (API 28) and later, this switches the connection out of write-ahead logging
        // mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            db.disableWriteAheadLogging();
        }
    }
}
