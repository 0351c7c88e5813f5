/*
 * A menu dialog for one favourite, built in code as a vertical list of text rows. Delete and
 * Forward are always shown, and Copy only for items of type 1. Each row first dismisses the dialog
 * and then calls the matching LongClickListener method.
 */
package com.ralnozo.sdkdemo.personal.collection;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkjar.data.MessageInfo;

/**
 * Long-press menu of a favourite: delete, copy (text only) and forward.
 */
public class CollectionLongClickDialog extends Dialog {
    public interface LongClickListener {
        void onDelete();

        void onCopy();

        void onForward();
    }

    private final LongClickListener listener;
    /**
     * The favourite this menu is for; it is read only to decide whether Copy is offered.
     */
    private final MessageInfo item;

    public CollectionLongClickDialog(Context context, LongClickListener listener, MessageInfo item) {
        super(context, R.style.GenderDialog);
        this.listener = listener;
        this.item = item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout menu = new LinearLayout(getContext());
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.addView(row("删除", v -> listener.onDelete()));
        if (item.getType() == 1) {
            menu.addView(row("复制", v -> listener.onCopy()));
        }
        menu.addView(row("转发", v -> listener.onForward()));
        setContentView(menu);
    }

    private TextView row(String text, final View.OnClickListener action) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setPadding(48, 36, 48, 36);
        // Dismissal lives in one place for every row, and the dialog is gone before the listener
        // runs, so the listener may open another dialog.
        row.setOnClickListener(v -> {
            dismiss();
            action.onClick(v);
        });
        return row;
    }
}
