package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper class for requesting and handling permission requests
 */
public class PermissionHandler {
  public interface PermissionCallback {
    void onPermissionGranted();
    void onPermissionDenied();
  }

  /**
   * Holds the callback and the matching rule for a request until its response arrives.
   */
  private class PendingPermission {
    public PermissionCallback callback;
    public boolean requireAll;

    public PendingPermission(PermissionCallback callback, boolean requireAll) {
      this.callback = callback;
      this.requireAll = requireAll;
    }
  }

  Activity activity;
  AtomicInteger lastRequestIndex;
  Map<Integer, PendingPermission> pendingRequests;

  public PermissionHandler(Activity activity) {
    this.activity = activity;
    this.lastRequestIndex = new AtomicInteger(0);
    this.pendingRequests = new ConcurrentHashMap<Integer, PendingPermission>();
  }

  /**
   * Checks to see if any or all of a list of permission strings is allowed or not. If
   * all or any one of the permissions is denied, requests permission via the native
   * permission system, first showing a standard "allow this please" dialog with the
   * given rationale and allow/cancel buttons where a rationale should be shown.
   *
   * If every permission in @ permissions is granted or, if @ requireAll is false, any one
   * of the @ permissions is granted, the callback's onPermissionGranted method is called.
   * Otherwise, the callback receives a onPermissionDenied call.
   * @param permissions List of permissions to check and if needed, request
   * @param requireAll if every item of @ permissions is required for full success
   */
  public void requestPermission(String rationale, final String permissions[], final PermissionCallback callback) {
    requestPermission(rationale, permissions, callback, false);
  }
  public void requestPermission(String rationale, final String permissions[], final PermissionCallback callback,
      final boolean requireAll) {
    // Below API level 23, permissions are granted at install time, so there is nothing to ask for.
    if (!Utils.apiLevelCheck(Build.VERSION_CODES.M)) {
      callback.onPermissionGranted();
      return;
    }

    // If all permission strings are already granted, immediately succeed.
    int granted = 0;
    for (String permission : permissions) {
      if (hasPermission(activity, permission)) {
        granted++;
      } else if (requireAll) break;
    }
    // && binds tighter than ||. An empty permissions array passes here only when requireAll is
    // true, because 0 >= 0.
    if (requireAll && granted >= permissions.length || !requireAll && granted > 0) {
      callback.onPermissionGranted();
      return;
    }

    // At least one permission string was denied, so we need to show a dialog and request them.
    // First, check if the user has declined them before; if so, explain the rationale first.
    boolean were_denied = false;
    for (String permission : permissions) {
      // True when the user has denied this permission before but has not chosen to stop being
      // asked.
      if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
        were_denied = true;
        break;
      }
    }
    if (were_denied) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(SyncEngine.localizeString(activity, "Permission Requested"));
      builder.setMessage(rationale);
      builder.setPositiveButton(SyncEngine.localizeString(activity, "Allow"), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          performRequest(permissions, callback, requireAll);
        }
      });
      builder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          callback.onPermissionDenied();
        }
      });
      // Not cancelable, so the dialog can only close through Allow or Cancel, and the callback
      // always gets exactly one of its two calls.
      builder.setCancelable(false);
      AlertDialog alert = builder.create();
      alert.show();
    } else {
      performRequest(permissions, callback, requireAll);
    }
  }

  /**
   * Checks to see if the given permission @ request was fulfilled from @ results and
   * invokes the pending PermissionCallback given in the corresponding requestPermission
   * call. If @ request was not pending, nothing happens.
   * This method should be called from the application's onRequestPermissionsResult.
   */
  public void handleRequestResponse(int request, String permissions[], int[] results) {
    boolean passed = true;
    // Request codes not issued by performRequest, or already answered, have no entry and are
    // ignored.
    PendingPermission pending = pendingRequests.get(request);
    if (pending == null) {
      return;
    }
    // An empty results array means the system dialog was interrupted before the user answered, so
    // it counts as a denial.
    if (results.length > 0) {
      int accepted_count = 0;
      for (int result : results) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          // With requireAll, the first non-granted result fails the whole request.
          if (pending.requireAll) {
            passed = false; break;
          }
        } else {
          accepted_count++;
        }
      }
      // Without requireAll, one grant is enough: results [denied, granted] pass, while [denied,
      // denied] fail.
      if (!pending.requireAll && accepted_count == 0) {
        passed = false;
      }
    } else {
      passed = false;
    }

    // Unblock the pending callback.
    if (passed) {
      pending.callback.onPermissionGranted();
    } else {
      pending.callback.onPermissionDenied();
    }

    // Dispose of the outstanding permission request data.
    pendingRequests.remove(request);
  }

  /**
   * Returns true if the given permission is granted, false otherwise.
   */
  public static boolean hasPermission(Context ctx, String permission) {
    return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Checks to see if any of a list of permission strings is allowed or not.
   */
  public static boolean hasAnyPermission(Context ctx, String[] permissions) {
    int grant_count = 0;
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED) {
        grant_count++;
      }
    }
    // An empty array returns false.
    return grant_count > 0;
  }

  /**
   * Checks to see if all of a list of permission strings is allowed or not.
   */
  public static boolean hasAllPermissions(Context ctx, String[] permissions) {
    int grant_count = 0;
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED) {
        grant_count++;
      } else break;
    }
    // An empty array returns true.
    return grant_count >= permissions.length;
  }

  protected void performRequest(final String permissions[], final PermissionCallback callback,
      final boolean require_all) {
    // Codes start at 1 and come from an AtomicInteger, so two calls never share a code.
    int request_code = lastRequestIndex.incrementAndGet();
    pendingRequests.put(request_code, new PendingPermission(callback, require_all));
    // The entry is stored before the system request so the result, which arrives later through
    // onRequestPermissionsResult, can find it by request code.
    ActivityCompat.requestPermissions(activity, permissions, request_code);
  }
}
