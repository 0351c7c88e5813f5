/*
 * Wraps chat server calls in a shared singleton. Each fetch or prune method starts its own thread,
 * gets a JSON response from ChatApi, and passes the parsed items to caller callbacks. Every
 * response is read the same way: a "code" object whose "result_code" of "0000" means success, with
 * its "code_describe" shown as a toast otherwise. getInstance must be called first, because it
 * sets the static context and RecordDao that all worker threads read when they run. fetchMessages
 * reads the RecordDao to skip stored messages, and pruneMessages resets it.
 */
package com.ralnozo.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.view.BaseActivity;
import com.ralnozo.sdkjar.data.Conversation;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.im.ChatApi;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil extends BaseActivity {
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static ChatUtil instance;
    /**
     * Replaced on every getInstance call, and worker threads read it only when they run, so a
     * later call with another context changes what pending threads use.
     */
    private static Context context;
    /**
     * Also rebuilt on every getInstance call from the given context, so all threads share the most
     * recently built RecordDao.
     */
    private static RecordDao cache;

    /**
     * Sets context and cache before the null check, so even a caller that gets the existing
     * instance switches the shared state to its own context.
     */
    public static final ChatUtil getInstance(Context ctx) {
        context = ctx;
        cache = new RecordDao(ctx);
        if (instance == null) {
            instance = new ChatUtil();
        }
        return instance;
    }

    /**
     * Receives one JSON object per element of a response array, in array order.
     */
    public interface ItemCallback {
        void onItem(JSONObject item);
    }

    public interface DoneCallback {
        void onDone();
    }

    /**
     * In fetchChats, onSuccess comes before onFinish on success, and onFinish alone means the
     * fetch did not succeed; fetchChatRecord uses the pair differently.
     */
    public interface CompletionCallback {
        void onSuccess();
        void onFinish();
    }

    /**
     * With a "0000" response whose "result" array holds three chats, onItem runs three times, then
     * onSuccess, then onFinish from the finally block.
     */
    public void fetchChats(final ItemCallback itemCallback, final CompletionCallback completionCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatApi api = ChatApi.getInstance(context);
                    String result = api.getLeaveMessageUrl();
                    if(!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        // getJSONObject and getString throw if the key is absent, which lands in
                        // the catch and skips onSuccess.
                        JSONObject retcode = jsonObject.getJSONObject("code");
                        String retcode_code = retcode.getString("result_code");
                        if(TextUtils.equals(retcode_code, "0000")) {
                            JSONArray channels = jsonObject.getJSONArray("result");
                            for (int i = 0; i < channels.length(); i++) {
                                JSONObject chatObject = channels.getJSONObject(i);
                                itemCallback.onItem(chatObject);
                            }
                            completionCallback.onSuccess();
                        }
                        else {
                            // No items are delivered on an error code; only the server's
                            // description is shown.
                            String errorMsg = retcode.getString("code_describe");
                            showToastOnActivity(context, errorMsg);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // Runs after success, an error code, an empty response or any exception,
                    // including one thrown by onItem, so it is the one signal a caller gets in
                    // every case.
                    completionCallback.onFinish();
                }
            }
        }).start();
    }

    /**
     * Changes the caller's list in place on the worker thread, removing messages and then emptied
     * conversations; the caller learns that the pass ended through onDone.
     */
    public void pruneMessages(final List<Conversation> list, final DoneCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatApi api = ChatApi.getInstance(context);
                    String result = api.getUserDeleteDateUrl();
                    if(!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject retcode = jsonObject.getJSONObject("code");
                        String retcode_code = retcode.getString("result_code");
                        if(TextUtils.equals(retcode_code, "0000")) {
                            // Here "result" is a single string, not an array; an empty one leaves
                            // both the cache and the list untouched.
                            String deleteDate = jsonObject.getString("result");
                            if(!TextUtils.isEmpty(deleteDate)) {
                                // The cache is reset to the new delete date before the lists are
                                // pruned. If pruning fails midway, the cache already holds the new
                                // value.
                                cache.reset(deleteDate);
                                // Example: with delete date "5", a conversation holding messages
                                // dated "3", "5" and "7" keeps only "7", and one holding just "4"
                                // ends empty and is dropped.
                                Iterator<Conversation> iterator = list.iterator();
                                while (iterator.hasNext()) {
                                    Conversation conversation = iterator.next();
                                    List<MessageInfo> messages = conversation.getMessages();
                                    Iterator<MessageInfo> iterator2 = messages.iterator();
                                    // drop messages not newer than the server's delete date
                                    while (iterator2.hasNext()) {
                                        MessageInfo message = iterator2.next();
                                        String messageDate = message.getDate();
                                        // Dates are compared as strings, so ordering is
                                        // lexicographic: "10" sorts before "9". A message is kept
                                        // only if its date sorts strictly after the server's.
                                        if(messageDate.compareTo(deleteDate)<=0) {
                                            iterator2.remove();
                                        }
                                    }
                                    // Removes the conversation through the outer iterator once all
                                    // its messages are gone, which keeps the list iteration valid.
                                    if(messages==null||messages.size()==0) {
                                        iterator.remove();
                                    }
                                }
                            }
                        }
                        else {
                            String errorMsg = retcode.getString("code_describe");
                            showToastOnActivity(context, errorMsg);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // onDone always runs, including when the response is empty, the code is not
                    // "0000", or a parse error or null date aborts the pass with the lists
                    // partly pruned.
                    callback.onDone();
                }
            }
        }).start();
    }

    /**
     * latest is passed to ChatApi to choose the list and also controls whether tokens already in
     * the cache are filtered out; token is passed on unchanged.
     */
    public void fetchMessages(final String sessionKey, final String token, final boolean latest, final ItemCallback itemCallback, final DoneCallback doneCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // True when the session key equals the signed-in user's id; ChatApi receives
                    // this flag, not the session key itself.
                    boolean viewingOne2One = TextUtils.equals(sessionKey, AccountManager.getInstance().getUserId());
                    ChatApi api = ChatApi.getInstance(context);
                    String result = api.getLeaveMessageListUrl(viewingOne2One, token, latest);
                    if(!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONObject retcode = jsonObject.getJSONObject("code");
                            String retcode_code = retcode.getString("result_code");
                            if(TextUtils.equals(retcode_code, "0000")) {
                                JSONArray messages = jsonObject.getJSONArray("result");
                                for (int i = 0; i < messages.length(); i++) {
                                    JSONObject messageObject = messages.getJSONObject(i);
                                    // Every message object must carry a "Token" string; one
                                    // without it throws and ends the loop, with earlier items
                                    // already delivered.
                                    String t = messageObject.getString("Token");
                                    // skip messages already stored locally, unless they are only
                                    // looked at (not latest: the notifier while the main screen is up)
                                    if (!latest || !cache.exists(t))
                                        itemCallback.onItem(messages.getJSONObject(i));
                                }
                            }
                            else {
                                String errorMsg = retcode.getString("code_describe");
                                showToastOnActivity(context, errorMsg);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        finally {
                            // onDone follows the loop, an error code or a parse failure, and
                            // always comes after any delivered items.
                            doneCallback.onDone();
                        }
                    }
                    else {
                        // An empty response skips parsing but still reports completion.
                        doneCallback.onDone();
                    }
                }
                catch (Exception e) {
                    // If reading the user id or calling ChatApi throws, neither onDone call is
                    // reached.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The response "result" is an object holding a "msg" string and the "lyLst" record array.
     */
    public void fetchChatRecord(final String token, final ItemCallback itemCallback, final CompletionCallback completionCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatApi api = ChatApi.getInstance(context);
                    String result = api.getChatRecordUrl(token);
                    if(!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject retcode = jsonObject.getJSONObject("code");
                        String retcode_code = retcode.getString("result_code");
                        if(TextUtils.equals(retcode_code, "0000")) {
                            JSONObject body = jsonObject.getJSONObject("result");
                            // getString throws if "msg" is missing, so the key must be present
                            // even when empty; an exception here sends nothing to the callbacks.
                            String msg = body.getString("msg");
                            if(!TextUtils.isEmpty(msg)) {
                                // A non-empty msg is shown even though the call succeeded, and the
                                // records are still delivered.
                                showToastOnActivity(context, msg);
                            }
                            // Example: two records give onItem twice, then onSuccess, then
                            // onFinish; an empty lyLst gives only onFinish.
                            final JSONArray records = body.getJSONArray("lyLst");
                            // Record items and completion are handed to runOnUiThread. The other
                            // fetch methods call their callbacks directly on the worker thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        for (int i = 0; i < records.length(); i++) {
                                            JSONObject record = records.getJSONObject(i);
                                            itemCallback.onItem(record);
                                        }
                                        // onSuccess fires only for a non-empty record list.
                                        // onFinish follows in every "0000" case but never on an
                                        // error code or exception.
                                        if(records.length()>0) {
                                            completionCallback.onSuccess();
                                        }
                                        completionCallback.onFinish();
                                    }
                                    catch (Exception e) {
                                        // An exception from a callback on the UI thread is only
                                        // printed, and it stops any remaining items and completion
                                        // calls.
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        else {
                            String errorMsg = retcode.getString("code_describe");
                            showToastOnActivity(context, errorMsg);
                        }
                    }
                }
                catch (Exception e) {
                    // Parse errors before the UI hand-off leave both completion callbacks
                    // uncalled.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Unlike the other methods, runs synchronously on the caller's thread and reads no result back
     * from ChatApi.
     */
    public void updateSetting(String settingName, boolean close) {
        ChatApi api = ChatApi.getInstance(context);
        api.deleteChatRecordUrl(settingName, close);
    }
}
