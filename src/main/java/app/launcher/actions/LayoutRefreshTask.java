/*
 * Order matters. The metrics are updated first so that landscape and the sizes are current, then
 * each trigger window is placed, then the main window, grid and hand mode are redone, and
 * visibility is set last. The trigger lists are parallel: index i of triggerViews matches index i
 * of each params list.
 */
package app.launcher.actions;

import android.view.View;
import android.widget.RelativeLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.mainService;

/**
 * Runs after a rotation: measures the screen again, switches each trigger window to the size and
 * place kept for the new orientation, re-lays the main window and the grid, and hides the
 * triggers in landscape when landscape_disabled is set.
 */
public class LayoutRefreshTask implements Runnable {
    public mainService service;

    public LayoutRefreshTask(mainService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.updateScreenMetrics();
        for (int i = 0; i < service.triggerViews.size(); i++) {
            View trigger = service.triggerViews.get(i);
            RelativeLayout movable = trigger.findViewById(R.id.movable);
            try {
                // Landscape uses the B layout params and triggerParams; portrait uses the A layout
                // params and triggerOffsetParams.
                if (service.landscape) {
                    movable.setLayoutParams(service.triggerLayoutParamsB.get(i));
                    mainService.windowManager.updateViewLayout(trigger, service.triggerParams.get(i));
                } else {
                    movable.setLayoutParams(service.triggerLayoutParamsA.get(i));
                    mainService.windowManager.updateViewLayout(trigger, service.triggerOffsetParams.get(i));
                }
            } catch (Exception e) {
                // A failure on one trigger is recorded and the loop goes on with the rest.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        service.showWindow(true);
        service.setupGridLayout();
        service.applySmallHandMode();
        // Triggers are always shown in portrait. In landscape they are shown only when
        // landscape_disabled is false or unset.
        service.setTriggerViewsVisible(!(service.landscape
                && mainService.preferences.getBoolean("landscape_disabled", false)));
    }
}
