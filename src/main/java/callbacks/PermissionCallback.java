/*
 * PermissionUtils.request calls exactly one of these methods each time it runs.
 */
package callbacks;

import java.util.List;

/**
 * Answer of a permission request: all granted, or the permissions that were denied.
 */
public interface PermissionCallback {
    void onGranted();

    void onDenied(List<String> deniedPermissions);
}
