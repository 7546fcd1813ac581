/*
 * Opens the zone form with an explicit intent from the editor activity itself, so the form joins
 * the editor's task and Back returns to the editor.
 */
package listeners;

import android.content.Intent;
import android.view.View;

import com.midarix.zonelauncher.activities.AddCategoryActivity;
import com.midarix.zonelauncher.activities.EditorActivity;

/**
 * The "+" button at the end of the zone strip: opens the zone form with no extras, for a new zone.
 */
public class AddCategoryClickListener implements View.OnClickListener {
    public final EditorActivity editor;

    public AddCategoryClickListener(EditorActivity editor) {
        this.editor = editor;
    }

    @Override
    public void onClick(View v) {
        editor.startActivity(new Intent(editor, AddCategoryActivity.class));
    }
}
