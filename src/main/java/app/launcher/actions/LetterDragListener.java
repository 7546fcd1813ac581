/*
 * One listener per index letter, holding its neighbours for the preview. It reacts only to drag
 * events and writes to mainService fields shared with other listeners: dragActive, the preview
 * views and the index params.
 */
package app.launcher.actions;

import android.view.DragEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.midarix.zonelauncher.mainService;

/**
 * A letter of the index: entering it shows the letter with its neighbours and fills the grid with
 * the installed apps whose label starts with it; a drop on it closes the panel.
 */
public class LetterDragListener implements View.OnDragListener {
    public mainService service;
    public String letter, prevLetter, nextLetter;

    public LetterDragListener(mainService service, String letter, String prevLetter, String nextLetter) {
        this.service = service;
        this.letter = letter;
        this.prevLetter = prevLetter;
        this.nextLetter = nextLetter;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_ENTERED:
                // Set when a letter is entered; this listener never clears it.
                service.dragActive = true;
                // The letter under the finger is enlarged to 1.5 times its size; exit and drop put
                // it back to 1.
                v.setScaleX(1.5f);
                v.setScaleY(1.5f);
                service.letterTitleText.setText(letter);
                service.beforeLetterText.setText(prevLetter);
                service.afterLetterText.setText(nextLetter);
                service.letterTitleContainer.setVisibility(View.VISIBLE);
                // The index widens while the finger is on it; the root and grid listeners put the
                // saved params back when the drag leaves it.
                if (service.lettersIndexWrapper.getLayoutParams() == service.lettersIndexParams) {
                    RelativeLayout.LayoutParams wide = new RelativeLayout.LayoutParams(service.lettersIndexParams);
                    wide.width = service.lettersIndexParams.width * 3;
                    service.lettersIndexWrapper.setLayoutParams(wide);
                }
                // Clears the zone labels and lifts the item limit for the letter's list.
                service.selectCategory(0);
                // The grid is filtered only once the full app list is loaded; before that it stays
                // as selectCategory left it.
                if (mainService.allApps != null) {
                    // A new task is started each time a letter is entered.
                    new mainService.FilterAppsTask().execute(letter);
                }
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                v.setScaleX(1f);
                v.setScaleY(1f);
                service.letterTitleContainer.setVisibility(View.GONE);
                break;
            case DragEvent.ACTION_DROP:
                v.setScaleX(1f);
                v.setScaleY(1f);
                service.letterTitleContainer.setVisibility(View.GONE);
                // A drop on a letter closes the whole window, not just the preview.
                service.hideWindow();
                break;
        }
        // Returning true for every event, including the drag start, keeps this view receiving the
        // drag's later events.
        return true;
    }
}
