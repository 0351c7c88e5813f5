/*
 * A custom-styled dialog showing a message with one or two buttons. The constructor stores the
 * texts and the two setters store click listeners. onCreate reads all of them while building the
 * layout, so listeners must be set before the dialog is first shown. The left button falls back to
 * dismissing the dialog, and the right button and its divider appear only when a right listener
 * was given.
 */
package com.ralnozo.sdkdemo.chatutil;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralnozo.sdkdemo.R;

public class MessageDialog extends Dialog {
    private String content;
    private String leftText;
    private String rightText;
    private View.OnClickListener leftClickListener;
    private View.OnClickListener rightClickListener;
    /**
     * Default left action; an error from dismiss is printed and ignored.
     */
    private View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try{
                dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };


    /**
     * 消息对话框
     *
     * @param context the context
     * @param content the content
     * @param leftTex the left tex
     * @param rightTex  the right tex
     */
    public MessageDialog(Context context, String content, String leftTex, String rightTex) {
        super(context, R.style.CustomDialog);
        this.content = content;
        this.leftText = leftTex;
        this.rightText = rightTex;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog_layout);
        View dialogBtnLine = findViewById(R.id.dialog_btn_line);
        EditText contentText = (EditText) findViewById(R.id.dialog_content);
        contentText.setText(content);
        Button leftBtn = (Button) findViewById(R.id.dialog_left_btn);
        leftBtn.setText(leftText);
        // A caller-supplied left listener replaces dismissal, so it must call dismiss itself if
        // the dialog should close.
        if(leftClickListener != null)
            leftBtn.setOnClickListener(leftClickListener);
        else
            leftBtn.setOnClickListener(dismissListener);
        Button rightBtn = (Button) findViewById(R.id.dialog_right_btn);
        // rightText is applied only in this branch, so it has no effect without a right listener.
        if(rightClickListener != null){
            dialogBtnLine.setVisibility(View.VISIBLE);
            rightBtn.setVisibility(View.VISIBLE);
            rightBtn.setOnClickListener(rightClickListener);
            rightBtn.setText(rightText);
        }else{
            dialogBtnLine.setVisibility(View.GONE);
            rightBtn.setVisibility(View.GONE);
        }
    }

    public void setLeftClickListener(View.OnClickListener listener){
        this.leftClickListener = listener;
    }

    public void setRightClickListener(View.OnClickListener listener){
        this.rightClickListener = listener;
    }
}
