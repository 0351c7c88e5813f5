/*
 * Chat-screen adapter for a conversation's messages. It uses the same snapshot scheme as the
 * conversation list: source is the shared list and items is a copy taken on each
 * notifyDataSetChanged. It borrows the ImageLoader and MediaPlayer from the
 * CustomServiceListDetail activity. When playback completes, it drops the head of the activity's
 * playing and pending queues, then clears every message's pinned flag and refreshes. Rows are
 * drawn by CustomServiceMessageHolder, which also receives the previous message.
 */
package com.ralnozo.sdkdemo.customserver;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.im.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CustomServiceDetailAdapter extends BaseAdapter {
    public CustomServiceListDetail detail;

    private List<MessageInfo> items = new ArrayList<MessageInfo>();

    /**
     * The chat's messages, which the conversation list's worker thread adds to; the rows show
     * them as they stood at the last notification, on the UI thread.
     */
    private final List<MessageInfo> source;

    Context context;

    public ImageLoader imageLoader;

    /**
     * The player created here is replaced in the constructor by the activity's player, so start,
     * stop and release all act on the activity's instance.
     */
    public MediaPlayer player = new MediaPlayer();

    public long lastClickTime = System.currentTimeMillis();

    public CustomServiceDetailAdapter(Context c, List<MessageInfo> convs, final CustomServiceListDetail activity) {
        context = c;
        source = convs;
        items = new ArrayList<MessageInfo>(convs);
        detail = activity;

        imageLoader = detail.imageLoader;
        player = detail.player;
        // On completion, the activity's two queues are trimmed first, then resetPlaying clears the
        // flags and refreshes the list.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                activity.removeFirstPlaying();
                activity.removeFirstPending();
                resetPlaying();
            }
        });

    }

    @Override
    public void notifyDataSetChanged() {
        items = new ArrayList<MessageInfo>(source);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        return (!items.isEmpty()) ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Row ids are positions, so they shift when messages are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (items.size() > 0) {
            MessageInfo message = items.get(position);
            CustomServiceMessageHolder holder;
            if (convertView != null) {
                holder = (CustomServiceMessageHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.custom_service_list_detail_item,
                        parent, false);
                holder = new CustomServiceMessageHolder(context, convertView, this);
                convertView.setTag(holder);
            }

            MessageInfo previous = null;
            // The first row gets a null previous message.
            if (position != 0) {
                previous = items.get(position - 1);
            }

            // File messages carrying an image extension are shown as images
            if (message.getType() == 4) {

                if (TextUtils.equals(message.getOwner(), "jpg") || TextUtils.equals(message.getOwner(), "png") ||
                        TextUtils.equals(message.getOwner(), "jpeg") || TextUtils.equals(message.getOwner(), "gif")) {
                    // The conversion changes the MessageInfo object itself, which source also
                    // holds, because the snapshot copies references. It therefore persists, and
                    // the type-4 check no longer matches on later binds. For example, type 4 with
                    // owner png becomes type 2, with content taken from getCity and image URL from
                    // getProvince.
                    message.setType(2);
                    message.setContent(message.getCity());
                    message.setImageUrl(message.getProvince());
                }
            }

            holder.bindMessage(message, previous, position);
        }

        return convertView;
    }

    /**
     * The loop clears the flag on objects shared with source. The refresh then re-copies source,
     * so messages added since the last snapshot appear too.
     */
    public void resetPlaying() {
        try {
            for (int i = 0; i < items.size(); i++) {
                MessageInfo item = items.get(i);
                item.setPinned(false);
            }
            this.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This returns false when the player is null, or when querying it throws, for example after
     * release.
     */
    public boolean isPlaying() {
        boolean playerStatus = false;
        try {
            if (player != null && player.isPlaying()) {
                playerStatus = player.isPlaying();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playerStatus;
    }

    public void stopPlaying() {
        try {
            if (player != null && player.isPlaying()) {
                player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This stops and releases the activity's shared player, after which isPlaying and stopPlaying
     * only catch and print errors.
     */
    public void release() {
        try {
            player.stop();
            player.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeItem(MessageInfo message) {
        try {
            // Removing from source rather than items matters, because the refresh rebuilds items
            // from source; a removal from items alone would reappear.
            source.remove(message);
            this.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The list scrolls only when this call comes within 1000 ms of lastClickTime, and only then is
     * the time advanced. For example, built at t=0, a call at 800 scrolls and records 800; a call
     * at 2000 is 1200 later and does nothing.
     */
    public void refreshIfDebounced() {
        try {
            long now = System.currentTimeMillis();
            if (now - lastClickTime <= 1000) {
                lastClickTime = now;
                detail.scrollToBottom();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
