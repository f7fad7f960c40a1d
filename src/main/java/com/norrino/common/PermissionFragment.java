/*
 * Runs one runtime-permission request through a fragment that has no view, then reports the
 * outcome. PermissionPlugin adds an instance built with the permissions, a request code and a
 * callback. onCreate asks the system, and onRequestPermissionsResult turns the grant results into
 * a status code for the callback. The fragment then removes itself.
 */
package com.norrino.common;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

import com.example.android.system.runtimepermissions.PermissionUtil;
import com.unity3d.player.UnityPlayer;

public class PermissionFragment extends Fragment {
    private static final String TAG = "Permission";
    private final int mRequestCode;
    private final String[] mIds;
    private final PermissionPlugin.IPermissionsRequestResult mCallback;

    /**
     * A fragment that the framework recreates comes through this constructor. mCallback is then
     * null, so onCreate removes the fragment without asking again.
     */
    public PermissionFragment() {
        mIds = null;
        mRequestCode = 0;
        mCallback = null;
    }

    public PermissionFragment(String[] ids, int requestCode, PermissionPlugin.IPermissionsRequestResult callback) {
        mIds = ids;
        mRequestCode = requestCode;
        mCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mCallback == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }

        // The result arrives in onRequestPermissionsResult.
        requestPermissions(mIds, mRequestCode);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The status is 0 when every permission was granted, 1 when some were denied and a
        // rationale may be shown, and 2 when some were denied and no rationale is to be shown.
        int statusCode;
        if (PermissionUtil.verifyPermissions(grantResults)) {
            statusCode = 0;
        } else {
            if (PermissionUtil.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permissions)) {
                Log.i(TAG, "shouldShowRequestPermissionRationale");
                statusCode = 1;
            } else {
                Log.i(TAG, "not shouldShowRequestPermissionRationale");
                statusCode = 2;
            }
        }

        mCallback.OnPermissionsResult(requestCode, statusCode);

        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
