/*
 * Lists the file messages of one chat and opens the tapped one. onCreate loads the chat's record
 * from RecordDao using the friend id and group-chat flag extras. Each message of type 4 goes into
 * files, with its label going into names at the same time, so a row's position indexes both lists.
 * open uses the local path when FileUtil accepts it; otherwise it downloads the file on a
 * background thread and opens it back on the UI thread.
 */
package com.ralnozo.sdkdemo.customserver.filerecord;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.chatutil.FileOpener;
import com.ralnozo.sdkdemo.chatutil.FileUtil;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.db.RecordDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The files sent in one chat (extras "friendid", "isGroupChat"); a tap opens the file, fetching
 * it first when it is not yet downloaded.
 */
public class FileRecordActivity extends BaseActivity {
    private final List<MessageInfo> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("文件记录");
        List<String> names = new ArrayList<>();
        // Only the first returned record's messages are listed, and get(0) needs the query to
        // return at least one record.
        for (MessageInfo message : new RecordDao(this).queryBy(getIntent().getStringExtra("friendid"),
                getIntent().getBooleanExtra("isGroupChat", false)).get(0).getMessages()) {
            // Adding to files and names together keeps position i pointing at the same message in
            // both lists, which the click handler relies on.
            if (message.getType() == 4) {
                files.add(message);
                // The label puts ownerId, owner and country on the first line and the date on the
                // second.
                names.add(message.getOwnerId() + "." + message.getOwner() + "  " + message.getCountry() + "\n" + message.getDate());
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> open(files.get(position)));
        setContentView(list);
    }

    private void open(final MessageInfo message) {
        // getCity is used as the local path. An empty value, or one FileUtil rejects, falls
        // through to downloading from getProvince.
        if (!TextUtils.isEmpty(message.getCity()) && FileUtil.isValidFile(message.getCity())) {
            FileOpener.openFile(new File(message.getCity()), this);
            return;
        }
        // The download runs off the UI thread. A null file opens nothing, and opening is posted
        // back with runOnUiThread because it starts an activity and may show a toast.
        new Thread(() -> {
            final File file = FileUtil.downloadToCache(message.getProvince());
            if (file != null) {
                runOnUiThread(() -> FileOpener.openFile(file, FileRecordActivity.this));
            }
        }).start();
    }
}
