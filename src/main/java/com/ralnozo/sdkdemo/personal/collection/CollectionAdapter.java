package com.ralnozo.sdkdemo.personal.collection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.im.ImageLoader;

import java.util.List;

/**
 * The favourites, one row each: what was kept, by type, with its date, and for a voice whether it
 * plays, for a file whether it is downloading, failed or downloaded.
 */
public class CollectionAdapter extends BaseAdapter {
    private final Context context;
    private final List<MessageInfo> items;

    public CollectionAdapter(Context context, List<MessageInfo> items, ImageLoader imageLoader) {
        this.context = context;
        this.items = items;
    }

    /** No voice plays any more. */
    public void stopPlayback() {
        for (MessageInfo item : items) {
            item.setPinned(false);
        }
        notifyDataSetChanged();
    }

    /** The playing voice is paused with the screen. */
    public void pausePlayback() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        row.setPadding(32, 24, 32, 24);
        MessageInfo item = items.get(position);
        String text;
        switch (item.getType()) {
            case 2: text = "[图片]"; break;
            case 3: text = "[语音] " + item.getReplyCount() + "\"" + (item.isPinned() ? " 播放中" : ""); break;
            case 4: text = "[文件] " + item.getOwnerId() + "." + item.getOwner()
                    + (item.getStatus() == 1 ? " 下载中" : item.getStatus() == 2 ? " 下载失败" : item.getStatus() == 3 ? " 已下载" : ""); break;
            case 5: text = "[视频]"; break;
            default: text = item.getSourceId(); break;
        }
        row.setText(text + "\n" + item.getDate());
        return row;
    }
}
