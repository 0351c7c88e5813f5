/*
 * Builds one page of the emoji grid. The constructor copies this page's slice of the application's
 * emoji map values. The adapter reports emojiPerPage + 1 cells whatever the slice size: the
 * slice's emoji first, blank cells after them on a short last page, and a delete icon in the final
 * cell.
 */
package com.ralnozo.sdkdemo.customserver.face;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralnozo.sdkdemo.bll.IMApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the emoji panel: emojiPerPage emoji from the app's emoji map, in its order, and
 * the delete key as the last cell.
 */
public class FaceGridAdapter extends BaseAdapter {
    private final Context context;
    private final List<Integer> faces = new ArrayList<>();

    public FaceGridAdapter(Context context, int pageIndex) {
        this.context = context;
        // Which emoji lands on which page follows the iteration order of the map's values().
        List<Integer> all = new ArrayList<>(IMApplication.getInstance().getEmojiMap().values());
        int first = pageIndex * IMApplication.emojiPerPage;
        // Copies indexes first to first + emojiPerPage - 1, cut at the list's end. For example,
        // with 20 per page and 45 emoji, page 2 takes indexes 40 to 44 and leaves 15 cells blank.
        for (int i = first; i < Math.min(all.size(), first + IMApplication.emojiPerPage); i++) {
            faces.add(all.get(i));
        }
    }

    @Override
    public int getCount() {
        // A fixed count keeps the delete key in the same last cell on every page, even a short
        // one.
        return IMApplication.emojiPerPage + 1;
    }

    @Override
    public Object getItem(int position) {
        // Blank and delete cells have no item and return null.
        return position < faces.size() ? faces.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is an ImageView. Every branch below sets the
        // image, so no old emoji survives reuse.
        ImageView cell = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        cell.setPadding(8, 8, 8, 8);
        if (position == IMApplication.emojiPerPage) {
            cell.setImageResource(android.R.drawable.ic_input_delete);
        } else if (position < faces.size()) {
            cell.setImageResource(faces.get(position));
        } else {
            cell.setImageDrawable(null);
        }
        return cell;
    }
}
