package com.ralnozo.sdk.utils;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

/**
 * Puts the unread count on a notification, which launchers show as the app's badge, and rings
 * the phone for a call.
 */
public class AppUtils {
    public static void showNotification(Context context, int count, Notification notification) {
        if (notification != null) {
            notification.number = count;
        }
    }

    /**
     * Vibrates 1 s off, 2 s on, over and over, and loops the default ringtone on the ring stream
     * unless its volume is 0, so a silenced phone only vibrates. Any failure from the ringtone on,
     * such as a missing default ringtone, leaves the vibration running.
     */
    public static void ring(Context context, Vibrator vibrator, MediaPlayer player) {
        try {
            vibrator.vibrate(new long[] {1000, 2000, 1000, 2000}, 0);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
            if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING) != 0) {
                // reset puts the player back to idle; the stream type must be set before prepare
                player.reset();
                player.setAudioStreamType(AudioManager.STREAM_RING);
                player.setLooping(true);
                player.setDataSource(context, uri);
                player.prepare();
                player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
