/*
 * Checks PermissionPlugin against a Robolectric activity published through
 * UnityPlayer.currentActivity. A request goes through the plugin, and the main looper is idled so
 * the PermissionFragment it adds gets attached. The test then feeds that fragment the system's
 * answer and collects each callback as "code:status" text. Statuses are pinned down case by case:
 * granted, denied, denied with a rationale due, and no activity.
 */
package com.norrino.common;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionPluginTest {
    private Activity activity;
    private final PermissionPlugin plugin = new PermissionPlugin();
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void hasPermissionsIsTrueOnlyWhenEveryOneIsGranted() {
        // Only CAMERA is granted, so adding RECORD_AUDIO makes the check fail: every permission in
        // the array must be granted.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(plugin.hasPermissions(new String[]{CAMERA}));
        assertFalse(plugin.hasPermissions(new String[]{CAMERA, RECORD_AUDIO}));
    }

    private PermissionFragment request(String[] permissions, int code) {
        plugin.requestPermissions(permissions, code, (requestCode, status) -> results.add(requestCode + ":" + status));
        // The fragment is added asynchronously, so the main looper is idled before looking for it;
        // the first fragment found is returned, or null when none was added.
        shadowOf(Looper.getMainLooper()).idle();
        return (PermissionFragment) activity.getFragmentManager().getFragments().stream().findFirst().orElse(null);
    }

    @Test
    public void requestPermissionsAsksTheSystemAndReportsEachStatus() {
        String[] permissions = {CAMERA, RECORD_AUDIO};
        PermissionFragment fragment = request(permissions, 7);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, asked.requestCode);
        assertArrayEquals(permissions, asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        fragment.onRequestPermissionsResult(7, permissions, granted);
        shadowOf(Looper.getMainLooper()).idle();
        // After a result the fragment is removed again, so each later request starts with an empty
        // fragment manager.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());

        int[] denied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        request(permissions, 8).onRequestPermissionsResult(8, permissions, denied);
        // From here RECORD_AUDIO has a rationale due, so the same denied result reports 1 instead
        // of 2.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        request(permissions, 9).onRequestPermissionsResult(9, permissions, denied);
        // With no current activity the request still answers, with status 2, without any
        // permission result being fed in.
        UnityPlayer.currentActivity = null;
        request(permissions, 5);
        // Both granted gives 0, a denial with no rationale 2, a denial with a rationale due 1, and
        // no activity 2.
        assertEquals(List.of("7:0", "8:2", "9:1", "5:2"), results);
    }

    @Test
    public void emptyRequestDoesNothing() {
        // An empty permission array adds no fragment, starts nothing and never calls back.
        assertNull(request(new String[0], 3));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(results.isEmpty());
    }
}
