/*
 * Lists the user's groups with one row per GroupInfo, in list order, and reuses row views. A new
 * row gets the single-select layout with its letter header hidden and keeps a UserItemHolder as
 * its tag, which then shows each group.
 */
package com.ralnozo.sdkdemo.group.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.sdk.model.GroupInfo;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.group.viewholder.UserItemHolder;
import com.ralnozo.sdkjar.im.ImageLoader;

import java.util.List;

/**
 * The user's groups, one row each.
 */
public class UserItemBinder extends BaseAdapter {
    public ImageLoader imageLoader;
    private final Context context;
    private final List<GroupInfo> groups;

    public UserItemBinder(Context context, List<GroupInfo> groups) {
        this.context = context;
        // The list is stored as given, not copied, so changes the caller makes to it show after
        // notifyDataSetChanged.
        this.groups = groups;
        this.imageLoader = new ImageLoader(context);
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.single_select_list_item, parent, false);
            // This runs only when a row is inflated, so recycled rows come back with the header
            // already hidden.
            convertView.findViewById(R.id.alpha).setVisibility(View.GONE);
            convertView.setTag(new UserItemHolder(context, convertView, this));
        }
        ((UserItemHolder) convertView.getTag()).bind(groups.get(position));
        return convertView;
    }
}
