/*
 * Long-press menu for a conversation row with two actions, delete and toggle pin, each passed to a
 * ConversationMenuListener. The pin item's label and the value sent to onSetTop are both derived
 * from the conversation's isHasMore flag. The dialog closes only after a listener has been called;
 * with a null listener, taps do nothing and it stays open.
 */
package com.ralnozo.sdkdemo.customserver;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkjar.data.Conversation;

public class ConversationLongClickDialog extends Dialog {

    private TextView deleteView, topView;

    private ConversationMenuListener listener;

    private Conversation conversation;

    public ConversationLongClickDialog(Context context, ConversationMenuListener listener,
                                       Conversation conversation) {
        super(context, R.style.GenderDialog);
        this.listener = listener;
        this.conversation = conversation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.long_click_dialog);
        initViews();
    }

    private void initViews() {

        deleteView = (TextView) findViewById(R.id.long_click_delete);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDelete();
                    dismiss();
                }
            }
        });

        topView = (TextView) findViewById(R.id.long_click_top);
        // The label is chosen once, at creation. The click handler re-reads the flag, so onSetTop
        // always receives the opposite of the current state: true to pin, false to unpin.
        if (conversation.isHasMore()) {
            topView.setText("取消置顶交流信息");
        } else {
            topView.setText("置顶交流信息");
        }
        topView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSetTop(!conversation.isHasMore());
                    dismiss();
                }
            }
        });

    }
}
