/*
 * Routes the camera permission check for BarcodeActivity. getPermissionWithCheck either runs
 * getPermission at once, shows the rationale, or asks the system, and onRequestPermissionsResult
 * maps the answer to getPermission or showNeverAskForCamera.
 */
package com.melvovia.app.card;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class BarcodeActivityPermissionsDispatcher {

  private static final int REQUEST_GETPERMISSION = 0;

  private static final String[] PERMISSION_GETPERMISSION = {"android.permission.CAMERA"};

  private BarcodeActivityPermissionsDispatcher() {
  }

  static void getPermissionWithCheck(BarcodeActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GETPERMISSION)) {
      target.getPermission();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETPERMISSION)) {
        target.showRationaleForCamera(new GetPermissionPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_GETPERMISSION, REQUEST_GETPERMISSION);
      }
    }
  }

  static void onRequestPermissionsResult(BarcodeActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_GETPERMISSION:
        // For apps targeting below API 23, the current permission state is checked rather than
        // relying only on grantResults; if the permission is still missing, nothing runs.
        if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_GETPERMISSION)) {
          return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.getPermission();
        } else {
          // A plain denial that can still be explained again does nothing; only when no rationale
          // would be shown is the never-ask handler called.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETPERMISSION)) {
            target.showNeverAskForCamera();
          }
        }
        break;
      default:
        break;
    }
  }

  private static final class GetPermissionPermissionRequest implements PermissionRequest {
    /**
     * The weak reference keeps a pending rationale request from holding on to a destroyed
     * activity; proceed does nothing once the activity has been collected.
     */
    private final WeakReference<BarcodeActivity> weakTarget;

    private GetPermissionPermissionRequest(BarcodeActivity target) {
      this.weakTarget = new WeakReference<BarcodeActivity>(target);
    }

    @Override
    public void proceed() {
      BarcodeActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_GETPERMISSION, REQUEST_GETPERMISSION);
    }

    @Override
    public void cancel() {
    }
  }
}
