/*
 * Checks runtime permissions and starts the platform request flow, reporting each outcome through
 * a PermissionCallback that also supplies the permission list and request code. checkAndRequest
 * reports the current state at once and may start a system request. The system's answer reaches
 * the callback only when handleRequestResult is given that result with the same callback. It then
 * checks the request code and every grant before reporting again.
 */
package com.eldanor.sidebar.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class PermissionUtils {

    /**
     * One object supplies both the inputs of a request and its two outcome handlers, tying the
     * request to its later result.
     */
    public interface PermissionCallback {
        void onPermissionsGranted();

        void onPermissionsDenied();

        String[] getPermissions();

        int getRequestCode();
    }

    // set once a permission request has been started
    public static boolean requestPending = false;

    /**
     * onPermissionsDenied fires right away whenever any permission is missing, even when a request is
     * started. A later grant arrives only through handleRequestResult.
     */
    public static void checkAndRequest(Activity activity, PermissionCallback callback) {
        if (ensurePermissions(activity, callback.getPermissions(), callback.getRequestCode())) {
            callback.onPermissionsGranted();
        } else {
            callback.onPermissionsDenied();
        }
    }

    /**
     * Returns the state before any request. A request starts only when permissions are missing and
     * none of them needs a rationale; if any does, nothing is requested and the caller sees only
     * the denial.
     */
    private static boolean ensurePermissions(Activity activity, String[] permissions, int requestCode) {
        boolean isGranted = hasAllPermissions(activity, permissions);
        if (!isGranted) {
            boolean rational = false;

            for(int i = 0; i < permissions.length; i++){
                // OR-accumulates over all permissions: one permission needing a rationale is
                // enough to skip the request for the whole set.
                rational |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]);
            }

            if (!rational) {
                requestPermissions(activity, permissions, requestCode);
            }
        }
        return isGranted;
    }


    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        requestPending = true;
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static boolean hasAllPermissions(Activity activity, String[] permissions) {
        // Permissions are granted at install time before M
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // An empty permissions array passes the loop and counts as all granted.
            for(int i = 0; i < permissions.length; i++){
                if (ContextCompat.checkSelfPermission(activity, permissions[i]) == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    public static void handleRequestResult(int requestCode, String[] permissions, int[] grantResults, PermissionCallback callback) {
        // A result for another request code is reported as a denial rather than dropped, so the
        // callback hears about every result passed in.
        if(requestCode != callback.getRequestCode()) {
            Log.w(PermissionUtils.class.getSimpleName(), "unknown requestCode: " + requestCode + " Callback: " + callback.getRequestCode());
            callback.onPermissionsDenied();
            return;
        }
        // Any length mismatch, or no result at all (an interrupted request), counts as denied.
        // onPermissionsGranted needs every single result to be granted.
        if (permissions.length == grantResults.length && grantResults.length > 0) {

            for(int i = 0; i < grantResults.length; i++){
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    callback.onPermissionsDenied();
                    return;
                }
            }
            callback.onPermissionsGranted();
        } else {
            Log.w(PermissionUtils.class.getSimpleName(), "result doesn't match: " + permissions.length + " result: " + grantResults.length);
            callback.onPermissionsDenied();
        }
    }


}
