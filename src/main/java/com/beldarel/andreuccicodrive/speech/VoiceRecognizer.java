/*
 * Wraps Android's SpeechRecognizer as a singleton whose callbacks go to a SpeechCallback.
 * setActivity must come before the first getInstance, which builds the recognizer on that
 * activity. listen stores the callback and posts startListening to the activity's UI thread. The
 * platform then answers through the RecognitionListener methods, and results or errors reach
 * onResult, mostly via ThreadUtils.runInBackground. errorReported and isReady together decide
 * which errors are forwarded.
 */
package com.beldarel.andreuccicodrive.speech;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.beldarel.andreuccicodrive.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class VoiceRecognizer implements RecognitionListener {

    /**
     * Changes only while no instance exists; after destroy clears the singleton, setActivity takes
     * effect again.
     */
    private static Activity activity;
    private static VoiceRecognizer instance;

    private SpeechRecognizer recognizer;

    private SpeechCallback callback;

    /**
     * Set by the first forwarded error and reset at each listen, so one session reports at most
     * one error.
     */
    private boolean errorReported = false;

    /**
     * Set by onReadyForSpeech; handleError uses it to drop no-match errors that arrive before
     * readiness.
     */
    private boolean isReady = false;

    public float confidence;

    public static synchronized void setActivity(Activity activity) {
        if (instance == null) {
            VoiceRecognizer.activity = activity;
        } else {
            return;
        }
    }

    /**
     * If the constructor throws because no recognizer exists, instance stays null, so a later call
     * tries again.
     */
    public static synchronized VoiceRecognizer getInstance() {
        if (instance == null) {
            if (activity == null) {
                throw new RuntimeException("Activity not set");
            }
            instance = new VoiceRecognizer();
        }
        return instance;
    }

    // Singleton
    private VoiceRecognizer() {
        createRecognizer(activity);
        if (recognizer == null) {
            throw new RuntimeException("Speech Recognition is not available");
        }
    }

    /**
     * With no activity handling ACTION_RECOGNIZE_SPEECH, recognizer stays null. Otherwise this
     * object becomes its listener, so the on* methods below receive its events.
     */
    public void createRecognizer(Context context) {

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
            recognizer = null;
        } else {
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            recognizer.setRecognitionListener(this);
        }
    }

    public void listen(final String language, final float confidence, SpeechCallback callback) {

        this.callback = callback;

        errorReported = false;

        this.confidence = confidence;

        // The callback and confidence are already stored when this check rejects a caller on the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Syncrhronous Listen cannot be called from UI Thread");
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    //Start listening
                    startListening(RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH, language, 1);
                } catch (Exception e) {
                    // An exception while starting is reported at once with code -1, directly on
                    // the UI thread.
                    Log.e("SpeechService", "Exception", e);
                    VoiceRecognizer.this.confidence = 0;
                    notifyCallback(null, confidence, -1);
                }
            }
        });

    }

    private void startListening(String languageModel, String language, int maxResults) {

        errorReported = false;
        isReady = false;


            // Without a recognizer the session fails with code -55, delivered on a background
            // thread.
            if (recognizer == null) {
                ThreadUtils.runInBackground(new Runnable() {

                    public void run() {
                        notifyCallback(null, confidence, -55);
                    }
                });
                return;
            }
            Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, languageModel);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);

            recognizer.startListening(recognizerIntent);
    }

    public void cancel() {

        if (recognizer != null) {
            recognizer.cancel();
        }

    }


    public void onResults(Bundle results) {

        if (results != null) {
            try {
                // confidence scores are only read on API 14 and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    handleResults(results
                                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION),
                            results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES));
                }
                else {
                    handleResults(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                            , null);
                }
            } catch (Exception ex) {
                // A null or empty result list throws inside handleResults and ends here as
                // ERROR_CLIENT.
                handleError(SpeechRecognizer.ERROR_CLIENT);
            }
        }
        else { // results are null sometimes
            // handleError(0) is swallowed by the errorReported guard, so null results after an
            // error send nothing. Without an earlier error they count as a no-match.
            if (errorReported) handleError(0);

            else handleError(SpeechRecognizer.ERROR_NO_MATCH);
        }
    }


    public void onReadyForSpeech(Bundle params) {
        isReady = true;
        // Assumes listen has already set the callback.
        callback.onReady();
    }

    public void onError(int errorCode) {
        handleError(errorCode);
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }


    public void handleResults(ArrayList<String> results, float[] scores) {

        // Only the top hypothesis and its first score (-1, unavailable, without scores) are passed on.
        final String text = results.get(0);
        final float confidence = scores != null ? scores[0] : -1;

        ThreadUtils.runInBackground(new Runnable() {

            public void run() {
                VoiceRecognizer.this.notifyCallback(text, confidence, 0);

            }
        });

    }


    /**
     * Example: ERROR_CLIENT followed by ERROR_NO_MATCH after readiness reaches the callback once,
     * as ERROR_CLIENT. An early no-match returns before errorReported is set, so a later error
     * still gets through.
     */
    public void handleError(final int error) {
        if (error == SpeechRecognizer.ERROR_NO_MATCH && !isReady) {
            // ignore a no-match reported before the recognizer was ready
            return;
        }
        if (!errorReported) {
            errorReported = true;
            ThreadUtils.runInBackground(new Runnable() {

                public void run() {
                    notifyCallback(null, confidence, error);
                }
            });
        }
    }

    /**
     * Clearing instance lets the next getInstance build a fresh recognizer on the stored activity.
     */
    public void destroy() {
        if (recognizer != null) {
            try {
                recognizer.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        instance = null;
    }

    /**
     * Error paths pass null text. Successful results pass error code 0.
     */
    private void notifyCallback(String text, float confidence, int error) {
        callback.onResult(text, confidence, error);
    }
}
