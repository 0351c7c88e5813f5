/*
 * Fills SelectListAdapter's hooks for the list of group members to remove. Each new row gets a
 * GroupDeleteItemHolder built with the activity and this adapter. bind passes that holder the
 * user, the row's letter and the letter above.
 */
package com.ralnozo.sdkdemo.group.adapter;

import android.view.View;

import com.ralnozo.sdkdemo.friend.view.FriendQuickAlphabeticBar;
import com.ralnozo.sdkdemo.group.GroupDeleteListActivity;
import com.ralnozo.sdkdemo.group.viewholder.GroupDeleteItemHolder;
import com.ralnozo.sdkjar.data.UserInfo;

import java.util.List;

/**
 * The members of a group, to choose those to remove.
 */
public class GroupDeleteItemBinder extends SelectListAdapter<GroupDeleteListActivity> {
    public GroupDeleteItemBinder(GroupDeleteListActivity activity, List<UserInfo> friends, FriendQuickAlphabeticBar alphabeticBar) {
        super(activity, friends);
        // The side bar is given the inherited letters object as its index, so both share one
        // object.
        alphabeticBar.setAlphaIndexer(letters);
    }

    @Override
    protected Object newHolder(View view) {
        // bind casts the holder back to GroupDeleteItemHolder, so the two hooks must agree on this
        // type.
        return new GroupDeleteItemHolder(activity, view, this);
    }

    @Override
    protected void bind(Object holder, UserInfo user, String letter, String letterAbove) {
        ((GroupDeleteItemHolder) holder).bind(user, letter, letterAbove);
    }
}
