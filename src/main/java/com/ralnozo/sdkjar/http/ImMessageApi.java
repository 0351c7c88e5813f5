/*
 * Builds IM server calls on top of HttpClientHelper. Most methods put PushService.server in front
 * of a path, while postAbsoluteForm uses its URL as given. The two message senders build a form
 * with the user, the target, type, text, length, a local send time, PushService.entId, appid, a
 * timestamp and a sign, then post it through postForm. The short variants pass yt as "". Uploads
 * go to the FileUpload path, and parseResult reduces the JSON reply to its result field.
 */
package com.ralnozo.sdkjar.http;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.ralnozo.sdkjar.im.SdkUtils;
import com.ralnozo.sdkjar.push.PushService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ImMessageApi {

    /**
     * Returns the reply's result field, or "" when the upload fails, the reply is not valid JSON,
     * or its code is not "0000".
     */
    public static String uploadFile(String path) {
        String url = PushService.server + "/im-sdk/Home/FileUpload";
        String result = HttpClientHelper.uploadFile(url , path);

        String fileUploadKey = parseResult(result);
        return fileUploadKey;
    }

    /**
     * Like uploadFile, reporting the progress: the uploaded file's key, or "" on failure.
     */
    public static String uploadFileWithProgress( String path, ProgressCallback progressCallback ) {
        String url = PushService.server + "/im-sdk/Home/FileUpload";

        String result = HttpClientHelper.uploadFileWithProgress(url , path, progressCallback);

        return parseResult(result);
    }

    /**
     * Returns the raw reply text without parsing it, unlike the upload methods.
     */
    public static String postFile(String url, String path) {
        url = PushService.server + url;

        String result = HttpClientHelper.postFile(url , path);

        return result;
    }

    public static String sendFriendMessage(String type, String userId, String friendId, String text, String playCount, String appId) {
        return sendFriendMessageFull(type, userId, friendId, text, playCount, "", appId);
    }

    /**
     * Only yt is fixed here, to "". The atUsers value is passed through unchanged.
     */
    public static String sendGroupMessage( String type, String userId, String groupId, String text, String playCount, String atUsers, String appId) {
        return sendGroupMessageFull(type, userId, groupId, text, playCount, "", atUsers, appId);
    }

    public static String sendGroupMessageFull(String type, String userId, String groupId, String text, String playCount, String yt, String atUsers, String appId) {
        long timestamp = System.currentTimeMillis();
        // The sign is the MD5 of appId followed by the millisecond timestamp, and that same
        // timestamp is sent in the timestamp field.
        String sign = SdkUtils.md5(appId + timestamp);
        String result = "";
        try {
            // The time comes from the device clock in its default time zone, not from the server.
            // If formatting fails, "" is sent.
            String serverDate = "";

            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date curDate = new Date();
                serverDate = simpleDateFormat.format(curDate);
            } catch (Exception e) {
                e.printStackTrace();
            }

            List<NameValuePair> params = new ArrayList<>();

            params.add(new NameValuePair("userid", userId));
            params.add(new NameValuePair("groupid", groupId));
            params.add(new NameValuePair("type", type));
            params.add(new NameValuePair("strtext", text));
            params.add(new NameValuePair("length", playCount));
            params.add(new NameValuePair("serverdate", serverDate));

            params.add(new NameValuePair("yt", yt));
            params.add(new NameValuePair("entid", PushService.entId));
            params.add(new NameValuePair("scate", "phone"));

            params.add(new NameValuePair("atUsers", atUsers));
            // filename and remark are always sent empty for group messages.
            params.add(new NameValuePair("filename", ""));
            params.add(new NameValuePair("remark", ""));

            params.add(new NameValuePair("appid", appId));
            params.add(new NameValuePair("timestamp", "" + timestamp));
            params.add(new NameValuePair("sign", sign));

            // This path has no leading slash, unlike the FileUpload path. postForm joins it to
            // PushService.server by plain concatenation.
            result = ImMessageApi.postForm("im-sdk/talk/talkgroupmessage", params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 发送IM消息
     */
    @SuppressLint("SimpleDateFormat")
    public static String sendFriendMessageFull(String type, String userId, String friendId, String text, String playCount, String yt, String appId) {
        long timestamp = System.currentTimeMillis();
        String sign = SdkUtils.md5(appId + timestamp);
        String result = "";
        try {
            String serverDate = "";

            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date curDate = new Date();
                serverDate = simpleDateFormat.format(curDate);
            } catch (Exception e) {
                e.printStackTrace();
            }

            List<NameValuePair> params = new ArrayList<>();

            params.add(new NameValuePair("userid", userId));
            params.add(new NameValuePair("friendid", friendId));
            params.add(new NameValuePair("type", type));

            params.add(new NameValuePair("strtext", text));
            params.add(new NameValuePair("length", playCount));
            params.add(new NameValuePair("serverdate", serverDate));

            params.add(new NameValuePair("yt", yt));
            params.add(new NameValuePair("entid", PushService.entId));
            params.add(new NameValuePair("scate", "phone"));

            params.add(new NameValuePair("filename", ""));
            params.add(new NameValuePair("isqqh", "0"));
            params.add(new NameValuePair("appid", appId));
            params.add(new NameValuePair("timestamp", "" + timestamp));
            params.add(new NameValuePair("sign", sign));

            // The friend form differs from the group one: it sends friendid in place of groupid,
            // adds isqqh as "0", and has no atUsers or remark fields.
            result = ImMessageApi.postForm("im-sdk/talk/talkmessage", params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String postForm(String url, List<NameValuePair> list) {
        // The server base is joined by string concatenation, so the caller's path must fit
        // directly after it.
        url = PushService.server + url;

        String result = HttpClientHelper.postForm(url, list);

        return result;
    }

    /**
     * Expects JSON like {"code":{"result_code":"0000"},"result":"abc"}, which gives "abc". Empty
     * input, malformed JSON, missing keys or any other code give "".
     */
    private static String parseResult(String content) {
        String result = "";

        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject object = new JSONObject(content);
                JSONObject resultObj = object.getJSONObject("code");
                String result_code = resultObj.getString("result_code");

                if (TextUtils.equals(result_code, "0000")) {
                    result = object.getString("result");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The URL is used unchanged, with no server base.
     */
    public static String postAbsoluteForm(String url, List<NameValuePair> list) {

        String result = HttpClientHelper.postForm(url, list);

        return result;
    }

    /**
     * Behaves the same as postForm: the path is put after PushService.server.
     */
    public static String postFormWithBase(String path, List<NameValuePair> list) {
        String url = PushService.server + path;

        String result = HttpClientHelper.postForm(url, list);

        return result;
    }
}
