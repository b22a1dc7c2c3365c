/*
 * Runs one TCP connection for each startThread call, fed from a queue that the recording side
 * fills. The worker polls the queue under the queue's own lock and writes each chunk after scale.
 * It waits 20 ms when the queue is empty while recording goes on, and it exits once both the queue
 * and the recording are finished. mStopped starts true, is false while a worker runs and becomes
 * true again in finally, whatever the outcome.
 */
package ru.sytator.mobile.sytator.utils.sockets;

import android.util.Log;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Queue;

/**
 * Sends the recorded PCM chunks to the camera's audio channel on its cloud server: the cloud id
 * first (one line), then the chunks scaled by the mic volume. The thread ends by itself once
 * recording stopped and the queue is drained.
 */
public class CameraSocketThread {
    private static final String TAG = "CameraSocketThread";
    public static final int AUDIO_PORT = 9527;

    private final Queue<byte[]> mQueue;
    private final double mVolume;
    private final String mCloudId;
    private final String mCloudIp;
    private volatile boolean mRecorded;
    private volatile boolean mStopped = true;
    private Thread mThread;

    public CameraSocketThread(Queue<byte[]> queue, double volume, String cloudId, String cloudIp) {
        mQueue = queue;
        mVolume = volume;
        mCloudId = cloudId;
        mCloudIp = cloudIp;
    }

    /**
     * Set this to true before startThread when the queue may still be empty, or the worker finds
     * no chunk and no recording and closes at once; setting it to false lets the worker drain what
     * is queued and then end.
     */
    public void setRecordedState(boolean recorded) {
        mRecorded = recorded;
    }

    public boolean isThreadStopped() {
        return mStopped;
    }

    public void startThread() {
        // A start while a worker is running is ignored.
        if (!mStopped) return;
        mStopped = false;
        mThread = new Thread(this::send);
        mThread.start();
    }

    private void send() {
        String host = mCloudIp;
        int port = AUDIO_PORT;
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        try (Socket socket = new Socket()) {
            // Connecting waits at most 5000 ms; a timeout or refusal ends in the catch, and
            // finally marks the thread stopped so the caller can start it again.
            socket.connect(new InetSocketAddress(host, port), 5000);
            OutputStream out = socket.getOutputStream();
            out.write((mCloudId + "\n").getBytes(StandardCharsets.UTF_8));
            while (true) {
                byte[] chunk;
                // This lock only keeps out code that also synchronizes on the same queue object.
                synchronized (mQueue) {
                    chunk = mQueue.poll();
                }
                if (chunk != null) {
                    out.write(scale(chunk));
                } else if (mRecorded) {
                    Thread.sleep(20);
                } else {
                    break;
                }
            }
            out.flush();
        } catch (Exception e) {
            Log.e(TAG, "Audio channel closed", e);
        } finally {
            mStopped = true;
        }
    }

    /** 16-bit little-endian samples times the volume, clipped. */
    private byte[] scale(byte[] pcm) {
        // Each pair of bytes is one sample, low byte first: 0x34, 0x12 read as 0x1234 = 4660, and
        // at volume 2.0 this becomes 9320, while 20000 × 2.0 = 40000 is clipped to 32767. An odd
        // last byte is not copied and stays 0.
        byte[] out = new byte[pcm.length];
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            int scaled = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample * mVolume));
            out[i] = (byte) scaled;
            out[i + 1] = (byte) (scaled >> 8);
        }
        return out;
    }
}
