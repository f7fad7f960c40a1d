/*
 * Checks under Robolectric that FullscreenPlugin writes the immersive or the windowed system UI
 * flags to the activity's decor view. It also checks that, while fullscreen is on, the plugin
 * restores the immersive flags after a size-changing layout and after a visibility-change
 * callback. The one-argument call is made only after UnityPlayer.currentActivity is set to the
 * built activity; the two-argument overload is given the activity directly.
 */
package com.norrino.plugin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullscreenPluginTest {
    /**
     * Layout-only flags: content extends behind the bars but the bars stay visible, the exact mask
     * expected once fullscreen is off.
     */
    private static final int WINDOWED = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    /**
     * The windowed mask plus hiding both bars with sticky immersion, compared bit for bit after
     * enabling.
     */
    private static final int IMMERSIVE = WINDOWED | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    @Test
    public void setFullscreenAppliesFlagsAndReappliesThemOnChanges() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        View decor = activity.getWindow().getDecorView();
        FullscreenPlugin plugin = new FullscreenPlugin();

        plugin.SetFullscreen(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        decor.setSystemUiVisibility(0);
        // Bounds grow by one pixel so the decor sees a real size change rather than an identical
        // layout.
        decor.layout(0, 0, decor.getWidth() + 1, decor.getHeight() + 1);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        decor.setSystemUiVisibility(0);
        // Simulates the system reporting the bars visible again (value 0).
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        plugin.SetFullscreen(activity, false);
        assertEquals(WINDOWED, decor.getSystemUiVisibility());
        plugin.SetFullscreen(activity, true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        // After disabling, neither this callback nor a layout two pixels larger (differing from
        // the earlier +1) may bring the immersive flags back.
        plugin.SetFullscreen(false);
        decor.dispatchSystemUiVisibilityChanged(WINDOWED);
        decor.layout(0, 0, decor.getWidth() + 2, decor.getHeight() + 2);
        assertEquals(WINDOWED, decor.getSystemUiVisibility());
    }
}
