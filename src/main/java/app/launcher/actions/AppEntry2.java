/*
 * A plain holder for one trigger row. enabled is its only numeric field; the size and place values
 * stay strings for callers to parse.
 */
package app.launcher.actions;

/**
 * One row of triggers_table, each field holding the trigger_ column of its name: target is a
 * zone id, position the edge (left, right, top or bottom), enabled 1 or 0, thickness in pixels,
 * and length and offset fractions of a screen side.
 */
public class AppEntry2 {
    public String id;
    public String target;
    public String position;
    public int enabled;
    public String length;
    public String thickness;
    public String offset;
}
