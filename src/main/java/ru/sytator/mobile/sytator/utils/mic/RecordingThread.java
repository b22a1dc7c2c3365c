/*
 * Keeps at most one worker thread at a time. startRecording begins a worker that reads the
 * microphone in a loop and passes a copy of each read to the listener on that worker.
 * stopRecording clears the flag the loop checks. The worker then stops and releases the recorder
 * once its current read returns.
 */
package ru.sytator.mobile.sytator.utils.mic;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Records the microphone as 8 kHz mono 16-bit PCM and hands each chunk to the listener
 * while the talk button is held.
 */
public class RecordingThread {
    private static final String TAG = "RecordingThread";
    public static final int SAMPLE_RATE = 8000;

    private final AudioDataReceivedListener mListener;
    /**
     * Volatile so the worker sees a stop set from another thread.
     */
    private volatile boolean mShouldContinue;
    private Thread mThread;

    public RecordingThread(AudioDataReceivedListener listener) {
        mListener = listener;
    }

    public void startRecording() {
        // A second start while a worker exists is ignored.
        if (mThread != null) return;
        mShouldContinue = true;
        mThread = new Thread(this::record);
        mThread.start();
    }

    public void stopRecording() {
        if (mThread == null) return;
        mShouldContinue = false;
        // The thread is forgotten at once, so a start right after this begins a new worker while
        // the old one finishes its last read.
        mThread = null;
    }

    @SuppressLint("MissingPermission")
    private void record() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code for an unsupported setup; the fallback of
        // 16000 bytes holds one second of 8 kHz 16-bit mono.
        if (bufferSize <= 0) bufferSize = SAMPLE_RATE * 2;
        byte[] buffer = new byte[bufferSize];
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "Audio record can't initialize!");
            return;
        }
        record.startRecording();
        while (mShouldContinue) {
            int read = record.read(buffer, 0, buffer.length);
            if (read > 0) {
                // Each read is copied because the next read overwrites buffer, while the listener
                // may keep the chunk, for example in a queue.
                byte[] chunk = new byte[read];
                System.arraycopy(buffer, 0, chunk, 0, read);
                mListener.onAudioDataReceived(chunk);
            }
        }
        record.stop();
        record.release();
    }
}
