/*
 * Adapts a sorted member list for the single-select screen, inflating single_select_list_item rows
 * bound through SingleSelectMemberHolder and building the sort-key index for the alphabet bar. The
 * holder reuses this adapter's imageLoader instead of creating its own.
 */
package com.ralnozo.sdkdemo.customserver.video.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.customserver.video.holder.SingleSelectMemberHolder;
import com.ralnozo.sdkdemo.customserver.video.view.MultVideoQuickAlphabeticBar;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * 选择联系人列表适配
 */
public class SingleSelectMemberAdapter extends BaseAdapter {

    private HashMap<String, Integer> letterIndexer;
    private List<UserInfo> members;
    public Context context;
    public ImageLoader imageLoader;
    public SingleSelectMemberAdapter(Context context, List<UserInfo> members, MultVideoQuickAlphabeticBar quickAlphabeticBar) {
        this.context = context;
        this.members = members;
        this.letterIndexer = new HashMap();
        imageLoader = new ImageLoader(context);

        // First index per sort key, so the input must be sorted; keys B, C, C, D give B→0, C→1,
        // D→3.
        for (int i = 0; i < members.size(); i++) {
            String keyLetter = members.get(i).getSortKey();
            if (!letterIndexer.containsKey(keyLetter)) {
                letterIndexer.put(keyLetter, i);
            }
        }

        // The bar receives this map, so its jumps land on the stored positions of this list.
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

                SingleSelectMemberHolder holder;

                // convertView is reused with the holder tagged on it at inflation, so findViewById
                // runs once per row view.
                if (convertView != null) {
                    holder = (SingleSelectMemberHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.single_select_list_item, parent, false);

                    holder = new SingleSelectMemberHolder(convertView, this);

                    convertView.setTag(holder);
                }

                // For positions 3 and 4 with keys C and C, row 4 hides its header because the keys
                // are equal.
                holder.bind(member, member.getSortKey(), ((position - 1) >= 0) ? members.get(position - 1).getSortKey() : " ");
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return convertView;
    }
}
