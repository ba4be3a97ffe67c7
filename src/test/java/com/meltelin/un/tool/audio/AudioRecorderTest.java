/*
 * Tests AudioRecorder's capture loop against Robolectric's ShadowAudioRecord. A source provider
 * records every AudioRecord the shadow hands out and the size of every read, and each read returns
 * a full block. The recorder reads on its own thread while the test thread polls, so both
 * collections are copy-on-write. Two start/stop rounds on one recorder show that it stops reading
 * and keeps using the same record.
 */
package com.meltelin.un.tool.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.example.administrator.dazhi_dvr.Screen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** AudioRecorder reads the microphone (fed by ShadowAudioRecord) in 20 ms blocks until stopped. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    @After
    public void tearDown() {
        // Clears the provider so that a later test doesn't feed its reads into these closures.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void readsTwentyMillisecondBlocksUntilStoppedAndReusesItsRecord() {
        List<Integer> reads = new CopyOnWriteArrayList<>();
        Set<AudioRecord> records = new CopyOnWriteArraySet<>();
        // The set keeps each distinct AudioRecord, which lets the test tell whether a later round
        // built a new one.
        ShadowAudioRecord.setSourceProvider(record -> {
            records.add(record);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    reads.add(size);
                    // Returning the full size makes every read complete, so each recorded size is
                    // exactly what the recorder asked for.
                    return size;
                }
            };
        });
        AudioRecorder recorder = new AudioRecorder(null, 1);
        for (int round = 0; round < 2; round++) {
            // Cleared each round so that the 320-byte check below covers only that round's reads.
            reads.clear();
            recorder.startRecording();
            // At least three reads shows the loop is repeating, not a single read.
            assertTrue(Screen.until(() -> recorder.isRecording() && reads.size() >= 3, 3000));
            AudioRecord record = records.iterator().next();
            assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.getRecordingState());
            recorder.stopRecording();
            assertFalse(recorder.isRecording());
            // The record reaches STOPPED some time after stopRecording returns, so the test polls
            // for it.
            assertTrue(Screen.until(() -> record.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED, 2000));
            int n = reads.size();
            // If no read arrives for 100 ms after the stop, the loop has ended, and false here
            // means that the condition never held.
            assertFalse(Screen.until(() -> reads.size() > n, 100));
            // 20 ms at 8000 Hz is 160 samples, and at 2 bytes each for 16-bit mono that is 320
            // bytes per read.
            assertEquals(Collections.nCopies(n, 320), reads);
        }
        // One record over both rounds shows that the second start reused the first record.
        assertEquals(1, records.size());
        AudioRecord record = records.iterator().next();
        assertEquals(MediaRecorder.AudioSource.MIC, record.getAudioSource());
        assertEquals(8000, record.getSampleRate());
        assertEquals(AudioFormat.CHANNEL_IN_MONO, record.getChannelConfiguration());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, record.getAudioFormat());
    }

    @Test
    public void stopRightAfterStartEndsTheCapture() {
        AudioRecorder recorder = new AudioRecorder(null, 1);
        recorder.startRecording();
        recorder.stopRecording();
        // A start that is still in flight must not turn recording on once stop has run, so
        // isRecording stays false for the whole 500 ms.
        assertFalse(Screen.until(recorder::isRecording, 500));
    }
}
