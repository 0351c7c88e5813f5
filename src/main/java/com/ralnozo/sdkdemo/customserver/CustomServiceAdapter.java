/*
 * ListView adapter for the conversation list. It holds the caller's list by reference and serves
 * rows from a private snapshot copied at construction and on every notifyDataSetChanged. This
 * gives getCount and getView a list that other threads cannot change between calls. Each row view
 * carries a ConversationItemHolder in its tag. All holders share one ImageLoader and the
 * PrefsStore named sp.
 */
package com.ralnozo.sdkdemo.customserver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkjar.data.Conversation;
import com.ralnozo.sdkjar.im.ImageLoader;
import com.ralnozo.sdkjar.im.PrefsStore;

import java.util.ArrayList;
import java.util.List;

public class CustomServiceAdapter extends BaseAdapter {

    /**
     * This snapshot is replaced wholesale, never modified, so a list the ListView is reading never
     * changes underneath it.
     */
    List<Conversation> items = new ArrayList<Conversation>();

    Context context;

    private ImageLoader imageLoader;

    private PrefsStore prefs;

    // the conversation list's own list, which its worker threads add to
    private final List<Conversation> source;

    public CustomServiceAdapter(Context c, List<Conversation> convs) {

        context = c;
        // The caller's list is kept by reference, and the rows show it as it stood at the last
        // notifyDataSetChanged.
        source = convs;
        items = new ArrayList<Conversation>(convs);

        imageLoader = new ImageLoader(context);
        prefs = PrefsStore.getInstance(context, "sp");
    }

    @Override
    public void notifyDataSetChanged() {
        // The copy must come before super, because super makes the ListView re-query getCount and
        // getView, which read items.
        items = new ArrayList<Conversation>(source);
        super.notifyDataSetChanged();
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

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            // For a recycled view the holder comes from its tag, which was set when the view was
            // inflated. Any exception while binding is printed and the row is returned as far as
            // it got.
            if (items.size() > 0) {
                Conversation conversation = items.get(position);
                ConversationItemHolder holder;
                if (convertView != null) {
                    holder = (ConversationItemHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.custom_service_list_item,
                            parent, false);
                    holder = new ConversationItemHolder(context, convertView, imageLoader, prefs);
                    convertView.setTag(holder);
                }

                holder.bind(conversation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

}
