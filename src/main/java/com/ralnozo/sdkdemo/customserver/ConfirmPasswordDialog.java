/*
 * Shows a password prompt and checks the entered text asynchronously with OtherUtil.checkExists.
 * The result goes to an optional PasswordCallback. A match reports confirmation and closes the
 * dialog. A mismatch reports cancellation and shows a toast, leaving the dialog open so the user
 * can retry. Toasts and the closing dismiss are posted through a Handler tied to the thread that
 * built the dialog, so they run there whatever thread checkExists answers on.
 */
package com.ralnozo.sdkdemo.customserver;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralnozo.sdk.utils.OtherUtil;
import com.ralnozo.sdkdemo.R;

public class ConfirmPasswordDialog extends Dialog {


    private Context context;

    /**
     * A Handler built with no arguments binds to the Looper of the constructing thread, so this
     * dialog must be created on a thread that has one, normally the UI thread.
     */
    public Handler handler = new Handler();

    private EditText contentEdit;
    private ImageView clearButton;
    /**
     * This may be null; every use below checks it, so the dialog also works as a plain prompt.
     */
    private PasswordCallback callback;


    public ConfirmPasswordDialog(Context context, PasswordCallback callback) {
        super(context, R.style.LoginCompanyDialog);
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_message_confirm_password_dialog);

        // This handler reads contentEdit, which is assigned further down. That is fine because
        // clicks can only arrive after onCreate has returned.
        Button dialogLeftBtn = (Button) findViewById(R.id.dialog_left_btn);
        dialogLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String password = contentEdit.getText().toString();

                // An empty entry is rejected locally and never reaches checkExists, and neither
                // callback method fires for it.
                if (TextUtils.isEmpty(password)) {
                    showToast("密码不能为空");
                } else {
                    OtherUtil.getInstance(getContext()).checkExists(password, new OtherUtil.BooleanCallback() {

                        @Override
                        public void onResult(boolean result) {
                            // On true the caller hears onConfirmed before the dismiss is posted.
                            // On false, onCancelled fires and the dialog stays up, so onCancelled
                            // means a wrong password, not a closed dialog.
                            if (result) {
                                if (callback != null) {
                                    callback.onConfirmed();
                                }
                                dismissDelayed();
                            } else {
                                if (callback != null) {
                                    callback.onCancelled();
                                }
                                showToast("密码错误");
                            }
                        }
                    });

                }
            }
        });

        Button dialogRightBtn = (Button) findViewById(R.id.dialog_right_btn);
        dialogRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right button closes the dialog without calling either callback method.
                ConfirmPasswordDialog.this.dismiss();
            }
        });

        contentEdit = (EditText) findViewById(R.id.dialog_content);
        clearButton = (ImageView) findViewById(R.id.dialog_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    contentEdit.setText("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The dismiss is queued on the handler rather than run inline, so it happens after the current
     * message on that Looper, with no time delay.
     */
    private void dismissDelayed() {
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toast.makeText needs a Looper thread, which posting through the handler provides even when
     * checkExists calls back from elsewhere.
     */
    private void showToast(final String message) {
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface PasswordCallback {
        void onConfirmed();

        void onCancelled();
    }

}
