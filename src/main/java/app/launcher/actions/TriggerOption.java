/*
 * Holds a trigger option's name, color, id and blocks count.
 */
package app.launcher.actions;

public class TriggerOption {
    public String name;
    public String color;
    public int id;
    public int blocksCount;
}
