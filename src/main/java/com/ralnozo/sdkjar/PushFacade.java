/*
 * Exposes static entry points that pass listener registration and several message-send variants
 * straight to PushService, returning its PushResult unchanged. checkVersionAndPush and
 * dispatchPush route one outgoing chat item by an integer flag. For flags 1 and 2 they call
 * ImApi's checkVersionAndPush with the logged-in user's id and relay its three callback events to
 * the caller's ChatCallback. The other handled flags start a background thread that calls
 * pushIfVersionValid. checkVersionAndPush first asks the server's GetAppItemVersionText endpoint
 * and routes only when that reply's flag is false, while dispatchPush routes at once.
 * pushIfVersionValid repeats that request on its own thread and, on a false flag, hands its
 * arguments to PushService.sendRealtimeMessage.
 */
package com.ralnozo.sdkjar;

import android.content.Context;
import android.text.TextUtils;

import com.ralnozo.sdkjar.data.LoginStore;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.http.ImMessageApi;
import com.ralnozo.sdkjar.http.PostListTask;
import com.ralnozo.sdkjar.http.ResultCallback;
import com.ralnozo.sdkjar.im.ChatCallback;
import com.ralnozo.sdkjar.im.ImApi;
import com.ralnozo.sdkjar.im.SdkUtils;
import com.ralnozo.sdkjar.push.PushListener;
import com.ralnozo.sdkjar.push.PushService;
import com.ralnozo.sdkjar.push.model.PushResult;

import org.json.JSONException;
import org.json.JSONObject;

public class PushFacade
{
    /**
     * Listeners are held by PushService; this method keeps no list of its own, so duplicate or
     * null listeners are handled however PushService.addListener handles them.
     */
    public static void registerListener(PushListener listener)
    {
        PushService.addListener(listener);
    }

    public static void unregisterListener(PushListener listener)
    {
        PushService.removeListener(listener);

    }

    /**
     * The sendMessage overloads differ only in arity and in the PushService method they reach:
     * five strings go to sendMessage, six to sendMessageWithParam, seven to
     * sendMessageWithAttachment and eight to sendMessageWithParamAttachment. The six-argument form
     * puts path in the fifth slot, while the seven-argument form puts extra there, so callers must
     * match by position, not by name.
     */
    public static PushResult sendMessage(String cmd, String fromId,
            String toId, String content, String extra)
    {
        return PushService.sendMessage(cmd, fromId,
                toId, content, extra);
    }

    public static PushResult sendMessage(String cmd, String fromId,
            String toId, String content, String path, String extra)
    {
        return PushService.sendMessageWithParam(cmd, fromId,
                toId, content, path, extra);
    }

    public static PushResult sendMessage(String cmd, String fromId,
            String toId, String content, String extra, String extParam, String apiParam)
    {
        return PushService.sendMessageWithAttachment(cmd, fromId,
                toId, content, extra, extParam, apiParam);
    }

    public static PushResult sendMessage(String cmd, String fromId,
            String toId, String content, String path, String extra, String extParam, String apiParam)
    {
        return PushService.sendMessageWithParamAttachment(cmd, fromId,
                toId, content, path, extra, extParam, apiParam);
    }

    /**
     * The sendOfflineMessage overloads also pick by arity: five strings reach sendRelayMessage
     * with a group id in the fourth slot, six reach sendPlainMessage, and eight reach
     * sendRequestWithExtra.
     */
    public static PushResult sendOfflineMessage(String cmd, String fromId,
            String toId, String groupId, String content)
    {
        return PushService.sendRelayMessage(cmd, fromId,
                toId, groupId, content);
    }

    public static PushResult sendOfflineMessage(String cmd, String fromId,
            String toId, String content, String extra, String reserved)
    {
        return PushService.sendPlainMessage(cmd, fromId,
                toId, content, extra, reserved);
    }

    public static PushResult sendOfflineMessage(String cmd, String fromId,
            String toId, String content, String extra, String extParam, String reserved, String apiParam)
    {
        return PushService.sendRequestWithExtra(cmd, fromId,
                toId, content, extra, extParam, reserved, apiParam);
    }

