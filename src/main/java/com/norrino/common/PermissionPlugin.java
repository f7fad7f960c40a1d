/*
 * Lets callers check runtime permissions and request them on the current Unity activity. Each
 * request goes to a new PermissionFragment, which reports back through IPermissionsRequestResult
 * with the request code and a status code.
 */
package com.norrino.common;

import android.app.Activity;
import android.app.FragmentManager;
import android.util.Log;

import com.example.android.system.runtimepermissions.PermissionUtil;
import com.unity3d.player.UnityPlayer;

public class PermissionPlugin {
    public static final String TAG = "Permission";

    public PermissionPlugin() {
    }

    public boolean hasPermissions(String[] permissions) {
        Activity activity = UnityPlayer.currentActivity;
        return PermissionUtil.checkPermissions(activity, permissions);
    }

    public void requestPermissions(String[] permissions, int requestCode, IPermissionsRequestResult callback) {
        // An empty permission array or a null callback makes the call do nothing: no permission is
        // requested and no result is reported.
        if (permissions.length >= 1 && callback != null) {
            try {
                Activity activity = UnityPlayer.currentActivity;

                FragmentManager fragmentManager = activity.getFragmentManager();
                PermissionFragment permissionFragment = new PermissionFragment(permissions, requestCode, callback);
                // Container id 0 adds the fragment without a view; it exists only to receive the
                // permission result.
                fragmentManager.beginTransaction().add(0, permissionFragment).commit();
            } catch (Exception ex) {
                Log.i(TAG, String.format("unable to request permission: %s", ex.getMessage()));
                // If the fragment cannot be added, nothing was granted: the callback gets code 2,
                // the fragment's code for denied with no rationale to show.
                callback.OnPermissionsResult(requestCode, 2);
            }
        }
    }

    interface IPermissionsRequestResult {
        void OnPermissionsResult(int requestCode, int statusCode);
    }

}
