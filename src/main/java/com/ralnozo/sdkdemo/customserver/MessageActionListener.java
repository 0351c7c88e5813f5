package com.ralnozo.sdkdemo.customserver;

/**
 * The actions of a chat message's long-press menu.
 */
public interface MessageActionListener {
    void onSaveVideo();

    /** Plays the voice messages from this one on in order. */
    void onOrderPlay();

    void onSaveToCloudDisk();

    void onCollect();

    void onForward();

    void onCopy();

    void onRecall();

    void onDelete();
}
