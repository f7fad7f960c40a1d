/*
 * Exercises SpeechRecognitionPlugin with its four Unity callbacks shadowed so that each call is
 * recorded as a string in the shared received list, letting tests assert the exact callback order.
 * setUp clears the plugin's static singleton by reflection and empties the list, since both are
 * static and would carry over between tests. Each test idles the main looper after getInstance,
 * Start, Stop or dispose before inspecting the recognizer or the list.
 */
package com.norrino.speechrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechRecognitionPluginTest.UnitySide.class)
public class SpeechRecognitionPluginTest {
    /**
     * Static so the shadow methods can append to it without a reference to the test instance.
     */
    static final List<String> received = new ArrayList<>();

    /** Unity's receivers of the plug-in's native calls. */
    @Implements(SpeechRecognitionPlugin.class)
    public static class UnitySide {
        @Implementation
        protected void OnRecognitionStarted(boolean success) { received.add("started:" + success); }

        @Implementation
        protected void OnPartialRecognitionResult(String[] results) { received.add("partial:" + Arrays.toString(results)); }

        @Implementation
        protected void OnRecognitionResult(String[] result) { received.add("result:" + Arrays.toString(result)); }

        /**
         * Only the code is kept, so assertions do not depend on message text.
         */
        @Implementation
        protected void OnRecognitionError(int code, String message) { received.add("error:" + code); }
    }

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Setting a static field with a null target; a null mInstance makes getInstance build a
        // fresh plugin and recognizer.
        Field instance = SpeechRecognitionPlugin.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        received.clear();
        // setup() drives the activity through create, start and resume before it serves as
        // context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Mimics the platform's result Bundle: texts under RESULTS_RECOGNITION in given order, an
     * empty list when none are passed.
     */
    private static Bundle results(String... texts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    @Test
    public void availableAnswersFromTheSystem() {
        // No recognition service is registered yet in the shadow package manager, so the answer
        // must be false.
        assertFalse(SpeechRecognitionPlugin.Available(activity));
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.voice";
        service.serviceInfo.name = "com.example.voice.Recognizer";
        // A ResolveInfo for the RecognitionService interface intent makes one recognizer
        // resolvable.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        assertTrue(SpeechRecognitionPlugin.Available(activity));
    }

    @Test
    public void recognitionReportsResultsAndErrors() {
        SpeechRecognitionPlugin plugin = SpeechRecognitionPlugin.getInstance(activity);
        plugin.Start("en-US");
        shadowOf(Looper.getMainLooper()).idle();
        // The latest recognizer is the one the plugin created inside Start or getInstance.
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent intent = recognizer.getLastRecognizerIntent();
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertEquals("en-US", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));

        recognizer.triggerOnPartialResults(results("hel"));
        recognizer.triggerOnResults(results("hello", "yellow"));
        // A Bundle lacking the result list must still produce a callback, with an empty array, as
        // result:[] expects.
        recognizer.triggerOnResults(new Bundle());
        // ERROR_NO_MATCH is 7, giving error:7 below.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        plugin.Stop();
        shadowOf(Looper.getMainLooper()).idle();
        // started:true comes from Start, the rest follow trigger order, and Stop adds nothing.
        assertEquals(List.of("started:true", "partial:[hel]", "result:[hello, yellow]", "result:[]", "error:7"), received);
    }

    @Test
    public void disposeReleasesRecognizerAndInstance() {
        SpeechRecognitionPlugin plugin = SpeechRecognitionPlugin.getInstance(activity);
        shadowOf(Looper.getMainLooper()).idle();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // getInstance returns the same object while the singleton is set.
        assertSame(plugin, SpeechRecognitionPlugin.getInstance(activity));

        plugin.dispose();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(recognizer).isDestroyed());
        // After dispose, Start must report failure (started:false) and nothing else.
        plugin.Start("en-US");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("started:false"), received);
        // dispose also clears the singleton, so the next call builds a new plugin.
        assertNotSame(plugin, SpeechRecognitionPlugin.getInstance(activity));
    }
}
