/*
 * Switches the editor to another zone when its zone button is tapped, and remembers the zone shown
 * before.
 */
package app.launcher.actions;

import android.view.View;

import com.midarix.zonelauncher.activities.EditorActivity;

public class CategorySelectListener implements View.OnClickListener
{
    public final EditorActivity editor;

    public final int catId;

    public CategorySelectListener(EditorActivity editor, int catId)
    {
        this.editor = editor;
        this.catId = catId;
    }

    @Override
    public void onClick(View view)
    {
        // Tapping the zone already shown does nothing; otherwise prevCatId takes the old id before
        // currentCatId changes.
        if (this.editor.currentCatId != this.catId)
        {
            this.editor.prevCatId = this.editor.currentCatId;
            this.editor.currentCatId = this.catId;
            this.editor.loadCategory(this.catId, false, true);
        }
    }
}
