/*
 * Records camera video with microphone sound into an MP4 under the cache's video folder,
 * previewing on this view's surface. startRecording opens the camera and a MediaRecorder and keeps
 * both in fields. stopRecording stops the recorder, frees both and passes the path on if the file
 * exists. A failure while starting frees them at once.
 */
package com.ralnozo.sdkdemo.video;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.io.File;

/**
 * Records a video from the camera into the cache, with a preview, until it is stopped; then
 * hands the file on.
 */
public class MovieRecorderView_Continuous extends SurfaceView {
    public interface OnRecordFinishListener {
        void onRecordFinish(String path);
    }

    private OnRecordFinishListener listener;
    private Camera camera;
    private MediaRecorder recorder;
    private File file;

    public MovieRecorderView_Continuous(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRecordFinishListener(OnRecordFinishListener listener) {
        this.listener = listener;
    }

    /** Shows itself and starts recording; a maxSeconds above 0 stops it after that long. */
    public void startRecording(int maxSeconds, boolean continuous) {
        setVisibility(VISIBLE);
        file = new File(getContext().getCacheDir(), "video/" + System.currentTimeMillis() + ".mp4");
        file.getParentFile().mkdirs();
        try {
            camera = Camera.open();
            // The camera must be unlocked before setCamera so that MediaRecorder can take it over.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            // MediaRecorder needs this order: sources, output format, encoders, output file, then
            // prepare. Any other order throws IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setPreviewDisplay(getHolder().getSurface());
            if (maxSeconds > 0) {
                // The limit is in milliseconds, so a maxSeconds of 10 becomes 10000. A value of 0
                // or less sets no limit.
                recorder.setMaxDuration(maxSeconds * 1000);
            }
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            release();
        }
    }

    /** Stops recording and hands the video on. */
    public void stopRecording() {
        // When nothing is recording, including after a failed start, the method returns without
        // calling the listener.
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        release();
        if (listener != null && file.exists()) {
            listener.onRecordFinish(file.getAbsolutePath());
        }
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
