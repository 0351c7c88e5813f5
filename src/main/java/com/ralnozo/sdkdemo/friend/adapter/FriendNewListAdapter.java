/*
 * Adapts a list of UserInfo for a ListView, one friend_new_list_item row per user, with no
 * filtering. It holds the caller's list itself rather than a copy, so the caller's later changes
 * appear after notifyDataSetChanged.
 */
package com.ralnozo.sdkdemo.friend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.friend.holder.FriendAddHolder;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.ImageLoader;

import java.util.List;

public class FriendNewListAdapter extends BaseAdapter {

    private Context context;
    private List<UserInfo> items;

    public ImageLoader imageLoader;

    public FriendNewListAdapter(Context context, List<UserInfo> datas) {
        this.context = context;
        this.items=datas;
        imageLoader = new ImageLoader(context);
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
            // With an empty list nothing is bound, and convertView is returned unchanged.
            if (items.size() > 0) {
                UserInfo item = items.get(position);
                FriendAddHolder holder;
                if (convertView != null) {
                    holder = (FriendAddHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.friend_new_list_item, parent, false);
                    // The holder is created once for each inflated row and kept in the tag, so
                    // recycled rows skip inflation and view lookup.
                    holder = new FriendAddHolder(context, convertView, this);
                    convertView.setTag(holder);
                }
                holder.bind(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return convertView;
    }
}
