/*
 * Switches audio between loudspeaker and communication mode and remembers the choice per logged-in
 * user in SharedPreferences. setSpeakerMode applies the mode to AudioManager and then saves it.
 * restoreSpeakerState reads the saved value and reapplies it, defaulting to true, which selects
 * the loudspeaker.
 */
package com.ralnozo.sdkdemo.chatutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.ralnozo.sdk.AccountManager;

/**
 * 扬声器工具类
 */
public class SpeakerUtil {
    /**
     * 恢复扬声器状态
     * @param context the context
     */
    public static void restoreSpeakerState(Context context){
        boolean speakerState = loadSpeakerState(context);
        setSpeakerMode(speakerState, context);
    }

    /**
     * 设置扬声器模式 (开启或者关闭)
     * @param mode the mode
     * @param context the context
     */
    public static void setSpeakerMode(boolean mode, Context context) {
        try{
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // true unmutes the microphone, turns the speakerphone on and returns to MODE_NORMAL.
            if (mode) {
                audioManager.setMicrophoneMute(false);
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            else {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                int streamvolumn = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                // The music stream is set to three times the current voice-call volume, so a
                // voice-call level of 4 gives 12; FLAG_PLAY_SOUND plays a feedback tone.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  (streamvolumn * 3), AudioManager.FLAG_PLAY_SOUND);
            }
            // Saved only when the audio calls above did not throw.
            saveSpeakerState(mode, context);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 根据当前登录用户ID,保存扬声器启用的状态到本地存储
     * @param mode the mode
     * @param context the context
     */
    public static void saveSpeakerState(boolean mode, Context context){
        try{
            // The file name carries the user ID, so each account keeps its own setting.
            SharedPreferences.Editor sharedata = context.getSharedPreferences("speak_phone" + AccountManager.getInstance().getUserId(), Context.MODE_PRIVATE).edit();
            sharedata.putBoolean("Speakerphone", mode);
            sharedata.commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 根据当前登录用户ID,加载扬声器启用的状态(默认正常模式)
     * @param context the context
     * @return  the boolean
     */
    public static boolean loadSpeakerState(Context context){
        boolean isOpen = true;
        try{
            SharedPreferences sharedata = context.getSharedPreferences("speak_phone" + AccountManager.getInstance().getUserId(), Context.MODE_PRIVATE);
            isOpen = sharedata.getBoolean("Speakerphone", true);
        }catch (Exception e){
            e.printStackTrace();
        }
        return isOpen;
    }
}
