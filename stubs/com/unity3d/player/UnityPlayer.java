// Stand-in for Unity's player, the host program that loads these plug-ins; it is not rebuilt here.
// It holds only the member the plug-ins use, set by whoever plays Unity's part (a test, the example).
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
