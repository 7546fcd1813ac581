/*
 * Holds state only: the context and the map stay null until code outside this class assigns them.
 */
package iconpacks;

import android.content.Context;

import java.util.HashMap;

/**
 * The installed icon packs, keyed by package name. The settings page sets the context and fills
 * the map.
 */
public class IconPackManager {
    public Context context;
    public HashMap<String, IconPackInfo> packs;
}
