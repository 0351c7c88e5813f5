package com.ralnozo.sdkdemo.group.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A list of users sorted by their letter, for picking some: it gives the alphabet bar the first
 * row of each letter and has its row holder show a letter header where the letter changes.
 */
public abstract class SelectListAdapter<A extends Activity> extends BaseAdapter {
    public A activity;
    public ImageLoader imageLoader;
    /** The first row of each letter, for the alphabet bar. */
    protected final HashMap<String, Integer> letters = new HashMap<>();
    private final List<UserInfo> members;

    protected SelectListAdapter(A activity, List<UserInfo> members) {
        this.activity = activity;
        // a copy: the group's own member list is edited off the UI thread when members are removed
        this.members = new ArrayList<>(members);
        this.imageLoader = new ImageLoader(activity);
        for (int i = 0; i < members.size(); i++) {
            if (!letters.containsKey(members.get(i).getSortKey())) {
                letters.put(members.get(i).getSortKey(), i);
            }
        }
    }

    /** Makes the row holder of a new row view. */
    protected abstract Object newHolder(View view);

    /** Shows the user in the row, with its letter header unless the row above has the same letter. */
    protected abstract void bind(Object holder, UserInfo user, String letter, String letterAbove);

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.group_select_list_item, parent, false);
            convertView.setTag(newHolder(convertView));
        }
        UserInfo user = members.get(position);
        bind(convertView.getTag(), user, user.getSortKey(), position > 0 ? members.get(position - 1).getSortKey() : " ");
        return convertView;
    }
}
