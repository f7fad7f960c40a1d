package com.norrino.speechrecognition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public class SpeechRecognitionPlugin {

    //region [inner]
    /**
     * Voice recognition listener.
     */
    public class PluginRecognitionListener implements RecognitionListener {

        /**
         * error code callback
         *
         * @param code error code
         */
        @Override
        public void onError(int code) {
            // The message is fixed; only the code tells errors apart.
            OnRecognitionError(code, "some error");
        }

        /**
         * partial recognition callback
         *
         * @param bundle results
         */
        @Override
        public void onPartialResults(Bundle bundle) {
            ArrayList<String> array = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // A missing result list is reported as an empty array, so the native side never
            // receives null.
            if (array == null) {
                OnPartialRecognitionResult(new String[0]);
                return;
            }
            OnPartialRecognitionResult(array.toArray(new String[0]));
        }

        /**
         * recognition callback
         *
         * @param bundle results
         */
        @Override
        public void onResults(Bundle bundle) {
            ArrayList<String> array = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (array == null) {
                OnRecognitionResult(new String[0]);
                return;
            }
            OnRecognitionResult(array.toArray(new String[0]));
        }

        @Override
        public void onReadyForSpeech(Bundle bundle) {

        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }


        @Override
        public void onBufferReceived(byte[] bytes) {

        }

        @Override
        public void onEvent(int eventType, Bundle bundle) {

        }

        @Override
        public void onBeginningOfSpeech() {

        }

        @Override
        public void onEndOfSpeech() {

        }
    }
    //endregion

    //region [singleton]

    /**
     * save instance plugin
     */
    private static SpeechRecognitionPlugin mInstance;

    /**
     * @return SpeechRecognitionPlugin instance
     */
    public static SpeechRecognitionPlugin getInstance(Context context) {
        // This check is not synchronized. A new context, such as a recreated Activity, releases the
        // plug-in of the old one and gets a new plug-in.
        if (mInstance == null || mInstance.mContext != context) {
            if (mInstance != null) mInstance.dispose();
            mInstance = new SpeechRecognitionPlugin(context);
        }
        return mInstance;
    }

    /**
     * @return Is Available recognition
     */
    public static boolean Available(Context context) {
        // This is static and needs no instance, so it can be called before getInstance.
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    protected static final String LogTag = "SpeechRecognition_Plugin";

    //endregion

    //region [Native Override Methods]
    native void OnRecognitionStarted(boolean success);

    /**
     * These are bound through JNI; calling one with no native implementation registered throws
     * UnsatisfiedLinkError.
     */
    native void OnPartialRecognitionResult(String[] results);

    native void OnRecognitionResult(String[] result);

    native void OnRecognitionError(int code, String message);
    //endregion

    /**
     * Releases the recognizer on the UI thread; the next getInstance creates a new plug-in.
     */
    public void dispose() {
        mInstance = null;
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // As in Stop, a failure (such as a second dispose) is only printed.
                try{
                    recognizer.destroy();
                    recognizer = null;
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    //region [Private Fields]
    private SpeechRecognizer recognizer;
    private PluginRecognitionListener listener;
    private Context mContext;
    //endregion

    //region [Constructors]

    public SpeechRecognitionPlugin(Context context) {
        mContext = context;
        // The context must be an Activity; any other context throws ClassCastException here.
        Activity activity = (Activity) context;
        // The recognizer is created later, on the UI thread, and stays null until this runs. Start
        // and Stop post to the same queue, so they run after it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
                listener = new PluginRecognitionListener();
                recognizer.setRecognitionListener(listener);
            }
        });
    }
    //endregion

    //region [Methods]

    /**
     * start listening
     */
    void Start(String localeId) {
        Activity activity = (Activity) mContext;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                // localeId is passed through unchanged as the recognition language tag.
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, localeId);
                // Without this the recognizer never calls onPartialResults.
                intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                // The native side is told whether listening started.
                try{
                    recognizer.startListening(intent);
                    OnRecognitionStarted(true);
                } catch (Exception e){
                    e.printStackTrace();
                    OnRecognitionStarted(false);
                }

            }
        });
    }


    /**
     * stop listening
     */
    void Stop() {
        Activity activity = (Activity) mContext;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Stopping ends audio capture, but results for the speech heard so far still
                    // come through onResults.
                    recognizer.stopListening();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    //endregion
}
