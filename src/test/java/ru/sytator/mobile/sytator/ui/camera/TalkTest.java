/*
 * Checks hold-to-talk. A fake microphone source, installed before the screen opens, fills every
 * read with the same 16-bit sample, and the permission to record is granted. The mic button shows
 * the talk control, and the test presses it once its touch listener is attached. While the control
 * is held, the label reads active_say and the test server collects the audio sent for this
 * devcode. After release, the label goes back and the first 800 samples received must equal 1000.
 */
package ru.sytator.mobile.sytator.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import ru.sytator.mobile.sytator.R;

/**
 * Two-way audio: hold to talk sends the microphone to the camera's audio channel, found through
 * the camera's cloud id and its cloud server (the stand-in's audio socket).
 */
@RunWith(RobolectricTestRunner.class)
public class TalkTest extends CameraTest {

    /**
     * Down and event time are the same, and (10, 10) lies inside the view, so the view handles the
     * event as a touch on itself.
     */
    private static void touch(View view, int action) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
    }

    @Test
    public void holdToTalkSendsTheMicrophoneToTheCamera() {
        // the microphone hears a steady tone: 16-bit samples of 1000
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Writes only whole two-byte samples: with an odd size, the last byte stays as it
                // was. Returning size reports a full read every time, so the recorder never waits.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    buffer[i] = (byte) 0xE8;
                    buffer[i + 1] = 0x03;
                }
                return size;
            }
        });
        // Granted before the screen opens, so the app finds the permission already given and does
        // not ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String devcode = signInWithCamera("9123451341", true);
        open(camera(devcode));
        awaitMainSource(s -> s.startsWith("rtmp:"));

        // The mic button only reveals the hold-to-talk control. Sound is sent only while that
        // control is held.
        camera.findViewById(R.id.camera_mic).performClick();
        View talk = camera.findViewById(R.id.two_way_mic);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.two_way_mic_container).getVisibility());
        // The listener is attached after the control appears. A touch sent before that would be
        // lost.
        await(() -> shadowOf(talk).getOnTouchListener() != null);

        touch(talk, MotionEvent.ACTION_DOWN);
        assertEquals(camera.getString(R.string.active_say), ((android.widget.TextView) camera.findViewById(R.id.two_way_label)).getText().toString());
        // Stays pressed until the server has 1600 bytes, 800 samples, for this camera. Letting go
        // earlier could end the stream with too little audio to check.
        await(() -> server.talkAudio(devcode).length >= 1600);
        touch(talk, MotionEvent.ACTION_UP);
        assertEquals(camera.getString(R.string.press_for_active_mic), ((android.widget.TextView) camera.findViewById(R.id.two_way_label)).getText().toString());

        byte[] heard = server.talkAudio(devcode);
        assertTrue(heard.length >= 1600);
        // Steps two bytes at a time over the first 1600 bytes.
        for (int i = 0; i < 1600; i += 2) {
            // The first byte is the low byte, masked so it is not sign-extended, and the second is
            // shifted up as the high byte. The short cast keeps the sample's sign.
            assertEquals(1000, (short) ((heard[i] & 0xff) | (heard[i + 1] << 8)));
        }
    }
}
