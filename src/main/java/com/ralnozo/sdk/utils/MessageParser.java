package com.ralnozo.sdk.utils;

import com.ralnozo.sdkjar.data.MessageInfo;

import org.json.JSONObject;

import java.util.List;

/**
 * Turns a saved favourite into the message it keeps, with the fields the chat rows read for its
 * type: the favourite's id (in cover, to delete it), the message's token, its date and who sent
 * it.
 */
public class MessageParser {
    public static List<MessageInfo> parse(JSONObject item, List<MessageInfo> list) {
        MessageInfo message = new MessageInfo();
        String type = item.optString("type");
        String text = item.optString("strText");
        String length = item.optString("length");
        if ("0103".equals(type)) {
            message.setType(2);
            message.setImageUrl(text);
            // no local copy: the gallery, finding no file there, fetches the picture
            message.setContent(text);
            message.setLink(item.optString("yt"));
        } else if ("0101".equals(type)) {
            message.setType(3);
            message.setExtra(text);
            message.setReplyCount(length.isEmpty() ? 0 : Integer.parseInt(length));
        } else if ("0104".equals(type)) {
            message.setType(4);
            message.setProvince(text);
            message.setFilePath(text);
            message.setCountry(length);
        } else if ("0102".equals(type)) {
            message.setType(5);
            message.setRemark(text);
        } else if ("0150".equals(type)) {
            message.setType(12);
            message.setSourceId(text);
            message.setPayload(length);
        } else {
            message.setType(1);
            message.setSourceId(text);
        }
        message.setCover(item.optString("id"));
        message.setToken(item.optString("token"));
        message.setDate(item.optString("date"));
        message.setSenderId(item.optString("fromid"));
        list.add(message);
        return list;
    }
}
