/*
 * Feeds a ListView with one row per member, each showing a name and a head photo. When getView is
 * offered a recycled row, it reads that row's UnreadMemberViewHolder from the view tag. Otherwise
 * it inflates chat_unread_list_item and tags the new row with a new holder. Either way, the holder
 * is then bound to the member at that position, and one ImageLoader is shared by all holders.
 */
package com.ralnozo.sdkdemo.customserver.unreadcount;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class UnreadMemberAdapter extends BaseAdapter {

	private Context context;

	public ImageLoader imageLoader;

	private List<UserInfo> members = new ArrayList<UserInfo>();

	public UnreadMemberAdapter(Context context, List<UserInfo> members) {
		this.context = context;
		this.imageLoader = new ImageLoader(context);
		// The caller's list is kept by reference, so notifyDataSetChanged picks up edits made to
		// it.
		this.members = members;
	}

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
		// Ids are simply the row positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		try
		{
			if(members.size() > 0)
			{
				UserInfo user = members.get(position);
				UnreadMemberViewHolder holder;
				if (convertView != null) {
					holder = (UnreadMemberViewHolder) convertView.getTag();
				} else {
					convertView = LayoutInflater.from(context).inflate(
							R.layout.chat_unread_list_item, parent,false);

					holder = new UnreadMemberViewHolder(context, convertView, imageLoader);
					// Storing the holder in the tag lets a recycled row skip inflation and the
					// view lookups.
					convertView.setTag(holder);
				}

				holder.bind(user);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return convertView;
	}
}
