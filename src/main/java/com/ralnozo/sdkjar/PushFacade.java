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
    public static void registerListener(PushListener listener)
    {
        PushService.addListener(listener);
    }

    public static void unregisterListener(PushListener listener)
    {
        PushService.removeListener(listener);

    }

    public static PushResult buildMessage(String id, String obj,
            String title, String text, String summ)
    {
        return PushService.sendMessage(id, obj,
                title, text, summ);
    }

    public static PushResult buildMessage(String id, String obj,
            String title, String text, String summ, String img)
    {
        return PushService.sendMessageWithParam(id, obj,
                title, text, summ, img);
    }

    public static PushResult buildMessage(String id, String obj,
            String title, String text, String summ, String img, String res)
    {
        return PushService.sendMessageWithAttachment(id, obj,
                title, text, summ, img, res);
    }

    public static PushResult buildMessage(String id, String obj,
            String title, String text, String summ, String img, String res, String tag)
    {
        return PushService.sendMessageWithParamAttachment(id, obj,
                title, text, summ, img, res, tag);
    }

    public static PushResult buildOfflineMessage(String id, String obj,
            String title, String text, String summ)
    {
        return PushService.sendRelayMessage(id, obj,
                title, text, summ);
    }

    public static PushResult buildOfflineMessage(String id, String obj,
            String title, String text, String summ, String img)
    {
        return PushService.sendPlainMessage(id, obj,
                title, text, summ, img);
    }

    public static PushResult buildOfflineMessage(String id, String obj,
            String title, String text, String summ, String img, String res, String tag)
    {
        return PushService.sendRequestWithExtra(id, obj,
                title, text, summ, img, res, tag);
    }

    public static PushResult buildPlainMessage(String id, String obj,
            String title, String text, String summ)
    {
        return PushService.sendSequencedMessage(id, obj,
                title, text, summ);
    }


    public static void checkVersionAndPush(final Context context, final int flag, final String text, final String attachId, final String type, boolean draft, final ChatCallback callback)
    {
        String url = PushService.apiUrl + "/im-sdk/home/GetAppItemVersionText";
        PostListTask postListTask = new PostListTask(new ResultCallback()
        {
            @Override
            public void onResult(String response)
            {
                try
                {
                    if (TextUtils.isEmpty(response))
                    {
                        return;
                    }

                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject result = jsonObject.getJSONObject("result");

                    // a false flag lets the message go out, otherwise msg is reported
                    boolean versionFlag = result.getBoolean("flag");
                    String msg = result.getString("msg");
                    if (!versionFlag && callback != null)
                    {
                        switch (flag)
                        {
                            case 1 :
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
                        callback.exit(msg);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });

        postListTask.execute(url, SdkUtils.buildAuthParams());
    }

    public static void pushIfVersionValid(final String id, final String obj,
            final String title, final String text, final String summ, final String img,
            final String res, final boolean draft)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {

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
                    if (!flag)
                    {
                        PushService.sendRealtimeMessage(
                            id, obj, title, text, summ,
                            img, res, draft);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void dispatchPush(Context context, int pushData, String dataJson, String type,
            String attachId, boolean draft, ChatCallback callback)
    {
        try
        {
            switch (pushData)
            {
                case 1 :
                    ImApi.getInstance(context).checkVersionAndPush(
                            10,
                            "0313",
                            LoginStore.loadUser(context).getUserId(),
                            dataJson,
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
                            dataJson,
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
                                    "", dataJson,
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
            e.printStackTrace();
        }
    }
}
