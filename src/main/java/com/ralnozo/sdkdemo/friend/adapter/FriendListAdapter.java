/*
 * Adapts a friend list for the contacts ListView, keeping only users whose role is 0 in its own
 * copy. The constructor also records, for each sort key, the index of that key's first user, and
 * hands this map to the alphabetic bar so it can jump to a section. Rows reuse a FriendHolder kept
 * in the view tag, and each row is bound with its own sort key and the previous row's key.
 */
package com.ralnozo.sdkdemo.friend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.friend.holder.FriendHolder;
import com.ralnozo.sdkdemo.friend.view.FriendQuickAlphabeticBar;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendListAdapter extends BaseAdapter {
    private Context context;
    private List<UserInfo> items = new ArrayList<>();

    /**
     * Maps each sort key to its first position in items. Items must already be sorted by key for
     * each section to be contiguous. Example: keys A, A, B give {A=0, B=2}.
     */
    private HashMap<String, Integer> alphaIndexer;

    public ImageLoader imageLoader;

    public FriendListAdapter(Context context, List<UserInfo> holders, FriendQuickAlphabeticBar quickAlphabeticBar) {
        this.context = context;
        try {
            for (int i = 0; i < holders.size(); i++) {
                if(holders.get(i).getRole()==0)
                    items.add(holders.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        alphaIndexer = new HashMap<String, Integer>();

        imageLoader = new ImageLoader(context);

        for (int ii = 0; ii < items.size(); ii++) {
            String currentStr = items.get(ii)
                    .getSortKey();
            if (!alphaIndexer.containsKey(currentStr)) {
                alphaIndexer.put(currentStr, ii);
            }
        }
        quickAlphabeticBar.setAlphaIndexer(alphaIndexer);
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
        try {
            // With no items nothing is bound, and convertView is returned as given, which may be
            // null.
            if (items.size() > 0) {
                UserInfo item = items.get(position);

                FriendHolder holder;
                if (convertView != null) {
                    holder = (FriendHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.friend_list_item, parent, false);
                    holder = new FriendHolder(context, convertView, this);
                    convertView.setTag(holder);
                }
                // The first row has no row above it, so it gets a single space as the previous
                // key.
                UserInfo preItem = null;
                if (position - 1 >= 0) {
                    preItem = items.get(position - 1);
                }
                holder.bind(item, item.getSortKey(), preItem != null ? preItem.getSortKey()
                        : " ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }


}
