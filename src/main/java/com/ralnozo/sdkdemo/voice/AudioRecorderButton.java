/*
 * Records the microphone to an AMR file in the cache's voice folder while the button is pressed. A
 * release stops the recording and passes its length in seconds and the path to the listener, and a
 * cancel stops it and deletes the file. Under one second the file is deleted and a toast is shown
 * instead. The recording flag guards finish and cancel, so after a failed start both do nothing.
 */
package com.ralnozo.sdkdemo.voice;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

/**
 * Hold to talk: recording runs while the button is held and is handed on when it is let go.
 * A recording under a second is refused.
 */
public class AudioRecorderButton extends Button {
    public interface AudioFinishRecorderListener {
        void onRecordFinish(float seconds, String path);

        void onRecordStart();
    }

    /**
     * This flag is true only between a successful start and the next stop, and subclasses read it
     * to choose between starting and finishing.
     */
    public boolean recording;
    private AudioFinishRecorderListener listener;
    private MediaRecorder recorder;
    private File file;
    private long startTime;

    public AudioRecorderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        reset();
    }

    public void setAudioFinishRecorderListener(AudioFinishRecorderListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            start();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            finish();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            cancel();
        }
        // Returning true for every event keeps the button receiving the rest of the gesture,
        // including the UP that ends recording.
        return true;
    }

    protected void start() {
        file = new File(getContext().getCacheDir(), "voice/" + System.currentTimeMillis() + ".amr");
        file.getParentFile().mkdirs();
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the flag stays false and the label is unchanged, so the later release
            // does nothing.
            return;
        }
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        setText("松开 结束");
        if (listener != null) {
            listener.onRecordStart();
        }
    }

    /** Stops recording and hands the recording on. */
    public void finish() {
        if (!recording) {
            return;
        }
        // The time is measured before stop, so stopping is not counted. For example, a hold of 850
        // ms gives 0.85, which is refused.
        float seconds = (SystemClock.elapsedRealtime() - startTime) / 1000f;
        stop();
        if (seconds < 1) {
            Toast.makeText(getContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
            file.delete();
        } else if (listener != null) {
            listener.onRecordFinish(seconds, file.getAbsolutePath());
        }
    }

    /** Stops recording and throws the recording away. */
    public void cancel() {
        if (recording) {
            stop();
            file.delete();
        }
    }

    public void reset() {
        setText("按住 说话");
    }

    private void stop() {
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        recorder.release();
        recording = false;
        reset();
    }
}
