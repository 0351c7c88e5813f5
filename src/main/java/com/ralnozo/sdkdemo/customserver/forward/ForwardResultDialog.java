/*
 * Wraps a MessageDialog whose two buttons each dismiss it and then call one method of the given
 * ResultListener: the left calls onOpenApp and the right calls onGoBack. The dialog is set not
 * cancelable.
 */
package com.ralnozo.sdkdemo.customserver.forward;

import android.content.Context;
import android.view.View;

import com.ralnozo.sdkdemo.chatutil.MessageDialog;

/**
 * After content shared from another app was sent: stay in this app or go back to that one.
 */
public class ForwardResultDialog {
    public interface ResultListener {
        void onOpenApp();

        void onGoBack();
    }

    private final MessageDialog dialog;

    public ForwardResultDialog(Context context, final ResultListener listener) {
        dialog = new MessageDialog(context, "已发送", "留在本应用", "返回");
        dialog.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first leaves the dialog closed even when the listener finishes the
                // activity or starts another one.
                dialog.dismiss();
                listener.onOpenApp();
            }
        });
        dialog.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onGoBack();
            }
        });
        // Not cancelable, so it closes through one of the two buttons and the listener hears one
        // choice.
        dialog.setCancelable(false);
    }

    public void show() {
        dialog.show();
    }
}
