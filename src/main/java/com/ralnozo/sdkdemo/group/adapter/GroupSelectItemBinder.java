/*
 * Shows the friends to pick for a group with GroupSelectListActivity. The base adapter sorts the
 * rows and maps letters to positions, and each row view gets a GroupSelectItemHolder that draws
 * it.
 */
package com.ralnozo.sdkdemo.group.adapter;

import android.view.View;

import com.ralnozo.sdkdemo.friend.view.FriendQuickAlphabeticBar;
import com.ralnozo.sdkdemo.group.GroupSelectListActivity;
import com.ralnozo.sdkdemo.group.viewholder.GroupSelectItemHolder;
import com.ralnozo.sdkjar.data.UserInfo;

import java.util.List;

/**
 * The friends to choose for a new group or to add to one.
 */
public class GroupSelectItemBinder extends SelectListAdapter<GroupSelectListActivity> {
    public GroupSelectItemBinder(GroupSelectListActivity activity, List<UserInfo> friends, FriendQuickAlphabeticBar alphabeticBar) {
        super(activity, friends);
        // The superclass constructor has already filled letters, so the bar gets the full map of
        // each letter to its first row.
        alphabeticBar.setAlphaIndexer(letters);
    }

    @Override
    protected Object newHolder(View view) {
        return new GroupSelectItemHolder(activity, view, this);
    }

    @Override
    protected void bind(Object holder, UserInfo user, String letter, String letterAbove) {
        ((GroupSelectItemHolder) holder).bind(user, letter, letterAbove);
    }
}
