/*
 * A plain holder with public fields, filled by whichever code loads the rows; every stored value
 * is a string, position included.
 */
package app.launcher.actions;

import android.graphics.drawable.Drawable;

/**
 * One item: a row of items_table (an app, shortcut, action, folder or link in a zone or folder)
 * or of all_apps. name holds the package name, shortcut URI or action key; activity the activity
 * class or link address; icon a Base64 PNG.
 */
public class AppEntry {
    public String id;
    public String type;
    public String position;
    public String name;
    public String activity;
    public String label;
    public String icon;
    /**
     * A ready-made drawable for lists that show a loaded icon, as the bottom-panel app tab does,
     * instead of decoding icon.
     */
    public Drawable iconDrawable;
}
