/*
 * A plain data holder with no logic; both fields are null until assigned.
 */
package iconpacks;

/**
 * One installed icon pack: its package name and its label as the launcher shows it.
 */
public class IconPackInfo {
    public String packageName;
    public String label;
}
