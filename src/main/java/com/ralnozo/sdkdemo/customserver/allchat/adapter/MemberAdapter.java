/*
 * Feeds the meeting invite list by filling in two hooks of SelectListAdapter. newHolder hands the
 * row view itself back as the holder. bind sets the letter heading, nickname, head photo and tick
 * box on that row each time it is called. The constructor gives the alphabetic side bar the
 * inherited letters object as its index.
 */
package com.ralnozo.sdkdemo.customserver.allchat.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.customserver.allchat.MultAllSelectMemberActivity;
import com.ralnozo.sdkdemo.customserver.video.view.MultVideoQuickAlphabeticBar;
import com.ralnozo.sdkdemo.group.adapter.SelectListAdapter;
import com.ralnozo.sdkjar.data.UserInfo;

import java.util.List;

/**
 * The users to invite to a meeting; a tick shows those chosen.
 */
public class MemberAdapter extends SelectListAdapter<MultAllSelectMemberActivity> {
    public MemberAdapter(MultAllSelectMemberActivity activity, List<UserInfo> members, MultVideoQuickAlphabeticBar alphabeticBar) {
        super(activity, members);
        // The side bar and this adapter share the same letters object, not a copy.
        alphabeticBar.setAlphaIndexer(letters);
    }

    @Override
    protected Object newHolder(View view) {
        // With the row itself as holder, bind looks up each child with findViewById on every call.
        return view;
    }

    @Override
    protected void bind(Object holder, UserInfo user, String letter, String letterAbove) {
        View row = (View) holder;
        TextView alpha = (TextView) row.findViewById(R.id.alpha);
        alpha.setText(letter);
        // A heading shows only where the letter changes: rows with letters A, A, B show it on the
        // first and third rows and hide it on the second.
        alpha.setVisibility(letter.equals(letterAbove) ? View.GONE : View.VISIBLE);
        ((TextView) row.findViewById(R.id.name)).setText(user.getNickname());
        ImageView head = (ImageView) row.findViewById(R.id.headphoto);
        // The photo is loaded only when a local path is set and ImageUtil reports it cached.
        // Otherwise the default head picture is set, which also replaces a photo left over from a
        // recycled row.
        if (!TextUtils.isEmpty(user.getHeadImagePath()) && ImageUtil.isCached(user.getHeadImg(), user.getHeadImagePath())) {
            head.setTag(user.getHeadImagePath());
            imageLoader.displayWithFallback(head, "", user.getHeadImagePath(), (view, bitmap, params) -> view.setImageBitmap(bitmap));
        } else {
            head.setImageResource(R.drawable.touxiang);
        }
        CheckBox select = (CheckBox) row.findViewById(R.id.select);
        // The tick follows user.isVip(): the select drawable when true, the unselect drawable when
        // false.
        select.setBackgroundResource(user.isVip() ? R.drawable.group_select : R.drawable.group_unselect);
    }
}
