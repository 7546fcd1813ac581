package com.gun0912.tedpermission;

import java.util.List;

/**
 * Stand-in for the TedPermission library's listener (the 2.x library is not served here):
 * onPermissionGranted when every requested permission is held, onPermissionDenied with the others.
 */
public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
