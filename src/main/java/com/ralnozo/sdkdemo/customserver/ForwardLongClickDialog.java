/*
 * Long-press menu for a single chat message. It shows only the actions that suit the message's
 * type and state, and most actions forward to a MessageActionListener and then close the dialog.
 * Two actions run inside the dialog: speech-to-text goes through OtherUtil.recognizeSpeech and
 * writes back via CustomServiceListDetail.updateMessage, and the speaker toggle goes through
 * SpeakerUtil. With a null listener, the forwarding items do nothing and the dialog stays open.
 */
package com.ralnozo.sdkdemo.customserver;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.sdk.utils.OtherUtil;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.chatutil.SpeakerUtil;
import com.ralnozo.sdkjar.data.MessageInfo;

public class ForwardLongClickDialog extends Dialog {

    private TextView backView, deleteView, copyView, forwardView, collectionView, cloudDiskView, orderPlayView,
            saveVideoView, headphoneView, audioChangeView;

    private Context context;
    /**
     * The message's row position in the chat, handed to updateMessage together with the recognised
     * text.
     */
    private int position;

    private MessageActionListener listener;

    private View progressView;

    private MessageInfo message;

    public ForwardLongClickDialog(Context context, int position, MessageActionListener listener, MessageInfo message) {
        super(context, R.style.GenderDialog);
        this.context = context;
        this.position = position;
        this.listener = listener;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forward_long_click_dialog);
        initViews();
    }

    private void initViews() {

        progressView = findViewById(R.id.pb);
        progressView.setVisibility(View.GONE);
        audioChangeView = (TextView) findViewById(R.id.long_click_audio_change_text);
        audioChangeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                progressView.setVisibility(View.VISIBLE);
                // The audio is passed by getTime, the same field the forward check requires for
                // voice messages. Success hides the spinner and dismisses; failure only dismisses.
                OtherUtil.getInstance(context).recognizeSpeech(message.getTime(), new OtherUtil.StringCallback() {
                    @Override
                    public void onResult(String result) {
                        CustomServiceListDetail activity = (CustomServiceListDetail) context;
                        CustomServiceListDetail.updateMessage(result, position, message);
                    }
                }, new OtherUtil.ResultCallback() {
                    @Override
                    public void onSuccess() {
                        progressView.setVisibility(View.GONE);
                        dismiss();
                    }

                    @Override
                    public void onFailure() {
                        dismiss();
                    }
                });
            }
        });
        // Transcription is offered for both voice types, 3 and 31.
        if (message.getType() == 3 ||
                message.getType() == 31) {
            audioChangeView.setVisibility(View.VISIBLE);
        } else {
            audioChangeView.setVisibility(View.GONE);
        }


        saveVideoView = (TextView) findViewById(R.id.long_click_save_video);
        // Hidden only when the message is not a video and has no label. For example, type 5 with
        // an empty label still shows, and so does type 2 with a non-empty label.
        if (message.getType() != 5 && TextUtils.isEmpty(message.getLabel())) {
            saveVideoView.setVisibility(View.GONE);
        }
        saveVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSaveVideo();
                    dismiss();
                }
            }
        });

        orderPlayView = (TextView) findViewById(R.id.long_click_order_play);
        orderPlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOrderPlay();
                    dismiss();
                }
            }
        });
        // Ordered play is offered for type 3 only, not 31.
        if (message.getType() != 3) {
            orderPlayView.setVisibility(View.GONE);
        }

        cloudDiskView = (TextView) findViewById(R.id.long_click_cloud_disk);
        cloudDiskView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSaveToCloudDisk();
                    dismiss();
                }
            }
        });
        // This item is always hidden, though its click handler is still attached.
        cloudDiskView.setVisibility(View.GONE);

        collectionView = (TextView) findViewById(R.id.long_click_collection);
        collectionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCollect();
                    dismiss();
                }
            }
        });
        // Hidden for enabled messages unless the send state is 3; disabled messages always show it.
        if (message.getSendState() != 3 && message.isEnabled()) {
            collectionView.setVisibility(View.GONE);
        }


        // The speaker state is read once when the dialog opens. A tap sets the opposite state, and
        // the label names that target mode: speaker mode while the speaker is off, earpiece mode
        // while it is on.
        final boolean speakerOn = SpeakerUtil.loadSpeakerState(context);
        headphoneView = (TextView) findViewById(R.id.long_click_headphone);
        headphoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SpeakerUtil.setSpeakerMode(!speakerOn, context);
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // Like ordered play, the speaker toggle is shown for type 3 only.
        if (message.getType() == 3) {
            headphoneView.setVisibility(View.VISIBLE);
            if (!speakerOn)
                headphoneView.setText("扬声器模式");
            else
                headphoneView.setText("听筒模式");
        } else {
            headphoneView.setVisibility(View.GONE);
        }


        forwardView = (TextView) findViewById(R.id.long_click_forward);
        forwardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Media messages can only be forwarded once their local file exists
                    if ((message.getType() == 3 && TextUtils.isEmpty(message.getTime())) ||
                            (message.getType() == 2 && TextUtils.isEmpty(message.getContent())) ||
                            (message.getType() == 5 && TextUtils.isEmpty(message.getLabel())) ||
                            (message.getType() == 4 && TextUtils.isEmpty(message.getCity())) ||
                            (message.getType() == 7 && TextUtils.isEmpty(message.getVersion()))) {
                        // For example, a type 2 message with empty content gets the toast and the
                        // dialog closes without onForward. Types outside 2, 3, 4, 5 and 7 always
                        // pass the check.
                        Toast.makeText(context, "请将图片/视频/文件下载后，再转发。", Toast.LENGTH_SHORT).show();
                        dismiss();
                    } else {
                        if (listener != null) {
                            listener.onForward();
                            dismiss();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        copyView = (TextView) findViewById(R.id.long_click_copy);
        copyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCopy();
                    dismiss();
                }
            }
        });
        // Copy is shown for type 1 and types 100 to 103, the same text types
        // ConversationItemHolder summarises with the message text, apart from 12.
        if (message.getType() == 1 ||
                message.getType() == 103 ||
                message.getType() == 102 ||
                message.getType() == 101 ||
                message.getType() == 100) {
            copyView.setVisibility(View.VISIBLE);
        } else {
            copyView.setVisibility(View.GONE);
        }

        backView = (TextView) findViewById(R.id.long_click_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRecall();
                    dismiss();
                }
            }
        });
        // Recall is offered only for messages whose isEnabled is true.
        if (message.isEnabled()) {
            backView.setVisibility(View.VISIBLE);
        } else {
            backView.setVisibility(View.GONE);
        }

        deleteView = (TextView) findViewById(R.id.long_click_delete);
        // Delete is always shown.
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDelete();
                    dismiss();
                }
            }
        });

    }

}
