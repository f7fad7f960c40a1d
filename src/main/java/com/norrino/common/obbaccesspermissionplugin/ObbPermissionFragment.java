/*
 * Keeps one headless fragment attached to the current Unity activity, which asks for
 * READ_EXTERNAL_STORAGE and keeps prompting with a dialog until the permission is granted.
 * getInstance creates and attaches the fragment, and checkPermissionsAndShowAlert shows the OK
 * dialog when the permission is missing. Pressing OK requests the permission.
 * onRequestPermissionsResult and onResume then show the OK dialog when the system reports a
 * rationale, or the settings dialog otherwise, and dismiss any dialog once access is granted.
 * alertIsShowing and shouldShowAlert are shared by all these paths. Cancelling either dialog
 * finishes the activity.
 */
package com.norrino.common.obbaccesspermissionplugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

public class ObbPermissionFragment extends Fragment {
    public static final String TAG = "ObbPermission";

    /**
     * Passed to requestPermissions; onRequestPermissionsResult only logs the code and handles
     * every result the same way.
     */
    public static final int RequestCode = 333;

    private Activity mActivity;
    /**
     * Set before a dialog is posted and cleared by a button or cancel; while it is true, both Show
     * methods build no new dialog, so dialogs do not stack.
     */
    private boolean alertIsShowing = false;
    /**
     * Set whenever a check or a result finds the permission missing, and cleared when OK is
     * pressed; onResume prompts again only while it is true, so returning from settings without
     * granting brings a dialog back.
     */
    private boolean shouldShowAlert = false;
    /**
     * Holds the most recent dialog so that a later grant can dismiss it from onResume,
     * checkPermissionsAndShowAlert or onRequestPermissionsResult.
     */
    AlertDialog alert;


    /**
     * commit() only schedules the attach, so the lifecycle callbacks work only once it has run; the
     * dialogs take their strings from mActivity and work before. With no current activity the
     * fragment is never attached and mActivity stays null.
     */
    public void InitObbPermissionFragment(){
        mActivity = UnityPlayer.currentActivity;

        if (mActivity != null){
            android.app.FragmentManager fm = mActivity.getFragmentManager();
            fm.beginTransaction().add(this, "PermissionFragment").commit();
        } else {
            Log.e(TAG, "InitPermissionFragment failed. Context is null");
        }
    }

    /**
     * Created lazily by getInstance; the OK button in ShowAlertAllow sends its permission request
     * through this static reference.
     */
    static ObbPermissionFragment instance;

    /**
     * The first call creates and attaches the fragment; later calls return the same object, even
     * if the attach was skipped because there was no activity.
     */
    public static ObbPermissionFragment getInstance(){
        if(instance == null){
            instance = new ObbPermissionFragment();
            instance.InitObbPermissionFragment();
        }
        return instance;
    }

