package app.launcher.actions;

/**
 * One row of triggers_table: uid = trigger_id, extra = trigger_target (a zone id),
 * kind = trigger_position (left, right, top or bottom), iconData = trigger_enabled,
 * packageName = trigger_length, label = trigger_thickness, className = trigger_offset.
 */
public class AppEntry2 {
    public String uid;
    public String extra;
    public String kind;
    public int iconData;
    public String packageName;
    public String label;
    public String className;
}
