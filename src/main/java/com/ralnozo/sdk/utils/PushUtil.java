/*
 * Sends chat messages through PushFacade, keeps a local copy of each outgoing message in
 * RecordDao, and stores incoming chat and group records. The static send helpers first call
 * PushFacade, then save a MessageInfo under a fresh UUID token through sendMessage or
 * sendMessageWithExtra. They put that token on the result as its local id, and reportStatus writes
 * the server's token, date and file URL back against it. The async senders build a MessageInfo
 * with MessageFactory and run the send on a new thread. They then use runOnUiThread to set send
 * state 3 on success or 2 on failure and notify a PushCallback. handleIncomingPush filters a push,
 * starts calls for two prefixes and then pulls chat and group records through ChatUtil and
 * GroupUtil into handleChatMessage. The static appContext, messageStore and cacheHelper are set
 * only by getInstance, so helpers that read them rely on it having run.
 */
package com.ralnozo.sdk.utils;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.model.GroupInfo;
import com.ralnozo.sdk.cache.MessageFactory;
import com.ralnozo.sdk.view.BaseActivity;
import com.ralnozo.sdkjar.PushFacade;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.data.Conversation;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.push.PushListener;
import com.ralnozo.sdkjar.push.PushService;
import com.ralnozo.sdkjar.push.model.PushResult;
import com.ralnozo.sdkjar.im.PrefsStore;
import com.ralnozo.sdkjar.im.SdkUtils;
import com.ralnozo.sdkjar.im.TimeUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class PushUtil extends BaseActivity {

    /**
     * Static context that each getInstance call replaces. It opens every RecordDao, runs the
     * content resolver query for files and backs the toasts.
     */
    private static Context appContext;
    /**
     * Shared store used by showNotification, handleChatMessage and the async failure paths.
     * sendMessage, sendMessageWithExtra and reportStatus open their own new RecordDao(appContext)
     * instead.
     */
    private static RecordDao messageStore;
    /**
     * Holds the entries that sendMessageWithCache writes, keyed by local token. resendMessageAsync
     * reads them back with cacheHelper.getString(message.getToken()) when resending group
     * messages.
     */
    private static PrefsStore cacheHelper;

    /**
     * Created on the first getInstance call and returned unchanged after that.
     */
    private static PushUtil instance;
    /**
     * While true, handleIncomingPush returns at once for every push. Nothing in this class sets
     * it; it is public so other code can switch it.
     */
    public static boolean conversationListShown = false;

    public static String lastMessage = "";

    /**
     * Each call rebinds appContext and builds a new RecordDao and PrefsStore, even when the
     * singleton already exists, so the most recent context wins for all static helpers. The
     * PushUtil object itself is built only once.
     */
    public static final PushUtil getInstance(Context applicationContext) {

        appContext = applicationContext;
        messageStore = new RecordDao(appContext);
        cacheHelper = PrefsStore.getInstance(appContext, "");

        if (instance == null) {
            instance = new PushUtil();
        }
        return instance;
    }

    /**
     * Thin pass-through to PushService.start with the caller's context; no field of this class is
     * touched.
     */
    public static void startPushService(Context context) {
        PushService.start(context);
    }

    /**
     * Adds the number of stored records to the caller's count before showing the notification. For
     * example, count 1 with 4 stored records shows 5. Any exception is printed and the
     * notification is then not shown.
     */
    public static void showNotification(Context ctx, int count, Notification n) {
        try {
            // messageStore is null until getInstance has run, and in that case the caller's count
            // is used unchanged.
            if (messageStore != null) {
                count += messageStore.count();
            }
            AppUtils.showNotification(ctx, count, n);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将消息内容存储到数据库中，并返回本地生成的消息 ID
     */
    public static String sendMessage(String command, String friend,
            String localId, String text, String extra, boolean isGroup) {

        // A command missing from the chain below returns "" straight away and saves nothing. Once
        // the UUID is assigned, this id is returned even if a later parse or the save throws and
        // is caught.
        String messageId = "";

        try {
            // Strips the hyphens, giving 32 hex characters; "123e4567-e89b-..." becomes
            // "123e4567e89b...". The callers put this value on the PushResult as its local id, and
            // reportStatus later writes against it.
            messageId = UUID.randomUUID().toString().replaceAll("-", "");
            MessageInfo m = new MessageInfo();
            m.setToken(messageId);
            // Marks the message as sent from this device. handleChatMessage sets this flag only
            // for the user's own records, and resendMessageAsync refuses messages where it is
            // false.
            m.setEnabled(true);

            // The 5000-5002 and the four 03xx commands store only text, as sourceId; they differ
            // only in the numeric type recorded.
            if (command.equals("5000")) {
                m.setType(9);
                m.setSourceId(text);
            } else if (command.equals("5001")) {
                m.setType(10);
                m.setSourceId(text);
            } else if (command.equals("5002")) {
                m.setType(11);
                m.setSourceId(text);
            } else if ("0105".equals(command)) {
                m.setSourceId(text);
                m.setType(6);
            } else if ("0100".equals(command)) {
                m.setSourceId(text);
                m.setType(1);
            } else if (command.equals("0315")) {
                m.setType(100);
                m.setSourceId(text);
            } else if (command.equals("0316")) {
                m.setType(101);
                m.setSourceId(text);
            } else if (command.equals("0355")) {
                m.setType(102);
                m.setSourceId(text);
            } else if (command.equals("0356")) {
                m.setType(103);
                m.setSourceId(text);
            } else if ("0103".equals(command)) {
                // text is split on commas by position. "a,b" gives content "a" and url "b"; "a"
                // alone leaves url unset. sendImageMessageAsync builds this value as password +
                // "," + link.
                String[] arr = text.split(",");
                m.setContent(arr[0]);
                if (arr.length > 1) {
                    m.setUrl(arr[1]);
                }
                m.setType(2);
            } else if ("0101".equals(command)) {
                // text goes into the time field here. sendAudioMessageAsync passes its file path
                // in this position.
                m.setTime(text);
                m.setType(3);
                // extra must be a decimal integer string such as "12". Anything else throws
                // NumberFormatException, which is caught, so nothing is saved but the id is still
                // returned.
                m.setReplyCount(Integer.parseInt(extra));
            } else if ("0108".equals(command)) {
                // Same integer rule for extra as the branch above, but text is kept in the extra
                // field and not in the time field.
                m.setType(31);
                m.setExtra(text);
                m.setReplyCount(Integer.parseInt(extra));

            } else if ("0102".equals(command)) {
                // Only text is stored here, in the label field; extra is not used by this branch.
                m.setLabel(text);
                m.setType(5);
            } else if ("0104".equals(command)) {
                // This is a plain substring test on the whole text, not an extension check. A path
                // such as "/sdcard/png_notes.txt" contains "png" and takes the split-and-type-2
                // branch even though it is not split-style data.
                if (text.contains("jpg") || text.contains("png")
                        || text.contains("jpeg") || text.contains("gif")) {
                    String[] arr = text.split(",");
                    m.setContent(arr[0]);
                    if (arr.length > 1) {
                        m.setUrl(arr[1]);
                    }
                    m.setType(2);
                } else {
                    // Otherwise text goes to city and extra to country; sendFileMessageAsync
                    // passes the file path and the formatted size here.
                    m.setCity(text);
                    m.setType(4);
                    m.setCountry(extra);
                }

            } else if ("0106".equals(command)) {
                m.setVersion(text);
                m.setType(7);
                // extra is read by position as lat,lon,location[,address], so none of the parts
                // may contain a comma. "31.2,121.5,Park" fills three fields and leaves address
                // unset. Fewer than three parts throws on arr[2] and nothing is saved.
                String[] arr = extra.split(",");
                m.setLatitude(Double.parseDouble(arr[0]));
                m.setLongitude(Double.parseDouble(arr[1]));
                m.setLocation(arr[2]);
                if (arr.length > 3) {
                    m.setAddress(arr[3]);
                }
            } else if ("0107".equals(command)) {
                m.setSourceId(text);
                m.setType(8);
                // text is stored as sourceId and extra as the reply value.
                m.setReply(extra);
            } else if (command.equals("0150")) {
                m.setType(12);
                m.setSourceId(text);
                m.setPayload(extra);
            } else {
                return "";
            }

            // Records the device's local time as "yyyy-MM-dd HH:mm:ss" together with epoch
            // milliseconds, so the row has both a display date and a sortable value.
            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            m.setDate(format.format(new Date()));
            m.setTimestamp(System.currentTimeMillis());
            // Callers such as sendMessageForResult pass their own localId argument into this
            // friend position, and their friend argument into localId.
            m.setSenderId(friend);

            Conversation conv = new Conversation(isGroup);
            // The conversation key must parse as an int. A non-numeric value throws, is caught,
            // and the message is not saved.
            conv.setTargetId(Integer.parseInt(localId));
            conv.setCurrent(m);
            // Each call opens a new RecordDao on appContext instead of using the shared
            // messageStore.
            new RecordDao(appContext).saveConversation(conv);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return messageId;
    }

    /**
     * Uses the same command table as sendMessage but also stores a second value. extra1 fills
     * imageUrl and link, extra, remark, province or hint depending on the branch, and extra2 takes
     * the role that extra has in sendMessage. sendMessageOptional and sendSilentMessage call it.
     */
    private static String sendMessageWithExtra(String command, String friend,
            String localId, String text, String extra1, String extra2,
            boolean isGroup) {

        String messageId = "";

        try {
            messageId = UUID.randomUUID().toString().replaceAll("-", "");
            MessageInfo m = new MessageInfo();
            m.setToken(messageId);
            m.setEnabled(true);

            if (command.equals("5000")) {
                m.setType(9);
                m.setSourceId(text);
            } else if (command.equals("5001")) {
                m.setType(10);
                m.setSourceId(text);
            } else if (command.equals("5002")) {
                m.setType(11);
                m.setSourceId(text);
            } else if ("0105".equals(command)) {
                m.setSourceId(text);
                m.setType(6);
            } else if ("0100".equals(command)) {
                m.setSourceId(text);
                m.setType(1);
            } else if (command.equals("0315")) {
                m.setType(100);
                m.setSourceId(text);
            } else if (command.equals("0316")) {
                m.setType(101);
                m.setSourceId(text);
            } else if (command.equals("0355")) {
                m.setType(102);
                m.setSourceId(text);
            } else if (command.equals("0356")) {
                m.setType(103);
                m.setSourceId(text);
            } else if ("0103".equals(command)) {
                String[] arr = text.split(",");
                // extra1 is split like text: its first part becomes imageUrl and an optional
                // second part becomes link.
                String[] arr1 = extra1.split(",");
                m.setContent(arr[0]);
                m.setImageUrl(arr1[0]);
                if (arr.length > 1) {
                    m.setUrl(arr[1]);
                }
                if (arr1.length > 1) {
                    m.setLink(arr1[1]);
                }
                m.setType(2);
            } else if ("0101".equals(command)) {
                m.setTime(text);
                m.setExtra(extra1);
                m.setType(3);
                // extra2 must be a decimal integer string; otherwise the parse throws, nothing is
                // saved, and the generated id is still returned.
                m.setReplyCount(Integer.parseInt(extra2));
            } else if ("0108".equals(command)) {
                m.setType(31);
                m.setExtra(extra1);
                m.setReplyCount(Integer.parseInt(extra2));

            } else if ("0102".equals(command)) {
                m.setLabel(text);
                // Unlike sendMessage, this branch also keeps extra1 as the remark.
                m.setRemark(extra1);
                m.setType(5);
            } else if ("0104".equals(command)) {
                if (text.contains("jpg") || text.contains("png")
                        || text.contains("jpeg") || text.contains("gif")) {
                    String[] arr = text.split(",");
                    String[] arr1 = extra1.split(",");
                    m.setContent(arr[0]);
                    m.setImageUrl(arr1[0]);
                    if (arr.length > 1) {
                        m.setUrl(arr[1]);
                    }
                    if (arr1.length > 1) {
                        m.setLink(arr1[1]);
                    }
                    m.setType(2);
                } else {
                    m.setCity(text);
                    // In the file branch extra1 goes to province and extra2 to country.
                    m.setProvince(extra1);
                    m.setType(4);
                    m.setCountry(extra2);
                }

            } else if ("0106".equals(command)) {
                m.setVersion(text);
                m.setHint(extra1);
                m.setType(7);
                // extra2 holds the lat,lon,location[,address] parts here, while extra1 becomes the
                // hint.
                String[] arr = extra2.split(",");
                m.setLatitude(Double.parseDouble(arr[0]));
                m.setLongitude(Double.parseDouble(arr[1]));
                m.setLocation(arr[2]);
                if (arr.length > 3) {
                    m.setAddress(arr[3]);
                }
            } else if ("0107".equals(command)) {
                m.setSourceId(text);
                m.setType(8);
                // For 0107 and 0150 only extra2 is stored; extra1 is not read.
                m.setReply(extra2);
            } else if (command.equals("0150")) {
                m.setType(12);
                m.setSourceId(text);
                m.setPayload(extra2);
            } else {
                // As in sendMessage, an unknown command returns "" and writes nothing.
                return "";
            }

            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            m.setDate(format.format(new Date()));
            m.setTimestamp(System.currentTimeMillis());
            m.setSenderId(friend);

            Conversation conv = new Conversation(isGroup);
            // localId must be numeric here too, or the conversation is not saved.
            conv.setTargetId(Integer.parseInt(localId));
            conv.setCurrent(m);
            new RecordDao(appContext).saveConversation(conv);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return messageId;
    }

    /**
     * Writes the server's answer for a message that was saved locally. It acts only on a
     * successful result whose token is not "DELETE", and it passes the local id, server token,
     * extra, date and timestamp to saveRecord. A failed result writes nothing.
     */
    public static void reportStatus(String command,
            PushResult result) {
        try {
            // If result is null, the call throws a NullPointerException, which is caught and
            // printed.
            if (result.isSuccess()) {
                String localId = result.getLocalId();
                String token = result.getToken();
                String date = result.getDate();
                long lastDate = result.getTimestamp();

                String extra = result.getFileUrl();
                String fileDate = result.getFileDate();
                // A "DELETE" token means no record is written, even when the send was reported as
                // successful.
                if (!"DELETE".equals(token)) {
                    // The text-only commands keep no file URL, so extra is cleared for them.
                    if ("0100".equals(command)
                            || "0105".equals(command)
                            || "0107".equals(command)
                            || "5000".equals(command)
                            || "5001".equals(command)
                            || "5002".equals(command)
                            || "0150".equals(command)
                            || "0356".equals(command)
                            || "0355".equals(command)
                            || "0316".equals(command)
                            || "0315".equals(command)) {
                        extra = "";
                    } else if ("0103".equals(command)) {
                        // For 0103 the file URL and file date are joined, so "u" and "d" give
                        // "u,d". A null fileDate is appended as the text "null" by string
                        // concatenation.
                        extra = extra + "," + fileDate;
                    }

                    // localId comes from the send helpers' setLocalId. After an unknown command it
                    // is "".
                    new RecordDao(appContext).saveRecord(localId,
                            token, extra, date, lastDate);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The PushFacade send runs first and the local save second, so the local row exists only after
     * the network call returns. tag is stored as sendMessage's extra and tempId is not stored.
     * Because of the argument order, this method's friend argument must be numeric, since it
     * becomes the conversation key.
     */
    public static PushResult sendMessageForResult(
            String command, String localId, String friend, String text,
            String tag, String tempId) {
        PushResult result = PushFacade
                .sendMessage(command, localId, friend, text, tag, tempId, "");
        String messageId = sendMessage(command, localId, friend, text,
                tag, true);
        // Replaces any local id on the result with the token just saved, so reportStatus writes
        // against the new row.
        result.setLocalId(messageId);
        reportStatus(command, result);
        return result;
    }

    /**
     * Same flow as sendMessageForResult, but it also records messageId in the given PrefsStore
     * under the new local token. resendMessageAsync reads that entry to rebuild the group channel
     * argument.
     */
    public static PushResult sendMessageWithCache(
            PrefsStore helper, String command,
            String localId, String friend, String text, String tag,
            String tempId, String messageId) {
        PushResult result = PushFacade
                .sendMessage(command, localId, friend, text, tag, tempId, messageId);

        String savedId = sendMessage(command, localId, friend, text, tag,
                true);
        result.setLocalId(savedId);
        reportStatus(command, result);
        // Skipped for a null or empty messageId, so no entry is written for it.
        if (!TextUtils.isEmpty(messageId)) {
            helper.putString(savedId, messageId);
        }
        return result;
    }

    /**
     * An empty tag routes to sendMessageForResult, where messageId is not forwarded. Otherwise it
     * uses the eight-argument PushFacade call and sendMessageWithExtra, with tag as extra1 and
     * tempId as extra2. The local id then replaces the messageId parameter.
     */
    public static PushResult sendMessageOptional(
            String command, String localId, String friend, String text,
            String tag, String tempId, String messageId) {
        PushResult result = null;
        if (TextUtils.isEmpty(tag)) {
            result = sendMessageForResult(command, localId, friend, text,
                    tag, tempId);
        } else {
            result = PushFacade.sendMessage(command, localId, friend, text,
                    tag, tempId, messageId, "");
            messageId = sendMessageWithExtra(command, localId, friend, text,
                    tag, tempId, true);
            result.setLocalId(messageId);
            reportStatus(command, result);
        }
        return result;
    }

    /**
     * Sends through sendOfflineMessage with a channel value. A non-empty messageId is reused as
     * the local id, so no second row is saved and reportStatus updates the existing one.
     * resendMessageAsync passes the message token for this purpose.
     */
    public PushResult sendMessageChannel(String command,
            String localId, String friend, String text, String tag, String tempId,
            String messageId, String channel) {
        PushResult result = PushFacade
                .sendOfflineMessage(command, localId, friend, text, tag, tempId, messageId, channel);

        // Only a missing id creates a new local row, with isGroup true.
        if (TextUtils.isEmpty(messageId)) {
            messageId = sendMessage(command, localId, friend, text, tag, true);
        }

        result.setLocalId(messageId);
        reportStatus(command, result);
        return result;
    }

    /**
     * The non-group variant: it uses the five-argument PushFacade send, saves locally with isGroup
     * false and reports the result.
     */
    public static PushResult sendTextMessage(String command,
            String localId, String friend, String text, String tag) {
        PushResult result = PushFacade
                .sendMessage(command, localId, friend, text, tag);
        String messageId = sendMessage(command, localId, friend, text, tag, false);
        result.setLocalId(messageId);
        reportStatus(command, result);
        return result;
    }

    /**
     * Sends with the six-argument PushFacade call, then sets the local id on the result and
     * reports it like the other helpers.
     */
    public static PushResult sendSilentMessage(
            String command, String localId, String friend, String text,
            String tag, String messageId) {
        PushResult result = PushFacade.sendMessage(
                command, localId, friend, text, tag, messageId);

        if (TextUtils.isEmpty("")) {
            messageId = sendMessageWithExtra(command, localId, friend, text, tag, messageId, false);
        } else {
            messageId = "";
        }

        result.setLocalId(messageId);
        reportStatus(command, result);
        return result;
    }

    /**
     * Pure delegation: nothing is saved locally and reportStatus is not called.
     */
    public static void sendMessageDirect(String command, String localId,
            String friend, String text, String tag, String tempId,
            String messageId, boolean assisted) {
        PushFacade.pushIfVersionValid(command, localId, friend, text, tag, tempId,
                messageId, assisted);
    }

    /**
     * Returns PushFacade's result as is, with no local row and no status write.
     */
    public static PushResult queryMessage(String command,
            String localId,
            String friend, String text, String tag) {
        return PushFacade.sendPlainMessage(command, localId, friend, text, tag);
    }

    /**
     * Non-group version of sendMessageChannel. A non-empty messageId is kept as the local id, so a
     * resend updates its original row and does not add a new one.
     */
    public static PushResult sendMessageChecked(
            String command, String localId, String friend, String text,
            String tag, String messageId) {
        PushResult result = PushFacade.sendOfflineMessage(
                command, localId, friend, text, tag, messageId);

        if (TextUtils.isEmpty(messageId)) {
            messageId = sendMessage(command, localId, friend, text, tag, false);
        }

        result.setLocalId(messageId);
        reportStatus(command, result);
        return result;
    }

    /**
     * Offline send with no local storage and no status write.
     */
    public static PushResult queryMessageDirect(String command,
            String localId,
            String friend, String text, String tag) {
        return PushFacade.sendOfflineMessage(command, localId, friend, text, tag);
    }

    /**
     * Drops the push when the conversation list is shown, a call screen is showing, the text is
     * null or empty, or it equals "1777". If the text carries a "$$$" suffix, that part must pass
     * TimeUtils.isRecent or the push is ignored. Each push that gets through also triggers a chat
     * fetch and a group fetch, whose records go into handleChatMessage.
     */
    public void handleIncomingPush(String text) {

        try {
            if (conversationListShown) {
                return;
            }

            if (NotificationHelper.isCallActivityShowing()
                    || TextUtils.isEmpty(text)
                    || "1777".equals(text)) {
                return;
            }

            // "$" is a regex anchor, so it is escaped to split on the literal "$$$". "P$$$S" gives
            // push "P" and sid "S".
            String[] arr = text.split("\\$\\$\\$");
            String push = arr[0];

            // A push without the suffix skips the recency check entirely.
            if (arr.length > 1) {
                String sid = arr[1];
                if (!TimeUtils.isRecent(sid)) {
                    return;
                }
            }

            if (push.startsWith("0315")) {
                // The push needs at least three comma fields: "0315,a,b" passes "a" and "b". With
                // fewer fields arr1[2] throws, and the handler catches it, so the chat and group
                // fetches below are skipped too.
                String[] arr1 = push.split(",");
                NotificationHelper.startVideoCall(arr1[1], arr1[2]);
            } else if (push.startsWith("0355")) {
                String[] arr1 = push.split(",");
                NotificationHelper.startAudioCall(arr1[1], arr1[2]);
            } else {
                // Any other prefix, including a push with no comma at all, goes to
                // NotificationHelper.handlePushMessage whole.
                NotificationHelper.handlePushMessage(push);
            }

            // Every chat record is stored with assisted false, which means it is treated as a
            // one-to-one message.
            ChatUtil.getInstance(appContext).fetchChats(new ChatUtil.ItemCallback() {

                @Override
                public void onItem(JSONObject obj) {
                    handleChatMessage(obj, false);

                }
            }, new ChatUtil.CompletionCallback() {

                // The success and finish callbacks are empty, so completion of the fetch has no
                // effect here.
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFinish() {
                }
            });

            // Group records are stored with assisted true, so ownership and sender come from
            // UserID.
            GroupUtil.getInstance(appContext).loadItems(new GroupUtil.JsonItemHandler() {

                @Override
                public void handleItem(JSONObject obj) {
                    handleChatMessage(obj, true);
                }
            }, new GroupUtil.CompletionCallback() {

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFinish() {
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns one server record into a MessageInfo inside a Conversation and saves it through
     * messageStore. UserID, Type, StrText, Length, ServerDate, FriendID and Token are read with
     * getString, so a missing key throws and the record is skipped. "yuantu" and "Remark" are
     * optional.
     */
    private void handleChatMessage(JSONObject obj, boolean assisted) {
        try {

            String link = "";
            String userId = obj.getString("UserID");
            String tag = obj.getString("Type");
            String text = obj.getString("StrText");
            String tempId = obj.getString("Length");
            String timestamp = obj.getString("ServerDate");
            String friendId = obj.getString("FriendID");
            if (obj.has("yuantu")) {
                link = obj.getString("yuantu");
            }
            long lastDate = obj.getLong("");
            // optString returns "" when Remark is absent, so the sender name is never null here.
            String nick = obj.optString("Remark");
            boolean mine = false;

            // For groups, a record is the user's own when UserID matches the current user. For
            // one-to-one records it is own when FriendID matches, and friendId is then replaced by
            // UserID. With the current user "7", the record UserID "9", FriendID "7" gives own =
            // true and target 9.
            if (assisted) {
                if (userId.equals(AccountManager.getInstance().getUserId())) {
                    mine = true;
                }
            } else if (friendId.equals(AccountManager.getInstance().getUserId())) {
                mine = true;
                friendId = userId;
            }

            Conversation conv = new Conversation(assisted);
            // The group or friend key must be numeric; otherwise the parse throws and the record
            // is skipped.
            conv.setTargetId(Integer.parseInt(friendId));
            MessageInfo m = new MessageInfo();

            // Mirrors sendMessage's table but reads server fields. The 03xx tags also keep Length
            // in country, and 0103 uses imageUrl and link. A tag that matches nothing leaves the
            // type unset, and the record is still saved.
            if (tag.equals("5000")) {
                m.setType(9);
                m.setSourceId(text);
            } else if (tag.equals("5001")) {
                m.setType(10);
                m.setSourceId(text);
            } else if (tag.equals("5002")) {
                m.setType(11);
                m.setSourceId(text);
            } else if (tag.equals("0105")) {
                m.setType(6);
                m.setSourceId(text);
            } else if (tag.equals("0100")) {
                m.setType(1);
                m.setSourceId(text);
            } else if (tag.equals("0315")) {
                m.setType(100);
                m.setSourceId(text);
                m.setCountry(tempId);
            } else if (tag.equals("0316")) {
                m.setType(101);
                m.setSourceId(text);
                m.setCountry(tempId);
            } else if (tag.equals("0355")) {
                m.setType(102);
                m.setSourceId(text);
                m.setCountry(tempId);
            } else if (tag.equals("0356")) {
                m.setType(103);
                m.setSourceId(text);
                m.setCountry(tempId);
            } else if (tag.equals("0103")) {
                m.setType(2);
                m.setImageUrl(text);
                m.setLink(link);
            } else if (tag.equals("0101")) {
                m.setType(3);
                m.setExtra(text);
                // Length must be a decimal integer for this tag and for 0108; otherwise the record
                // is dropped.
                m.setReplyCount(Integer.parseInt(tempId));
            } else if (tag.equals("0108")) {
                m.setType(31);
                m.setExtra(text);
                m.setReplyCount(Integer.parseInt(tempId));
            } else if (tag.equals("0104")) {
                // Same substring test as sendMessage, so any text containing one of these strings
                // is stored as type 2.
                if (text.contains("jpg") || text.contains("png")
                        || text.contains("jpeg") || text.contains("gif")) {
                    m.setType(2);
                    m.setImageUrl(text);
                    m.setLink(link);
                } else {
                    m.setType(4);
                    m.setProvince(text);
                    m.setFilePath(text);
                    m.setCountry(tempId);
                }
            } else if (tag.equals("0102")) {
                m.setType(5);
                m.setRemark(text);
            } else if (tag.equals("0106")) {
                m.setType(7);
                m.setHint(text);
                // Length carries lat,lon,location[,address] by position; fewer than three parts
                // throws and the record is skipped.
                String[] arr = tempId.split(",");
                m.setLatitude(Double.parseDouble(arr[0]));
                m.setLongitude(Double.parseDouble(arr[1]));
                m.setLocation(arr[2]);
                if (arr.length > 3) {
                    m.setAddress(arr[3]);
                }
            } else if (tag.equals("0107")) {
                m.setType(8);
                m.setSourceId(text);
                m.setReply(tempId);
            } else if (tag.equals("0150")) {
                m.setType(12);
                m.setSourceId(text);
                m.setPayload(tempId);
            }

            // Group messages credit UserID as the sender. One-to-one messages use friendId after
            // the swap above.
            if (assisted) {
                m.setSenderId(userId);
            } else {
                m.setSenderId(friendId);
            }
            m.setDate(timestamp);
            m.setTimestamp(lastDate);
            // The enabled flag follows ownership, so only own messages can later pass
            // resendMessageAsync's check.
            m.setEnabled(mine);
            // Own messages are stored as sent (state 3) and visible. Others increase the
            // conversation's unread count and are stored not visible.
            if (mine) {
                m.setSendState(3);
                m.setVisible(true);
            } else {
                conv.incrementUnread(appContext);
                m.setVisible(false);
            }
            m.setToken(obj.getString("Token"));
            m.setSender(nick);
            conv.setCurrent(m);
            messageStore.saveConversation(conv);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the message when the send starts and again when it ends. The end callbacks always
     * run on the UI thread. Where onStarted runs differs: text and audio call it on the calling
     * thread, location, file and video post it to the UI thread, and the image sender calls it on
     * the UI thread only after the send is finished.
     */
    public interface PushCallback {

        public void onStarted(MessageInfo message);

        public void onSucceeded(MessageInfo message);

        public void onFailed(MessageInfo message);
    }

    /**
     * Sends password + "," + link as command 0103 on a background thread, as a group send using
     * the group id or as a one-to-one send. The MessageInfo is built only afterwards, so onStarted
     * and the result callback run back to back.
     */
    public void sendImageMessageAsync(final boolean isGroup,
            final String link, final GroupInfo group, final String command, final String targetId,
            final String password, final PushCallback callback) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    new PushResult();
                    // When isGroup is true, group must be non-null. Otherwise getGroupId throws
                    // inside the thread and no callback runs at all.
                    final PushResult result = isGroup
                            ? sendMessageForResult("0103", command, targetId,
                                    password + "," + link, "", group.getGroupId())
                            : sendTextMessage("0103", command, targetId,
                                    password + "," + link, "");

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            MessageInfo message = MessageFactory
                                    .createMessage(isGroup, group);
                            message.setType(2);
                            message.setContent(password);
                            message.setUrl(link);
                            callback.onStarted(message);

                            // On success the server's token replaces the local one, and the file
                            // URL and file date become imageUrl and link, matching what
                            // reportStatus stored as "url,date".
                            if (result.isSuccess()) {
                                message.setSendState(3);
                                message.setToken(result.getToken());
                                message.setDate(result.getDate());
                                message.setTimestamp(result.getTimestamp());
                                message.setImageUrl(result.getFileUrl());
                                message.setLink(result.getFileDate());
                                callback.onSucceeded(message);
                            } else {
                                message.setSendState(2);
                                message.setToken(result.getLocalId());
                                if ("DELETE".equals(result.getAction())) {
                                    message.setOpen(false);
                                    messageStore.remove(result.getLocalId());

                                }
                                callback.onFailed(message);
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * onStarted runs on the calling thread before any network work. A group send goes through
     * sendMessageWithCache, which stores the JSON from SdkUtils.buildMessageJson(ids) under the
     * local token for later resends. A one-to-one send uses sendTextMessage.
     */
    public void sendTextMessageAsync(final boolean isGroup, final GroupInfo group,
            final String text, final String command, final String targetId,
            final List<String> ids, final PushCallback callback) {
        final MessageInfo message = MessageFactory
                .createMessage(isGroup, group);
        message.setSourceId(text);
        message.setType(1);
        callback.onStarted(message);

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    new PushResult();
                    final PushResult result = isGroup
                            ? sendMessageWithCache(cacheHelper, "0100",
                                    command, targetId, text, "",
                                    group.getGroupId(),
                                    SdkUtils.buildMessageJson(ids))
                            : sendTextMessage("0100",
                                    command, targetId, text, "");

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Only token, date and timestamp are copied on success; the message
                            // gets no file fields.
                            if (result.isSuccess()) {
                                message.setSendState(3);
                                message.setToken(result.getToken());
                                message.setDate(result.getDate());
                                message.setTimestamp(result.getTimestamp());
                                callback.onSucceeded(message);
                            } else {
                                message.setSendState(2);
                                message.setToken(result.getLocalId());
                                if ("DELETE".equals(result.getAction())) {
                                    message.setOpen(false);
                                    messageStore.remove(result.getLocalId());

                                }
                                callback.onFailed(message);
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Treats text as a file path. If the file size is zero or less, the method returns without any
     * callback. Otherwise it reports the start, waits 500 ms on the worker thread, and sends the
     * path with length as a decimal string, which sendMessage parses back into replyCount.
     */
    public void sendAudioMessageAsync(final boolean isGroup, final GroupInfo group,
            final String text, final int length, final String command,
            final String targetId, final PushCallback callback) {

        try {

            long fileSize = FileUtil.getFileSize(new File(text));
            if (fileSize <= 0) {
                return;
            }

            final MessageInfo message = MessageFactory
                    .createMessage(isGroup, group);
            message.setType(3);
            message.setTime(text);
            message.setReplyCount(length);
            callback.onStarted(message);

            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {

                        // An interrupt here throws InterruptedException, which the catch below
                        // prints, so the message then gets no end callback.
                        Thread.sleep(500);
                        new PushResult();
                        final PushResult result = isGroup
                                ? sendMessageForResult("0101",
                                        command, targetId, text, "" + length,
                                        group.getGroupId())
                                : sendTextMessage("0101",
                                        command, targetId, text, "" + length);

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (result.isSuccess()) {
                                    message.setSendState(3);
                                    message.setToken(result.getToken());
                                    message.setDate(result.getDate());
                                    message.setTimestamp(result.getTimestamp());
                                    // The returned file URL goes into extra, the same field
                                    // handleChatMessage fills for this type from the server.
                                    message.setExtra(result.getFileUrl());
                                    callback.onSucceeded(message);
                                } else {
                                    message.setSendState(2);
                                    message.setToken(result.getLocalId());
                                    if ("DELETE".equals(result.getAction())) {
                                        message.setOpen(false);
                                        messageStore.remove(result.getLocalId());
                                    }
                                    callback.onFailed(message);
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Resends only a failed (state 2) message that is enabled and whose type is not 6, 9, 10 or
     * 11. Any other message is left untouched with no callback. State 1 is set on the calling
     * thread before the worker thread starts.
     */
    public void resendMessageAsync(final boolean isGroup, final String command,
            final String text, final GroupInfo group, final MessageInfo message,
            final PushCallback callback) {
        try {
            if (message.getSendState() != 2
                    || !message.isEnabled()
                    || message.getType() == 6
                    || message.getType() == 9
                    || message.getType() == 10
                    || message.getType() == 11) {
                return;
            }

            message.setSendState(1);

            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        String tag = "";
                        String localId = "";
                        String friend = "";

                        // Rebuilds the two strings in the layout sendMessage parses back, with
                        // localId holding the main value and friend the second one. Type 2 gives
                        // "content,url", and type 3 gives the time field plus replyCount as text.
                        // Types without a case leave both empty.
                        switch (message.getType()) {
                            case 1:
                                tag = "";
                                localId = message.getSourceId();
                                break;
                            case 2:
                                tag = "";
                                localId = message.getContent() + ","
                                        + message.getUrl();
                                break;
                            case 3:
                                tag = "";
                                localId = message.getTime();
                                friend = "" + message.getReplyCount();
                                break;
                            case 4:
                                tag = "";
                                localId = message.getCity();
                                friend = message.getCountry();
                                break;
                            case 5:
                                tag = "";
                                localId = message.getLabel();
                                break;
                            case 7:
                                tag = "";
                                localId = message.getVersion();
                                // Doubles are joined by string concatenation, so 31.2, 121.5,
                                // "Park" and an empty address give "31.2,121.5,Park,". split(",")
                                // later drops the trailing empty part, so no address is set.
                                friend = message.getLatitude() + ","
                                        + message.getLongitude() + ","
                                        + message.getLocation() + ","
                                        + message.getAddress();
                                break;
                            case 8:
                                tag = "";
                                localId = message.getSourceId();
                                friend = message.getReply();
                                break;
                            case 12:
                                tag = "";
                                localId = message.getSourceId();
                                friend = message.getPayload();
                                break;
                            case 31:
                                tag = "";
                                localId = message.getTime();
                                friend = "" + message.getReplyCount();
                                break;
                            case 100:
                                tag = "";
                                localId = message.getSourceId();
                                break;
                            case 101:
                                tag = "";
                                localId = message.getSourceId();
                                break;
                            case 102:
                                tag = "";
                                localId = message.getSourceId();
                                break;
                            case 103:
                                tag = "";
                                localId = message.getSourceId();
                                break;
                            default:
                                break;
                        }

                        new PushResult();
                        final PushResult result;
                        if (isGroup) {
                            // The key is the message token, which is the same local token
                            // sendMessageWithCache used for its entry. A message sent without a
                            // cached entry reads back whatever getString returns for a missing
                            // key.
                            String messageId = cacheHelper.getString(message.getToken());
                            // Passing the token as messageId means sendMessageChannel reuses it as
                            // the local id, so the original row is updated rather than duplicated.
                            result = sendMessageChannel(tag, command,
                                    text, localId, friend, group.getGroupId(),
                                    message.getToken(), messageId);
                        } else {
                            // sendMessageChecked applies the same token reuse for one-to-one
                            // messages.
                            result = sendMessageChecked(tag, command,
                                    text, localId, friend, message.getToken());
                        }

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (result.isSuccess()) {
                                    message.setSendState(3);
                                    message.setToken(result.getToken());
                                    message.setDate(result.getDate());
                                    message.setTimestamp(result.getTimestamp());
                                    callback.onSucceeded(message);
                                } else {
                                    message.setSendState(2);
                                    // A failed resend keeps state 2 and the local token, so it
                                    // still meets the entry check above and can be retried.
                                    message.setToken(result.getLocalId());
                                    if ("DELETE".equals(result.getAction())) {
                                        message.setOpen(false);
                                        messageStore.remove(result.getLocalId());

                                    }
                                    callback.onFailed(message);
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the location from the Intent on a background thread. lat and lon default to 0 when
     * missing, and a missing address becomes "". It posts onStarted to the UI thread, sends
     * localUrl as text with the joined coordinates as extra, and on success keeps the returned
     * file URL as the hint.
     */
    public void sendLocationMessageAsync(final Intent data,
            final boolean isGroup, final GroupInfo group, final String command,
            final String targetId, final PushCallback callback) {
        try {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        final String localUrl = data.getStringExtra("localUrl");
                        double lat = data.getDoubleExtra("lat", 0d);
                        double lon = data.getDoubleExtra("lon", 0d);
                        String location = data.getStringExtra("name");
                        String address = data.getStringExtra("address");
                        // Without this, a null address would be joined into the extra string as
                        // the text "null".
                        if (TextUtils.isEmpty(address)) {
                            address = "";
                        }

                        final MessageInfo message = MessageFactory
                                .createMessage(isGroup, group);
                        message.setType(7);
                        message.setVersion(localUrl);
                        message.setLatitude(lat);
                        message.setLongitude(lon);
                        message.setAddress(address);
                        message.setLocation(location);

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                callback.onStarted(message);
                            }
                        });

                        // Example: lat 31.2, lon 121.5, name "Park", address "" gives
                        // "31.2,121.5,Park,". This is the lat,lon,location[,address] layout that
                        // sendMessage's 0106 branch splits.
                        String extra = lat + "," + lon + ","
                                + location + "," + message.getAddress();

                        new PushResult();
                        final PushResult result = isGroup
                                ? sendMessageForResult(
                                        "0106", command, targetId, localUrl, extra,
                                        group.getGroupId())
                                : sendTextMessage(
                                        "0106", command, targetId, localUrl, extra);

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (result.isSuccess()) {
                                    message.setSendState(3);
                                    message.setToken(result.getToken());
                                    message.setDate(result.getDate());
                                    message.setTimestamp(result.getTimestamp());
                                    message.setHint(result.getFileUrl());
                                    callback.onSucceeded(message);
                                } else {
                                    message.setSendState(2);
                                    message.setToken(result.getLocalId());
                                    if ("DELETE".equals(result.getAction())) {
                                        message.setOpen(false);
                                        messageStore.remove(result.getLocalId());
                                    }
                                    callback.onFailed(message);
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a file path from the Intent on a background thread and checks it. An empty path or
     * a file over the limit gives a toast; a zero size returns silently. It then posts onStarted
     * and sends the path with the formatted size as 0104, and on success keeps the returned file
     * URL in province.
     */
    public void sendFileMessageAsync(final Intent data,
            final boolean isGroup, final GroupInfo group, final String command,
            final String targetId, final PushCallback callback) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    String path = "";
                    if (data != null) {
                        Uri uri = data.getData();
                        // A URI with an authority is looked up through the content resolver's
                        // "_data" column. A URI without one is used as a plain file path.
                        if (!TextUtils.isEmpty(uri.getAuthority())) {
                            Cursor cursor = appContext
                                    .getContentResolver()
                                    .query(uri, new String[] { "_data" }, null,
                                            null, null);

                            // A null cursor ends the run with no toast and no callback.
                            if (null == cursor) {
                                return;
                            }

                            // If the cursor has no rows, getString throws, and the catch below
                            // ends the run without a callback.
                            cursor.moveToFirst();
                            path = cursor.getString(cursor
                                    .getColumnIndex("_data"));
                            cursor.close();
                        } else {
                            path = uri.getPath();
                        }

                        // Falls back to UriUtil when neither lookup produced a path.
                        if (TextUtils.isEmpty(path)) {
                            path = UriUtil.getFilePath(appContext, uri);
                        }

                    }
                    // This also covers a null Intent, because path is still "" here.
                    if (TextUtils.isEmpty(path)) {
                        showToastOnActivity(appContext, "获取文件失败");
                        return;
                    }

                    long fileSize = FileUtil.getFileSize(new File(path));
                    if (fileSize <= 0) {
                        return;
                    }

                    // The size limit is decided inside FileUtil.isLargeFile; this method only
                    // shows the toast and stops.
                    if (FileUtil.isLargeFile(fileSize)) {
                        showToastOnActivity(appContext, "文件超过大小限制");
                        return;
                    }

                    // The formatted size is what both the local row (country) and the send's extra
                    // carry.
                    final String size = FileUtil.formatSize(fileSize);
                    final String _path = path;

                    final MessageInfo message = MessageFactory
                            .createMessage(isGroup, group);
                    message.setType(4);
                    message.setCity(_path);
                    message.setFilePath(_path);
                    message.setCountry(size);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            callback.onStarted(message);
                        }
                    });

                    new PushResult();
                    final PushResult result = isGroup
                            ? sendMessageForResult(
                                    "0104", command, targetId, _path, size,
                                    group.getGroupId())
                            : sendTextMessage(
                                    "0104", command, targetId, _path, size);

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (result.isSuccess()) {
                                message.setSendState(3);
                                message.setToken(result.getToken());
                                message.setDate(result.getDate());
                                message.setTimestamp(result.getTimestamp());
                                message.setProvince(result.getFileUrl());
                                callback.onSucceeded(message);
                            } else {
                                message.setSendState(2);
                                message.setToken(result.getLocalId());
                                if ("DELETE".equals(result.getAction())) {
                                    message.setOpen(false);
                                    messageStore.remove(result.getLocalId());

                                }
                                callback.onFailed(message);
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends an existing file path as command 0102. A zero-size file returns silently with no
     * callback. On success the returned file URL is kept as the remark, the same field
     * handleChatMessage fills for this type.
     */
    public void sendVideoMessageAsync(final String path,
            final boolean isGroup, final GroupInfo group, final String command,
            final String targetId, final PushCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    long fileSize = FileUtil.getFileSize(new File(path));
                    if (fileSize <= 0) {
                        return;
                    }

                    final MessageInfo message = MessageFactory
                            .createMessage(isGroup, group);
                    message.setType(5);
                    message.setLabel(path);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            callback.onStarted(message);
                        }
                    });

                    new PushResult();
                    final PushResult result = isGroup
                            ? sendMessageForResult(
                                    "0102", command, targetId, path, "",
                                    group.getGroupId())
                            : sendTextMessage(
                                    "0102", command, targetId, path, "");

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (result.isSuccess()) {
                                message.setSendState(3);
                                message.setToken(result.getToken());
                                message.setDate(result.getDate());
                                message.setTimestamp(result.getTimestamp());
                                message.setRemark(result.getFileUrl());
                                callback.onSucceeded(message);
                            } else {
                                message.setSendState(2);
                                message.setToken(result.getLocalId());
                                if ("DELETE".equals(result.getAction())) {
                                    message.setOpen(false);
                                    messageStore.remove(result.getLocalId());

                                }
                                callback.onFailed(message);
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends command 0120 from the current user to id with text "0002" on a new thread. sendMessage
     * has no branch for 0120, so no local message row is created and the result is not used.
     */
    public void sendReadReceipt(final String id) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                sendTextMessage("0120", AccountManager.getInstance()
                        .getUserId(), id, "0002", "");
            }
        }).start();
    }

    /**
     * Same as sendReadReceipt except that the text value is "0001".
     */
    public void sendUnreadReceipt(final String id) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                sendTextMessage("0120", AccountManager.getInstance().getUserId(), id, "0001", "");
            }
        }).start();
    }

    /**
     * Registration and removal of listeners are passed straight to PushFacade; no listener is kept
     * in this class.
     */
    public static void registerListener(PushListener listener) {
        PushFacade.registerListener(listener);
    }

    public static void unregisterListener(
            PushListener listener) {
        PushFacade.unregisterListener(listener);
    }
}
