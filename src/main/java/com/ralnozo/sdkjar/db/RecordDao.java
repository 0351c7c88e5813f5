package com.ralnozo.sdkjar.db;

import android.content.Context;

import com.ralnozo.sdkjar.data.Conversation;
import com.ralnozo.sdkjar.data.Label;

import java.util.ArrayList;
import java.util.List;

/**
 * Each call opens its own DbHelper on the held context, and none is kept between calls. Errors are
 * printed and swallowed, so no method here throws. Callers get a fixed fallback value instead.
 */
public class RecordDao {
	private Context context;
	public RecordDao(final Context context){
		this.context = context;
	}
	
	/**
	 * Returns 0 if the helper throws, so a failed count looks the same as an empty table.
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

	public int countWhere(final String sql,final boolean unread){
		int count = 0;
		try{
			final DbHelper dbHelper = new DbHelper(context);
			count = dbHelper.countWhere(sql,unread);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * The empty list is returned only when the helper throws. Otherwise the helper's own result is
	 * passed through as it is.
	 */
	public List<Conversation>queryByTime(final String sql,final long lastDateTime,final boolean isDescDateTime){
		List<Conversation> list = new ArrayList<Conversation>();
		try{
			final DbHelper dbHelper = new DbHelper(context);
			list = dbHelper.queryByTime(sql,lastDateTime,isDescDateTime);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Write methods return nothing, so a failed delete, insert or save is visible only in the
	 * printed stack trace.
	 */
	public void delete(final String name){
		try{
			final DbHelper dbHelper = new DbHelper(context);
			dbHelper.delete(name);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
	}

	public void insert(final String name,final int count,final String from){
		try{
			final DbHelper dbHelper = new DbHelper(context);
			dbHelper.insert(name,count,from);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
	}

	public void save(final String jid,final String content,final String dateTime){
		try{
			final DbHelper dbHelper = new DbHelper(context);
			dbHelper.save(jid,content,dateTime);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
	}

	public void saveRecord(final String jid,final String text,final String dateTime,final String from,final long hasRead){
		try{
			final DbHelper dbHelper = new DbHelper(context);
			dbHelper.saveRecord(jid,text,dateTime,from,hasRead);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
	}
	
	public void saveAll(final List<Label> labs){
		try{
			final DbHelper dbHelper = new DbHelper(context);
			dbHelper.saveAll(labs);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false on any exception, so a failed write cannot be told apart from the helper
	 * reporting false.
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

	public List<String> queryNames(final String sql,final boolean isDescDateTime){
		List<String> users = new ArrayList<String>();
		try{
			final DbHelper dbHelper = new DbHelper(context);
			users = dbHelper.queryNames(sql,isDescDateTime);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
		return users;
	}
	
	public void remove(final String key){
		try{
			final DbHelper dbHelper = new DbHelper(context);
			dbHelper.remove(key);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
	}

	public void purge(final String jid){
		try{
			final DbHelper dbHelper = new DbHelper(context);
			dbHelper.purge(jid);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
	}

	public void archive(final String sql,final boolean archive){
		try{
			final DbHelper dbHelper = new DbHelper(context);
			dbHelper.archive(sql,archive);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Falls back to "" on failure, which a caller cannot distinguish from a stored empty value.
	 */
	public String queryValue(final String sql,final boolean isDescDateTime){
		String value = "";
		try{
			final DbHelper dbHelper = new DbHelper(context);
			value = dbHelper.queryValue(sql,isDescDateTime);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
		return value;
	}
	

	public void reset(final String chatId){
		try{
			final DbHelper dbHelper = new DbHelper(context);
			dbHelper.reset(chatId);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
	}
	
	public List<Conversation> queryBy(final String sql,final boolean isDescendingOrder){
		List<Conversation> list = new ArrayList<Conversation>();
		try{
			final DbHelper dbHelper = new DbHelper(context);
			list = dbHelper.queryBy(sql,isDescendingOrder);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
		return list;
	}
	

	/**
	 * A thrown error reads as "does not exist", so callers acting on false may insert duplicates.
	 */
	public boolean exists(final String name){
		boolean flag = false;
		try{
			final DbHelper dbHelper = new DbHelper(context);
			flag = dbHelper.exists(name);
			dbHelper.close();
		}catch(final Exception e){
			e.printStackTrace();
		}
		return flag;
	}
}
