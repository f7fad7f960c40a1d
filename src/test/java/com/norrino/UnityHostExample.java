/*
 * Drives the edit-field and share plug-ins from a Robolectric activity the way a host would,
 * printing each callback and result to standard output. The activity is published through
 * UnityPlayer.currentActivity before any plug-in call. The field is then initialised with a
 * printing callback, shown and filled. Finally a file written to the app's files directory is
 * shared, and the started chooser intent is read back to print the stream URI it carries.
 */
package com.norrino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.norrino.common.SharePlugin;
import com.norrino.edittext.EditTextPlugin;
import com.norrino.edittext.EditTextPluginCallback;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The start: plays Unity's part the way its scripts call the plug-ins, and prints what comes back.
 * Not a test (the plain run skips it); run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // None of the calls below pass an activity to EditTextPlugin, so the activity is published
        // here first.
        UnityPlayer.currentActivity = activity;

        EditTextPlugin field = new EditTextPlugin();
        field.Init(new EditTextPluginCallback() {
            public void onReturn() { System.out.println("onReturn"); }
            public void onTextChanged(String text) { System.out.println("onTextChanged: " + text); }
            public void onFocusChanged(boolean hasFocus) { System.out.println("onFocusChanged: " + hasFocus); }
        });
        field.SetVisibility(true);
        field.SetText("Hello from Unity");
        System.out.println("GetText: " + field.GetText() + " (caret " + field.GetSelectionStart() + ")");

        File file = new File(activity.getFilesDir(), "score.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("high score 42");
        }
        SharePlugin.getInstance(activity).openSharePanel("My score", "Look at this", file.getPath(), "text/plain",
                (result, name) -> System.out.println("share result: " + result));
        // The chooser comes from the shadow's queue of started activities, and the SEND intent it
        // wraps holds the shared file's URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        System.out.println("started: " + chooser.getAction() + " with " + shared.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class));
    }
}
