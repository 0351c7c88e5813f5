/*
 * Adapts a list of contact records to list rows and builds the first-letter index that the
 * alphabet bar uses for fast scrolling. The constructor maps each first letter to the position of
 * its first record and hands the map to the bar, which assumes the list is already sorted by first
 * letter. getView reuses row views through a ContactViewHolder stored as the view tag. It binds
 * each record together with its own first letter and the previous record's letter.
 */
package com.ralnozo.sdkdemo.contacts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.contacts.model.ContactRecord;
import com.ralnozo.sdkdemo.contacts.model.ContactViewHolder;
import com.ralnozo.sdkdemo.friend.view.FriendQuickAlphabeticBar;

import java.util.HashMap;
import java.util.List;

/**
 * 联系人列表适配器
 */
public class ContactAdapter extends BaseAdapter {
	
	
	/**联系人记录列表*/
	private List<ContactRecord> contacts;
	/**索引*/
	private HashMap<String, Integer> alphaIndex;
	/**上下文*/
	private Context context;
		
	public ContactAdapter(Context context, List<ContactRecord> contacts, FriendQuickAlphabeticBar quickAlphabeticBar) {
		this.context = context;
		this.contacts = contacts;
        // Letters A, A, B give {A:0, B:2}, because only the first position for each letter is
        // kept.
        alphaIndex = new HashMap<String, Integer>();
        for (int i=0;i<contacts.size();i++){
        	String key = contacts.get(i).getPinyin();
        	if(!alphaIndex.containsKey(key)){
        		alphaIndex.put(key,i);
        	}
        }
        quickAlphabeticBar.setAlphaIndexer(alphaIndex);
	}
	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift whenever the list changes.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			if(contacts.size()>0){
				ContactRecord user = contacts.get(position);
		        ContactViewHolder holder = null;
		        // A recycled row carries its holder as a tag, set when the row was first inflated
		        // below.
		        if (convertView != null) {
		            holder = (ContactViewHolder) convertView.getTag();
		        } else {
		            convertView = LayoutInflater.from(context).inflate(R.layout.contact_list_item, parent, false);
		            holder = new ContactViewHolder(context, convertView);
		            convertView.setTag(holder);
		        }
		        // Position 0 has no previous record and is given a single space as the previous
		        // letter. The holder receives both letters to compare.
		        String previousFL = " ";
		        if(position-1>=0){
		        	previousFL = contacts.get(position-1).getPinyin();
		        }
				holder.bind(user, user.getPinyin(), previousFL);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
