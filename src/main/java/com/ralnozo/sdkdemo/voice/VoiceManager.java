/*
 * A single shared instance wakes the microphone. init computes the minimum buffer for 8 kHz mono
 * 16-bit input, and attach creates an AudioRecord with it. start records for an instant, then
 * stops and releases the AudioRecord. start without attach does nothing.
 */
package com.ralnozo.sdkdemo.voice;

import android.media.AudioRecord;
import android.media.AudioFormat;
import android.media.MediaRecorder;

/**
 * Wakes the microphone once when a chat opens, so that the first recording starts at once.
 */
public class VoiceManager {
    private static final VoiceManager instance = new VoiceManager();
    private AudioRecord record;
    private int bufferSize;

    public static VoiceManager getInstance() {
        return instance;
    }

    public void init() {
        bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    }

    public void attach() {
        try {
            // getMinBufferSize returns a negative code on error, so max keeps the buffer at least
            // 1600 bytes. At 8 kHz, 16-bit mono runs 16000 bytes a second, so 1600 bytes is 0.1 s.
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 1600));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void start() {
        if (record == null) {
            return;
        }
        try {
            record.startRecording();
            record.stop();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            record.release();
            record = null;
        }
    }
}
