package app.launcher.actions;

import android.view.View;

import com.midarix.zonelauncher.Editor;

/**
 * Switches the editor to the tapped category.
 */
public class CategorySelectListener implements View.OnClickListener
{
    public final Editor editor;

    public final int position;

    public CategorySelectListener(Editor editor, int position)
    {
        this.editor = editor;
        this.position = position;
    }

    @Override
    public void onClick(View view)
    {
        // Tapping the category already shown does not reload anything.
        if (this.editor.catId != this.position)
        {
            this.editor.catId = this.position;
            this.editor.loadItems(false, this.position, false, true);
        }
    }
}
