/*
 * Shows the forward targets in the list's own order. Each row has a heading, the name, the default
 * head picture and a tick that follows isSelected. The heading text depends on isGroup and appears
 * only where that kind changes, so groups and friends kept in two runs get one heading each.
 */
package com.ralnozo.sdkdemo.customserver.forward;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnozo.sdkdemo.R;

import java.util.List;

/**
 * The forward targets, with a tick on those chosen; tapping a row is handled by the activity.
 */
public class ForwardItemAdapter extends BaseAdapter {
    private final Context context;
    private final List<ForwardItem> items;

    public ForwardItemAdapter(Context context, List<ForwardItem> items, ForwardMessageActivity activity) {
        this.context = context;
        this.items = items;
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
        if (convertView == null) {
            // Inflates only when no recycled row is given. Every field below is set on every call,
            // so a reused row shows nothing from its last item.
            convertView = LayoutInflater.from(context).inflate(R.layout.group_select_list_item, parent, false);
        }
        ForwardItem item = items.get(position);
        TextView alpha = (TextView) convertView.findViewById(R.id.alpha);
        // The heading shows on the first row and wherever isGroup differs from the row above; for
        // example, group, group, friend shows it on rows 0 and 2.
        alpha.setVisibility(position == 0 || items.get(position - 1).isGroup() != item.isGroup() ? View.VISIBLE : View.GONE);
        alpha.setText(item.isGroup() ? "群组" : "好友");
        ((TextView) convertView.findViewById(R.id.name)).setText(item.getName());
        ((android.widget.ImageView) convertView.findViewById(R.id.headphoto)).setImageResource(R.drawable.touxiang);
        // The tick is read from the item on each bind, so a changed selection shows once the list
        // is redrawn, for example after notifyDataSetChanged.
        convertView.findViewById(R.id.select).setBackgroundResource(item.isSelected() ? R.drawable.group_select : R.drawable.group_unselect);
        return convertView;
    }
}
