/*
 * Switches the app's window between immersive full screen and a windowed mode by setting system UI
 * visibility flags on the activity's decor view. `SimpleFullscreen` is the single place the flags
 * are chosen. Both public setters post their work with `runOnUiThread`, since views must be
 * touched on the UI thread. The single-argument setter also installs listeners that re-apply full
 * screen whenever layout, system UI visibility, focus or window attachment changes, and it removes
 * them when called with false. The two fields keep the add-style listeners so a later call can
 * remove them before adding new ones.
 */
package com.norrino.plugin;

import android.app.Activity;
import android.view.View;

import com.unity3d.player.UnityPlayer;

public class FullscreenPlugin {

    /**
     * Without this reference, repeated true calls would stack layout listeners, each re-applying
     * the flags on every layout pass.
     */
    View.OnLayoutChangeListener onLayoutChangeListener = null;
    View.OnAttachStateChangeListener onAttachStateChangeListener = null;

    /**
     * True hides the status and navigation bars in sticky immersive mode, so a swipe reveals them
     * only briefly. False keeps the three layout flags, so content still lays out behind the bars
     * while they become visible.
     */
    void SimpleFullscreen(View view, boolean value) {
        if (value) {
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            view.setSystemUiVisibility(flags);
        } else {
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            view.setSystemUiVisibility(flags);
        }
    }

    public void SetFullscreen(boolean value) {
        // Read on the calling thread. The runnable then uses this activity even if
        // `currentActivity` changes before it runs.
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final View rootView = activity.getWindow().getDecorView();

                SimpleFullscreen(rootView, value);
                if (value) {
                    if (onLayoutChangeListener != null) {
                        rootView.removeOnLayoutChangeListener(onLayoutChangeListener);
                    }
                    // any layout change re-applies the fullscreen flags
                    onLayoutChangeListener = new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            SimpleFullscreen(activity.getWindow().getDecorView(), true);
                        }
                    };
                    rootView.addOnLayoutChangeListener(onLayoutChangeListener);

                    // This setter replaces any earlier listener, so, unlike the add-style
                    // listeners, it needs no removal before it is set again.
                    rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            SimpleFullscreen(activity.getWindow().getDecorView(), true);
                        }
                    });

                    // Like the visibility setter, this replaces any earlier focus listener.
                    // Gaining or losing focus re-applies full screen.
                    rootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            SimpleFullscreen(activity.getWindow().getDecorView(), true);
                        }
                    });

                    if (onAttachStateChangeListener != null) {
                        rootView.removeOnAttachStateChangeListener(onAttachStateChangeListener);
                    }
                    // Both attach and detach re-apply the flags through the activity's current
                    // decor view rather than the captured `rootView`.
                    onAttachStateChangeListener = new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewDetachedFromWindow(View view) {
                            SimpleFullscreen(activity.getWindow().getDecorView(), true);
                        }

                        @Override
                        public void onViewAttachedToWindow(View view) {
                            SimpleFullscreen(activity.getWindow().getDecorView(), true);
                        }
                    };
                    rootView.addOnAttachStateChangeListener(onAttachStateChangeListener);
                } else {
                    // windowed: drop the listeners that would re-apply the fullscreen flags
                    if (onLayoutChangeListener != null) {
                        rootView.removeOnLayoutChangeListener(onLayoutChangeListener);
                    }
                    // Passing null clears these single-slot listeners. The fields keep their stale
                    // objects, which the next true call removes before adding new ones.
                    rootView.setOnSystemUiVisibilityChangeListener(null);
                    rootView.setOnFocusChangeListener(null);
                    if (onAttachStateChangeListener != null) {
                        rootView.removeOnAttachStateChangeListener(onAttachStateChangeListener);
                    }
                }
            }
        });
    }

    /**
     * Sets the flags once for the given activity and installs no listeners. If the system later
     * shows the bars, nothing hides them again.
     */
    public void SetFullscreen(final Activity activity, final boolean value) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final View rootView = activity.getWindow().getDecorView();
                SimpleFullscreen(rootView, value);
            }
        });
    }

}
