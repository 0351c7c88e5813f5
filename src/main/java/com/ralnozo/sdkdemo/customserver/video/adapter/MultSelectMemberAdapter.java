/*
 * Adapts a sorted member list for the multi-select screen, recycling row views through
 * MultSelectMemberHolder. It gives the alphabet bar a map from each sort key to the first row that
 * has it. The holder takes this adapter's activity and imageLoader, so one loader serves all rows.
 */
package com.ralnozo.sdkdemo.customserver.video.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.customserver.video.MultSelectMemberActivity;
import com.ralnozo.sdkdemo.customserver.video.holder.MultSelectMemberHolder;
import com.ralnozo.sdkdemo.customserver.video.view.MultVideoQuickAlphabeticBar;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * 选择联系人列表适配
 */
public class MultSelectMemberAdapter extends BaseAdapter {

    private HashMap<String, Integer> letterIndexer;
    private List<UserInfo> members;
    public MultSelectMemberActivity activity;
    public ImageLoader imageLoader;
    public MultSelectMemberAdapter(MultSelectMemberActivity activity, List<UserInfo> members, MultVideoQuickAlphabeticBar quickAlphabeticBar) {
        this.activity = activity;
        this.members = members;
        this.letterIndexer = new HashMap();
        imageLoader = new ImageLoader(activity);

        // Records only the first index per key, so the list must already be sorted; for keys A, A,
        // B, C the map is A→0, B→2, C→3.
        for (int i = 0; i < members.size(); i++) {
            String keyLetter = members.get(i).getSortKey();
            if (!letterIndexer.containsKey(keyLetter)) {
                letterIndexer.put(keyLetter, i);
            }
        }

        quickAlphabeticBar.setAlphaIndexer(this.letterIndexer);
    }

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
        try {
            if (members.size() > 0) {
                UserInfo member = members.get(position);

                MultSelectMemberHolder holder;

                // A recycled row already carries its holder as tag, set below when the row was
                // first inflated.
                if (convertView != null) {
                    holder = (MultSelectMemberHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.group_select_list_item, parent, false);

                    holder = new MultSelectMemberHolder(activity, convertView, this);

                    convertView.setTag(holder);
                }

                // The previous row's key decides whether the letter header shows; row 0 compares
                // against a single space, so it shows unless its own key is a space.
                holder.bind(member, member.getSortKey(), ((position - 1) >= 0) ? members.get(position - 1).getSortKey() : " ");
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return convertView;
    }
}
