/*
 * Forwards each storage operation to a freshly built DbHelper and hides any failure from the
 * caller. Every public method follows the same pattern: construct a DbHelper from the stored
 * Context, call its method of the same name with the same arguments, close it, and return its
 * result. Any exception is printed and swallowed, so the method returns a fallback value instead:
 * 0, an empty list, false or an empty string. No helper outlives a call, so nothing needs to be
 * opened, closed or called in any particular order from outside.
 */
package com.ralnozo.sdkjar.db;

import android.content.Context;

import com.ralnozo.sdkjar.data.Conversation;
import com.ralnozo.sdkjar.data.Label;

import java.util.ArrayList;
import java.util.List;

public class RecordDao {
	/**
	 * Kept only so that each call can build its own DbHelper; this class holds no other state
	 * between calls.
	 */
	private Context context;
	public RecordDao(final Context context){
		this.context = context;
	}
	
	/**
	 * The 0 fallback means callers cannot tell an empty store from a failed query.
	 */
	public int count(){
		int count = 0;
		try{
			final DbHelper dbHelper = new DbHelper(context);
			count = dbHelper.count();
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * The id and isGroup values are passed through unchanged; how isGroup narrows the count is
	 * decided inside DbHelper.
	 */
	public int countWhere(final String id,final boolean isGroup){
		int count = 0;
		try{
			final DbHelper dbHelper = new DbHelper(context);
			count = dbHelper.countWhere(id,isGroup);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * The list is pre-filled with an empty ArrayList, so a thrown exception still yields a
	 * non-null empty result rather than propagating.
	 */
	public List<Conversation>queryByTime(final String id,final long timestamp,final boolean isGroup){
		List<Conversation> list = new ArrayList<Conversation>();
		try{
			final DbHelper dbHelper = new DbHelper(context);
			list = dbHelper.queryByTime(id,timestamp,isGroup);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Write-style methods like this one return nothing, so a failure shows up only as a printed
	 * stack trace.
	 */
	public void delete(final String id){
		try{
			final DbHelper dbHelper = new DbHelper(context);
			dbHelper.delete(id);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
	}

	public void insert(final String token,final int state,final String path){
		try{
			final DbHelper dbHelper = new DbHelper(context);
			dbHelper.insert(token,state,path);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
	}

	public void save(final String token,final String content,final String date){
		try{
			final DbHelper dbHelper = new DbHelper(context);
			dbHelper.save(token,content,date);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
	}

	public void saveRecord(final String localId,final String token,final String extra,final String date,final long timestamp){
		try{
			final DbHelper dbHelper = new DbHelper(context);
			dbHelper.saveRecord(localId,token,extra,date,timestamp);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The whole label list goes to DbHelper in a single call, inside one open and close of the
	 * helper rather than one per label.
	 */
	public void saveAll(final List<Label> labels){
		try{
			final DbHelper dbHelper = new DbHelper(context);
			dbHelper.saveAll(labels);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts at false, so a thrown exception reads the same as DbHelper reporting that nothing was
	 * saved.
	 */
	public boolean saveConversation(final Conversation conversation){
		boolean flag = false;
		try{
			final DbHelper dbHelper = new DbHelper(context);
			flag = dbHelper.saveConversation(conversation);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
		return flag;
	}
	
	public List<Conversation> queryAll(){
		List<Conversation> list = new ArrayList<Conversation>();
		try{
			final DbHelper dbHelper = new DbHelper(context);
			list = dbHelper.queryAll();
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Falls back to an empty list of names when the helper throws.
	 */
	public List<String> queryNames(final String id,final boolean isGroup){
		List<String> users = new ArrayList<String>();
		try{
			final DbHelper dbHelper = new DbHelper(context);
			users = dbHelper.queryNames(id,isGroup);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
		return users;
	}
	
	public void remove(final String localId){
		try{
			final DbHelper dbHelper = new DbHelper(context);
			dbHelper.remove(localId);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
	}

	public void purge(final String token){
		try{
			final DbHelper dbHelper = new DbHelper(context);
			dbHelper.purge(token);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
	}

	public void archive(final String id,final boolean isGroup){
		try{
			final DbHelper dbHelper = new DbHelper(context);
			dbHelper.archive(id,isGroup);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Falls back to an empty string, which callers cannot tell apart from a stored empty value.
	 */
	public String queryValue(final String id,final boolean isGroup){
		String value = "";
		try{
			final DbHelper dbHelper = new DbHelper(context);
			value = dbHelper.queryValue(id,isGroup);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
		return value;
	}
	

	public void reset(final String date){
		try{
			final DbHelper dbHelper = new DbHelper(context);
			dbHelper.reset(date);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
	}
	
	public List<Conversation> queryBy(final String id,final boolean isGroup){
		List<Conversation> list = new ArrayList<Conversation>();
		try{
			final DbHelper dbHelper = new DbHelper(context);
			list = dbHelper.queryBy(id,isGroup);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
		return list;
	}
	

	/**
	 * On an exception this answers false, the same as when the token is absent.
	 */
	public boolean exists(final String token){
		boolean flag = false;
		try{
			final DbHelper dbHelper = new DbHelper(context);
			flag = dbHelper.exists(token);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
		return flag;
	}
}
