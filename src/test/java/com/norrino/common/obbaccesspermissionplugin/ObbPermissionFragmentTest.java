/*
 * Checks the storage-permission flow of ObbPermissionFragment on a Robolectric activity. A granted
 * permission returns true at once. Otherwise an alert explains the need, and its OK button makes
 * the system request with code 333. A later denial shows the dialog again: with OK when a
 * rationale is due, or with a Settings button that opens the app's details page when not. A grant,
 * or resuming with the permission granted, closes the dialog, and cancelling it finishes the
 * activity.
 */
package com.norrino.common.obbaccesspermissionplugin;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ObbPermissionFragmentTest {
    private static final String[] STORAGE = {READ_EXTERNAL_STORAGE};
    private ActivityController<Activity> controller;
    private Activity activity;
    private ObbPermissionFragment fragment;

    @Before
    public void setUp() {
        // The fragment is kept in a static field, and clearing it keeps an earlier test's fragment
        // from being reused; the looper is idled afterwards so pending main-thread fragment work
        // runs first.
        ObbPermissionFragment.instance = null;
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        UnityPlayer.currentActivity = activity;
        fragment = ObbPermissionFragment.getInstance();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void clickOk(String button) {
        AlertDialog dialog = dialog();
        // The positive button's label tells which dialog is showing: OK asks again, while Settings
        // leads to the app details page.
        assertEquals(button, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertSystemAsked() {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(333, asked.requestCode);
        assertArrayEquals(STORAGE, asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
    }

    @Test
    public void grantedReturnsTrueWithoutDialog() {
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        assertTrue(fragment.checkPermissionsAndShowAlert());
        assertNull(dialog());
    }

    @Test
    public void deniedResultBringsRationaleOrSettingsDialog() {
        assertFalse(fragment.checkPermissionsAndShowAlert());
        String message = shadowOf(dialog()).getMessage().toString();
        assertTrue(message, message.startsWith("SatelliteTracker needs access to storage"));
        clickOk(activity.getString(android.R.string.ok));
        assertSystemAsked();

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        fragment.onRequestPermissionsResult(333, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        clickOk(activity.getString(android.R.string.ok));
        assertSystemAsked();

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, false);
        // An empty result array counts as not granted, and with no rationale due the dialog now
        // offers Settings.
        fragment.onRequestPermissionsResult(333, STORAGE, new int[0]);
        clickOk("Settings");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.norrino.SatelliteTracker"), settings.getData());
    }

    @Test
    public void grantDismissesDialog() {
        fragment.checkPermissionsAndShowAlert();
        fragment.onRequestPermissionsResult(333, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(dialog().isShowing());

        // setUp runs again for a fresh activity and fragment, to check the second way the dialog
        // closes.
        setUp();
        fragment.checkPermissionsAndShowAlert();
        assertTrue(dialog().isShowing());
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        // Pausing and resuming with the permission now granted closes the dialog without any
        // permission result.
        controller.pause().resume();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void cancelFinishesActivity() {
        fragment.checkPermissionsAndShowAlert();
        // Cancelling the dialog, rather than pressing a button, finishes the activity.
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
