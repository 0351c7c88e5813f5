/*
 * Backs the member grid of a chat's info page. Each member gets a cell, followed by one extra
 * cell, or two when isOwner is set. A GroupInfoItemHolder is made once per inflated view, stored
 * in the view's tag and given this adapter. getView then rebinds it with the member, or with null
 * and two flags for the extra cells.
 */
package com.ralnozo.sdkdemo.group.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.group.viewholder.GroupInfoItemHolder;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.ImageLoader;

import java.util.List;

/**
 * The member grid of a chat's info page: the members, then the add cell and, for the group's
 * owner, the delete cell.
 */
public class FriendListAdapter extends BaseAdapter {
    /**
     * Public and created once in the constructor, so code that holds this adapter can reach the
     * same loader.
     */
    public ImageLoader imageLoader;
    private final Context context;
    private final List<UserInfo> members;
    private final boolean isOwner;

    public FriendListAdapter(Context context, List<UserInfo> members, boolean isOwner) {
        this.context = context;
        this.members = members;
        this.isOwner = isOwner;
        this.imageLoader = new ImageLoader(context);
    }

    @Override
    public int getCount() {
        // For example, 5 members give 6 cells, or 7 when isOwner is set.
        return members.size() + (isOwner ? 2 : 1);
    }

    @Override
    public Object getItem(int position) {
        // Extra cells have no item and return null.
        return position < members.size() ? members.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.group_information_item, parent, false);
            // The holder is built only for a newly inflated view and read back from the tag
            // afterwards, so each bind must set every field.
            convertView.setTag(new GroupInfoItemHolder(context, convertView, this));
        }
        GroupInfoItemHolder holder = (GroupInfoItemHolder) convertView.getTag();
        if (position < members.size()) {
            holder.bind(members.get(position), false, false);
        } else {
            // For extra cells the second flag is true only past the first extra position: with 5
            // members, position 5 gets false and position 6 gets true.
            holder.bind(null, position > members.size(), true);
        }
        return convertView;
    }
}
