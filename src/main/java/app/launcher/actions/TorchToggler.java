/*
 * Toggles the flashlight once the camera permission is granted, as a TedPermission listener. It
 * inverts the on/off flag shared through mainService.instance and applies the new state to each
 * camera that reports a flash unit. After that it stores the flag. Any exception shows its message
 * in a toast, and denial shows a toast without changing the state.
 */
package app.launcher.actions;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.midarix.zonelauncher.mainService;

import java.util.List;

public final class TorchToggler implements PermissionListener {
    public final Context context;

    public TorchToggler(Context context) {
        this.context = context;
    }

    @Override
    public void onPermissionGranted() {
        CameraManager manager = null;
        try {
            manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (manager != null) {
                // The on/off state is read from and written back to
                // mainService.instance.torchOn, once per press for every camera.
                boolean torchOn = !mainService.instance.torchOn;
                for (String id : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                    Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    // Cameras without a flash unit are skipped.
                    if (flashAvailable) {
                        manager.setTorchMode(id, torchOn);
                    }
                }
                // Stored only after the loop, so if setTorchMode throws, the flag keeps its old
                // value and the next press tries the same state again.
                mainService.instance.torchOn = torchOn;
            }
        } catch (Exception e) {
            Toast.makeText(context, "Torch Failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onPermissionDenied(List<String> deniedPermissions) {
        // Denial leaves the torch and the stored flag untouched.
        Toast.makeText(context, "Can't start the torch.", Toast.LENGTH_SHORT).show();
    }
}
