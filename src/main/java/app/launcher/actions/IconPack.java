/*
 * Builds a package-to-drawable-name map from the pack's appfilter, then resolves those names
 * against the pack's resources. context and packName must be set before the first getIcon, because
 * load reads both. load runs once, on the first lookup.
 */
package app.launcher.actions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.util.HashMap;

/**
 * An installed icon pack (the common launcher format): its appfilter.xml maps components to
 * drawables of the pack. getIcon gives the pack's drawable for a package, or null.
 */
public class IconPack {
    public Context context;
    public String packName;
    public HashMap<String, String> drawables;
    public Resources packResources;

    /**
     * A name found in the map is resolved to a drawable id in the pack. An id of 0 means the pack
     * has no drawable by that name, so the result is null.
     */
    public Drawable getIcon(String packageName) {
        // A failed load still leaves an empty map, so it is not retried and every lookup returns
        // null.
        if (drawables == null) {
            load();
        }
        String drawableName = drawables.get(packageName);
        // packResources is null when the pack could not be opened.
        if (drawableName == null || packResources == null) {
            return null;
        }
        int id = packResources.getIdentifier(drawableName, "drawable", packName);
        return id == 0 ? null : packResources.getDrawable(id, null);
    }

    public void load() {
        drawables = new HashMap<>();
        try {
            packResources = context.getPackageManager().getResourcesForApplication(packName);
            XmlPullParser parser;
            // The compiled XML resource is tried first; only when it is absent is the raw asset
            // file parsed as UTF-8.
            int id = packResources.getIdentifier("appfilter", "xml", packName);
            if (id != 0) {
                parser = packResources.getXml(id);
            } else {
                InputStream stream = packResources.getAssets().open("appfilter.xml");
                parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(stream, "utf-8");
            }
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                    String component = parser.getAttributeValue(null, "component");
                    String drawable = parser.getAttributeValue(null, "drawable");
                    // component reads "ComponentInfo{package/activity}".
                    if (component != null && drawable != null && component.startsWith("ComponentInfo{")
                            && component.contains("/")) {
                        // 14 is the length of "ComponentInfo{", so
                        // "ComponentInfo{com.a/com.a.Main}" gives com.a. Only the package is kept
                        // and the activity part is dropped.
                        String pkg = component.substring(14, component.indexOf('/'));
                        // The first entry for a package wins; later entries for its other
                        // activities are ignored.
                        if (!drawables.containsKey(pkg)) {
                            drawables.put(pkg, drawable);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A missing pack, a missing appfilter or bad XML keeps whatever entries were parsed
            // before the failure.
            e.printStackTrace();
        }
    }
}
