/*
 * Keeps chat drafts in a static in-memory list shared by the whole process. Each draft is
 * identified by the pair of conversation id and group flag, so one id can hold both a private and
 * a group draft. save, remove and getContent act only on that list. persist writes the whole list
 * as a JSON array to a SharedPreferences file named after the current user id, and restore
 * replaces the list from it. Edits made after the last persist are lost if restore runs first.
 */
package com.ralnozo.sdkdemo.customserver.draft;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralnozo.sdk.AccountManager;

/** 草稿内容存储类，草稿保存在内存中，可持久化到sharedPreference并从中还原 */
public class DraftStore {
	/**
	 * Only ever reassigned to a new list by restore, so it is never null.
	 */
	private static List<DraftEntry> entries = new ArrayList<>();

	/** 根据指定的id和是否是群聊添加或修改一条草稿 */
	public static void save(String id, String content,boolean isGroupChat) {
		try {
			// Updates the first matching entry in place. Appending only when nothing matches keeps
			// at most one entry per id and flag pair.
			for (int i = 0; i < entries.size(); i++) {
				DraftEntry entry = entries.get(i);
				if (entry.isGroupChat() == isGroupChat&&entry.getId().equals(id)) {
					entry.setContent(content);
					return;
				}
			}
			DraftEntry entry = new DraftEntry();
			entry.setContent(content);
			entry.setGroupChat(isGroupChat);
			entry.setId(id);
			entries.add(entry);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/** 根据指定的id和是否是群聊移除一条草稿 */
	public static void remove(String id,boolean isGroupChat){
		try{
			// Stays -1 when nothing matches, leaving the list unchanged.
			int position=-1;
			for(int i=0;i<entries.size(); i++){
				DraftEntry entry = entries.get(i);
				if (entry.isGroupChat() == isGroupChat && entry.getId().equals(id)) {
					position=i;
					break;
				}
			}
			if(position>=0){
				entries.remove(position);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/** 根据指定的id和是否是群聊获取对应的草稿内容 */
	public static String getContent(String id,boolean isGroupChat) {
		try {
			for (int i = 0; i < entries.size(); i++) {
				DraftEntry entry = entries.get(i);
				if (entry.isGroupChat() == isGroupChat && entry.getId().equals(id)) {
					return entry.getContent();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		// Returns the empty string both when no draft matches and when the lookup throws.
		return "";
	}

	/** 持久化草稿内容到sharedPreference */
	public static void persist(Context context){
		try{
			// Each account gets its own preferences file, named "draft" followed by the user id.
			SharedPreferences sp=context.getSharedPreferences("draft" + AccountManager.getInstance().getUserId(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=sp.edit();
			JSONArray jsonArray=new JSONArray();
			for(int i=0;i<entries.size();i++){
				DraftEntry entry=entries.get(i);
				JSONObject jsonObject=new JSONObject();
				// Example element: {"id":"42","content":"hi","isGroupChat":false}.
				jsonObject.put("id",entry.getId());
				jsonObject.put("content",entry.getContent());
				jsonObject.put("isGroupChat",entry.isGroupChat());
				jsonArray.put(jsonObject);
			}
			editor.putString("content",jsonArray.toString());
			// commit writes synchronously before returning.
			editor.commit();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/** 从sharedPreference中还原草稿内容 */
	public static void restore(Context context){
		try{
			SharedPreferences sp=context.getSharedPreferences("draft" + AccountManager.getInstance().getUserId(), Context.MODE_PRIVATE);
			String content=sp.getString("content","");
			// A missing or empty value, as for an account with no drafts, gives an empty list.
			if(TextUtils.isEmpty(content)){
				entries=new ArrayList<>();
			}else{
				// Parses into temp and assigns entries only after every element is read. Malformed
				// JSON jumps to the catch and leaves the previous list in place.
				List<DraftEntry> temp=new ArrayList<>();
				JSONArray jsonArray=new JSONArray(content);
				for(int i=0;i<jsonArray.length();i++){
					JSONObject jsonObject=jsonArray.getJSONObject(i);
					DraftEntry item=new DraftEntry();
					item.setContent(jsonObject.getString("content"));
					item.setGroupChat(jsonObject.getBoolean("isGroupChat"));
					item.setId(jsonObject.getString("id"));
					temp.add(item);
				}
				entries=temp;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
