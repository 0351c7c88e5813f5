package com.ralnozo.sdk.view;

import android.util.Log;

public class Room {
    private static RoomListener roomListener;
    //回调类中要传递的参数
    interface RoomListener{
        void count(int count);
        void setValue(String value);
    }
    //回调类的set方法
    public static void setListener(RoomListener listener){
        roomListener = listener;
    }

    public static void Count(int count){
        Log.e("Count",count+"");
        roomListener.count(count);
    }

    public static void SetEarpiece(String value){
        Log.e("SetEarpiece",value);
        roomListener.setValue(value);
    }
}
