package com.ralnozo.sdkdemo.group.assistant;

/**
 * The action of an ActionSheetDialog was chosen.
 */
public interface ActionSheetListener {
    void onSelected();
}
