/*
 * Reads mainService's static adapter and grid after the filter task, and sets the scroll
 * indicators and fading edges from what is fully visible. It does nothing until the adapter, the
 * grid and its layout manager all exist.
 */
package app.launcher.actions;

import androidx.recyclerview.widget.GridLayoutManager;

import com.midarix.zonelauncher.mainService;

/**
 * Runs after a list is loaded: shows each scroll area only when the grid holds items beyond that
 * end, and fades the edges only when the grid can scroll.
 */
public class EdgeFadeUpdater implements Runnable {
    public mainService.FilterAppsTask task;

    public EdgeFadeUpdater(mainService.FilterAppsTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (mainService.appAdapter == null || mainService.recyclerView == null) {
            return;
        }
        GridLayoutManager layoutManager = (GridLayoutManager) mainService.recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        int count = mainService.appAdapter.getItemCount();
        int last = layoutManager.findLastCompletelyVisibleItemPosition();
        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        // With 20 items and index 11 as the last fully visible one, moreAfter is true. A result of
        // -1 means no item is fully visible, so no bottom area shows, and an empty list never
        // shows either. moreBefore needs the first fully visible index to be above 0.
        boolean moreAfter = count > 0 && last != -1 && last < count - 1;
        boolean moreBefore = first > 0;
        mainService.setBottomScrollVisible(moreAfter);
        mainService.setTopScrollVisible(moreBefore);
        mainService.recyclerView.setVerticalFadingEdgeEnabled(moreAfter || moreBefore);
    }
}
