/*
 * Receives a recognized phrase or an error code, plus a ready signal.
 */
package com.beldarel.andreuccicodrive.speech;

public interface SpeechCallback {

    void onResult(String speech, float confidence, int errorCode);

    void onReady();
}
