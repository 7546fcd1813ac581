/*
 * Reacts only to the first touch of a gesture on an edge trigger. It prepares the service's views
 * and the zone named by the trigger config's target, then hands the gesture over to the platform's
 * drag-and-drop system with the shadow view as its image.
 */
package app.launcher.actions;

import android.content.ClipData;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.midarix.zonelauncher.mainService;

/**
 * Touch on an edge trigger: shows the main window, selects the trigger's target zone and starts
 * the platform drag that the drag listeners of the panel and its items wait for. The ring in the
 * shadow window is the drag shadow.
 */
public class TriggerTouchListener implements View.OnTouchListener {
    public mainService service;
    public AppEntry2 config;

    public TriggerTouchListener(mainService service, AppEntry2 config) {
        this.service = service;
        this.config = config;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Move and up events are not consumed here, so only ACTION_DOWN starts a drag and a drag
        // starts once per touch.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        service.mainView.setVisibility(View.VISIBLE);
        mainService.recyclerView.setVisibility(View.VISIBLE);
        // target must hold a decimal zone index such as "2"; any other text makes parseInt throw
        // NumberFormatException before the drag starts.
        service.selectCategory(Integer.parseInt(config.target));
        service.dragInProgress = true;

        ClipData data = ClipData.newPlainText("trigger", config.target);
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(service.shadowView);
        // startDragAndDrop exists from API 24; older devices take the deprecated startDrag with
        // the same clip, shadow, no local state and no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            v.startDragAndDrop(data, shadowBuilder, null, 0);
        } else {
            v.startDrag(data, shadowBuilder, null, 0);
        }
        return true;
    }
}
