/*
 * Shows the group assistant's cached messages as plain text rows, in the order AssistantCache
 * returns them. Each row has the date, the receiver count with nicknames, and the content.
 */
package com.ralnozo.sdkdemo.group.assistant;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralnozo.sdk.cache.AssistantCache;
import com.ralnozo.sdk.model.AssistantMessage;
import com.ralnozo.sdkdemo.bll.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The group assistant: the messages sent to several users at once, each with its receivers.
 */
public class GroupAssistantListActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("群发助手");
        List<String> rows = new ArrayList<>();
        for (AssistantMessage message : AssistantCache.getAssistants()) {
            // An empty text falls back to the picture label when an image URL is set, and
            // otherwise to the voice label. A null text or URL would throw here.
            String content = !message.getContent().isEmpty() ? message.getContent()
                    : !message.getServerImageUrl().isEmpty() ? "[图片]" : "[语音]";
            rows.add(message.getDate() + "\n" + message.getCount() + "位收信人: " + message.getNicknames() + "\n" + content);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
    }
}
