/*
 * A dialog in the GenderDialog style holds a vertical stack of two text rows. The first row
 * dismisses the dialog and then calls the listener's onSelected, and the second only dismisses it.
 */
package com.ralnozo.sdkdemo.group.assistant;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnozo.sdkdemo.R;

/**
 * A sheet with one action, delete, and cancel.
 */
public class ActionSheetDialog extends Dialog {
    private final ActionSheetListener listener;

    public ActionSheetDialog(Context context, ActionSheetListener listener) {
        super(context, R.style.GenderDialog);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout sheet = new LinearLayout(getContext());
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.addView(row("删除", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback, so a listener that opens another
                // dialog or finishes the screen does so with this sheet already gone.
                dismiss();
                listener.onSelected();
            }
        }));
        sheet.addView(row("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        }));
        setContentView(sheet);
    }

    private TextView row(String text, View.OnClickListener click) {
        TextView row = new TextView(getContext());
        row.setText(text);
        // setPadding takes pixels, not dp.
        row.setPadding(48, 36, 48, 36);
        row.setOnClickListener(click);
        return row;
    }
}
