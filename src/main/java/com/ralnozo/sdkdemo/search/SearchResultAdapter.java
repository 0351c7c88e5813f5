/*
 * Adapts a list of SearchResultItem to search_list_item rows, reusing rows through the
 * SearchItemViewHolder stored in each view's tag. Each adapter owns one ImageLoader, which its
 * holders share. The list passed in is stored without copying, so positions refer to the caller's
 * list object.
 */
package com.ralnozo.sdkdemo.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkjar.im.ImageLoader;

import java.util.List;

public class SearchResultAdapter extends BaseAdapter {
    public ImageLoader imageLoader;
    private Context context;
    private List<SearchResultItem> items;
    public SearchResultAdapter(Context context, List<SearchResultItem> items) {
        this.context = context;
        this.items = items;
        imageLoader = new ImageLoader(context);
    }
    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public Object getItem(int i) {
        return items.get(i);
    }
    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        try {
            // With an empty list nothing is bound, and the recycled view, or null, is returned
            // unchanged.
            if(items.size() > 0) {
                SearchResultItem item = items.get(i);
                SearchItemViewHolder holder;
                if (view != null) {
                    // A recycled view already carries the holder set below, so findViewById runs
                    // only when a row is first inflated.
                    holder = (SearchItemViewHolder) view.getTag();
                } else {
                    view = LayoutInflater.from(context).inflate(R.layout.search_list_item, viewGroup, false);
                    holder = new SearchItemViewHolder(context, view, this);
                    view.setTag(holder);
                }
                holder.bindItem(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }
}
