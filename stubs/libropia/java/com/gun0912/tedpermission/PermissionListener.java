/*
 * Stand-in for TedPermission 2.x (com.gun0912.tedpermission.PermissionListener). Maven Central serves only
 * TedPermission 3.x, which has no TedPermission.with(Context) and needs AndroidX beside this app's support library.
 */
package com.gun0912.tedpermission;

import java.util.List;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