    /**
     * This reaches PushService.sendSequencedMessage; the six-argument sendOfflineMessage is the
     * one that calls sendPlainMessage.
     */
    public static PushResult sendPlainMessage(String cmd, String fromId,
            String toId, String content, String extra)
    {
        return PushService.sendSequencedMessage(cmd, fromId,
                toId, content, extra);
    }


    /**
     * Posts the auth parameters to the version-text endpoint and routes the item only inside the
     * reply callback, so nothing is sent before the reply arrives. The non-final draft parameter
     * can be captured by the inner Runnables because it is never reassigned.
     */
    public static void checkVersionAndPush(final Context context, final int flag, final String text, final String attachId, final String type, boolean draft, final ChatCallback callback)
    {
        // PushService.apiUrl is read when this method runs, not when the reply arrives.
        String url = PushService.apiUrl + "/im-sdk/home/GetAppItemVersionText";
        PostListTask postListTask = new PostListTask(new ResultCallback()
        {
            @Override
            public void onResult(String response)
            {
                try
                {
                    // An empty reply ends here silently: the caller's callback receives neither
                    // onSent nor exit.
                    if (TextUtils.isEmpty(response))
                    {
                        return;
                    }

                    // If the result object or its flag or msg key is missing, a JSONException is
                    // thrown and caught below, and again no callback runs.
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject result = jsonObject.getJSONObject("result");

                    // a false flag lets the message go out, otherwise msg is reported
                    boolean versionFlag = result.getBoolean("flag");
                    String msg = result.getString("msg");
                    // Example: for {"result":{"flag":false,"msg":"x"}} with flag 2, routing goes
                    // through case 2; if the flag is true, exit("x") runs instead. With a null
                    // callback nothing is routed even when the flag is false, so callers that want
                    // delivery must pass a callback.
                    if (!versionFlag && callback != null)
                    {
                        // Flag 4, or any value other than 1, 2, 3, 5 or 6, reaches default and
                        // finishes without calling back.
                        switch (flag)
                        {
                            case 1 :
                                // The wrapper forwards callback, onSent and exit to the caller's
                                // ChatCallback, which is non-null here because of the check above.
                                // Prefixing "" turns a null text into the string "null" rather
                                // than passing null.
                                ImApi.getInstance(context).checkVersionAndPush(
                                        10,
                                        "0310",
                                        LoginStore.loadUser(context).getUserId(),
                                        "" + text,
                                        type, null, false, new ChatCallback()
                                        {
                                            @Override
                                            public void callback(MessageInfo messageInfo)
                                            {
                                                callback.callback(messageInfo);
                                            }

                                            @Override
                                            public void onSent()
                                            {
                                                callback.onSent();
                                            }

                                            @Override
                                            public void exit(String error)
                                            {
                                                callback.exit(error);
                                            }
                                        });
                                break;
                            case 2 :
                                ImApi.getInstance(context).checkVersionAndPush(
                                        11,
                                        "0350",
                                        LoginStore.loadUser(context).getUserId(),
                                        "" + text,
                                        type, null, false, new ChatCallback()
                                        {
                                            @Override
                                            public void callback(MessageInfo messageInfo)
                                            {
                                                callback.callback(messageInfo);
                                            }

                                            @Override
                                            public void onSent()
                                            {
                                                callback.onSent();
                                            }

                                            @Override
                                            public void exit(String error)
                                            {
                                                callback.exit(error);
                                            }
                                        });
                                break;
                            case 3 :
                                // Cases 3, 5 and 6 run the same call. This thread only starts
                                // pushIfVersionValid, which starts a second thread and repeats the
                                // version request before sending. The caller's callback is never
                                // called on these paths.
                                new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        pushIfVersionValid("",
                                                LoginStore.loadUser(context).getUserId(),
                                                "", text,
                                                "", attachId,
                                                type, draft);
                                    }
                                }).start();

                                break;
                            case 5 :
                                new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        pushIfVersionValid("",
                                                LoginStore.loadUser(context).getUserId(),
                                                "", text,
                                                "", attachId,
                                                type, draft);
                                    }
                                }).start();

                                break;
                            case 6 :
                                new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        pushIfVersionValid("",
                                                LoginStore.loadUser(context).getUserId(),
                                                "", text,
                                                "", attachId,
                                                type, draft);
                                    }
                                }).start();
                                break;
                            default :
                                break;
                        }
                    }
                    else if (callback != null)
                    {
                        // Reached when the server flag is true: msg carries the server's text to
                        // exit, and the item is not sent.
                        callback.exit(msg);
                    }
                }
                catch (JSONException e)
                {
                    // Only JSON errors are caught here; an exception thrown by LoginStore.loadUser
                    // or ImApi would escape onResult.
                    e.printStackTrace();
                }
            }
        });

        // The URL is passed first and the auth parameters second.
        postListTask.execute(url, SdkUtils.buildAuthParams());
    }

    /**
     * All the work runs on a new thread, so the method returns at once and reports nothing back.
     * An empty reply, a JSON error or a true flag each drop the message without notice.
     */
    public static void pushIfVersionValid(final String cmd, final String fromId,
            final String toId, final String groupId, final String extra, final String memberIds,
            final String content, final boolean toMessageServer)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {

                    // This call takes a path only, whereas checkVersionAndPush builds the full URL
                    // from PushService.apiUrl; the result comes back directly because this code
                    // already runs off the caller's thread.
                    String result = ImMessageApi.postFormWithBase(
                        "/im-sdk/home/GetAppItemVersionText",
                        SdkUtils.buildAuthParams()
                    );

                    if (TextUtils.isEmpty(result))
                    {
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject jObject = jsonObject.getJSONObject("result");

                    boolean flag = jObject.getBoolean("flag");
                    // This reads the same flag as checkVersionAndPush, and false is the value that
                    // lets the send through.
                    if (!flag)
                    {
                        // All eight arguments are passed through in the same order, unchanged.
                        PushService.sendRealtimeMessage(
                            cmd, fromId, toId, groupId, extra,
                            memberIds, content, toMessageServer);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Routes the same way as checkVersionAndPush but skips the server version check, so flags 1
     * and 2 reach ImApi at once on the calling thread. Only flags 1, 2, 3 and 5 are handled; its
     * ImApi calls pass "0313" and "0353" where checkVersionAndPush passes "0310" and "0350", and
     * text is passed without the "" prefix.
     */
    public static void dispatchPush(Context context, int flag, String text, String type,
            String attachId, boolean draft, ChatCallback callback)
    {
        try
        {
            switch (flag)
            {
                // The callback must be non-null for flags 1 and 2, because the wrapper calls it
                // directly when ImApi fires an event.
                case 1 :
                    ImApi.getInstance(context).checkVersionAndPush(
                            10,
                            "0313",
                            LoginStore.loadUser(context).getUserId(),
                            text,
                            type, null, false, new ChatCallback()
                            {
                                @Override
                                public void callback(MessageInfo messageInfo)
                                {
                                    callback.callback(messageInfo);
                                }

                                @Override
                                public void onSent()
                                {
                                    callback.onSent();
                                }

                                @Override
                                public void exit(String error)
                                {
                                    callback.exit(error);
                                }
                            });
                    break;

                case 2 :
                    ImApi.getInstance(context).checkVersionAndPush(
                            11,
                            "0353",
                            LoginStore.loadUser(context).getUserId(),
                            text,
                            type, null, false, new ChatCallback()
                            {
                                @Override
                                public void callback(MessageInfo messageInfo)
                                {
                                    callback.callback(messageInfo);
                                }

                                @Override
                                public void onSent()
                                {
                                    callback.onSent();
                                }

                                @Override
                                public void exit(String error)
                                {
                                    callback.exit(error);
                                }
                            });
                    break;

                case 3 :
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            pushIfVersionValid("",
                                    LoginStore.loadUser(context).getUserId(),
                                    "", text,
                                    "", attachId,
                                    type, draft);
                        }
                    }).start();

                    break;
                case 5 :
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Case 5 passes an empty string where case 3 passes text, so text is
                            // not used on this path.
                            pushIfVersionValid("",
                                    LoginStore.loadUser(context).getUserId(),
                                    "", "",
                                    "", attachId,
                                    type, draft);
                        }
                    }).start();

                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            // This broad catch covers only failures on the calling thread, such as
            // LoginStore.loadUser for flags 1 and 2; exceptions inside the started threads are not
            // caught here.
            e.printStackTrace();
        }
    }
}