    public boolean alertIsShowing(){
        return alertIsShowing;
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        if(mActivity != null) {
            Log.i(TAG, "mActivity != null");
            // Example: the user chose "don't ask again", opened settings, then came back without
            // granting; the rationale is now false, so the settings dialog appears again.
            if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowAlert) {
                    Log.i(TAG, "no permissions shouldShowAlert");
                    if (shouldShowRequestPermissionRationale(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}))
                    {
                        ShowAlertAllow();
                    }
                    else
                    {
                        ShowAlertSettings();
                    }
                }
            } else{
                // The permission was granted while the app was away, for example in system
                // settings, so the leftover dialog is removed.
                if(alert != null){
                    Log.i(TAG, "Dismiss dialog on Resume. Permission granted.");
                    alert.dismiss();
                }
            }
        } else{
            Log.i(TAG, "mActivity == null");
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach");
        super.onDetach();
    }

    /**
     * Returns true when access is already granted, after dismissing any dialog; otherwise it shows
     * the OK dialog and returns false. It reads mActivity, so getInstance must have found an
     * activity.
     */
    public boolean checkPermissionsAndShowAlert(){
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if(alert != null){
                Log.i(TAG, "Dismiss dialog. Permission granted.");
                alert.dismiss();
            }
            return true;
        }else{
            shouldShowAlert = true;
            Log.i(TAG, "shouldShowAlert == " + shouldShowAlert);
            if(shouldShowAlert){
                ShowAlertAllow();
            }
            return false;
        }
    }


    /**
     * The message is formatted with the host's app_name, looked up by name in the host package.
     * Any failure, such as a missing app_name, is only logged and no dialog appears.
     */
    void ShowAlertSettings(){
        final String message;
        final String buttonTitle;
        try {
            Resources resources = mActivity.getResources();
            // The host app's name is passed as the format argument of ObbAccessPermissionMessage.
            message = String.format(resources.getString(R.string.ObbAccessPermissionMessage), resources.getString(resources.getIdentifier("app_name", "string", mActivity.getPackageName())));
            buttonTitle = resources.getString(R.string.ObbAccessPermissionSettingsButton);
            // The flag is set on the calling thread before the runnable is posted, so a second
            // call made before the dialog is built still sees it and skips.
            if(alertIsShowing == false) {
                alertIsShowing = true;


                // Dialogs must be built and shown on the UI thread, and callers may be on another
                // thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                        builder.setMessage(message).setCancelable(true)
                                .setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        alertIsShowing = false;
                                        // Opens the system details screen for this package, where
                                        // the user can grant the permission by hand; onResume
                                        // checks again on return.
                                        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        i.setData(Uri.parse("package:" + mActivity.getPackageName()));
                                        startActivity(i);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        Log.i(TAG, "Cancel dialog.");
                                        if(alert != null){
                                            alert.dismiss();
                                        }
                                        // setCancelable(true) lets back or an outside tap cancel
                                        // the dialog, which closes the activity instead of
                                        // continuing without the permission.
                                        mActivity.finish();
                                        alertIsShowing = false;
                                    }
                                });
                        alert = builder.create();
                        alert.show();
                        Log.i(TAG, "Show dialog with settings.");
                    }
                });
            }
        } catch (Exception e){
            Log.e(TAG, e.getMessage(), e);
        }
    }

    void ShowAlertAllow(){
        final String message;
        final String buttonTitle;
        try {
            Resources resources = mActivity.getResources();
            message = String.format(resources.getString(R.string.ObbAccessPermissionMessage), resources.getString(resources.getIdentifier("app_name", "string", mActivity.getPackageName())));
            buttonTitle = resources.getString(android.R.string.ok);
            if(alertIsShowing == false) {
                alertIsShowing = true;

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                        builder.setMessage(message).setCancelable(true)
                                .setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        Log.i(TAG, "shouldShowAlert = false");
                                        shouldShowAlert = false;
                                        alertIsShowing = false;
                                        // Clearing shouldShowAlert first keeps onResume after the
                                        // system prompt from stacking a dialog; the outcome is
                                        // handled in onRequestPermissionsResult.
                                        ObbPermissionFragment.instance.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, RequestCode);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        Log.i(TAG, "Cancel dialog.");
                                        if(alert != null){
                                            alert.dismiss();
                                        }
                                        mActivity.finish();
                                        alertIsShowing = false;
                                    }
                                });
                        alert = builder.create();
                        alert.show();
                        Log.i(TAG, "Show dialog with ok.");
                    }
                });
            }
        } catch (Exception e){
            Log.e(TAG, e.getMessage(), e);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult" + requestCode);
        // An empty grantResults counts as not granted. Examples: [GRANTED] gives true, [] gives
        // false, [GRANTED, DENIED] gives false.
        boolean haveAllPermissions = true;
        if (grantResults.length < 1){
            haveAllPermissions = false;
        }
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) haveAllPermissions = false;
        }


        if (haveAllPermissions) {
            Log.i(TAG, "Permission granted.");
            if(alert != null){
                Log.i(TAG, "Dismiss dialog on Resume. Permission granted.");
                alert.dismiss();
            }
        }
        else {
            shouldShowAlert = true;
            Log.i(TAG, "Permission NOT granted.");
            // After a plain denial the rationale is true, so the OK dialog asks again; after
            // "don't ask again" it is false, and another request would not show a prompt, so the
            // user is sent to settings instead.
            if (shouldShowRequestPermissionRationale(mActivity, permissions)) {
                Log.i(TAG, "shouldShowRequestPermissionRationale");
                ShowAlertAllow();
            }
            else
            {
                Log.i(TAG, "not shouldShowRequestPermissionRationale");
                ShowAlertSettings();
            }
        }
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    /**
     * Returns true if any listed permission wants a rationale; an empty array returns false.
     */
    public boolean shouldShowRequestPermissionRationale(Activity activity, String[] permissions) {
        if (permissions.length < 1){
            return  false;
        }

        for(String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) return true;
        }

        return false;
    }


}
