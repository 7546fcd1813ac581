/*
 * Handles the click only for haptic feedback; the on/off logic lives in a separate checked-change
 * listener.
 */
package listeners;

import android.view.View;

import com.midarix.zonelauncher.activities.EditorActivity;

/**
 * A tap on the service switch gives the same short vibration as the editor's other buttons; the
 * switch's state change is handled by ServiceSwitchCheckedListener.
 */
public class ServiceSwitchClickListener implements View.OnClickListener {
    public final EditorActivity editor;

    public ServiceSwitchClickListener(EditorActivity editor) {
        this.editor = editor;
    }

    @Override
    public void onClick(View v) {
        editor.vibrate();
    }
}
