/*
 * Receives each recorded PCM chunk on the recording worker thread.
 */
package ru.sytator.mobile.sytator.utils.mic;

public interface AudioDataReceivedListener {
    void onAudioDataReceived(byte[] data);
}
