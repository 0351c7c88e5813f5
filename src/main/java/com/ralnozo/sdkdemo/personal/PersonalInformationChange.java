/*
 * Builds a one-field editing page in code. The title and starting text come from the launching
 * intent, and Save returns the trimmed text with RESULT_OK and closes. Leaving by Back returns no
 * result, so the caller gets the default RESULT_CANCELED.
 */
package com.ralnozo.sdkdemo.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnozo.sdkdemo.bll.BaseActivity;

/**
 * Edits one text field: the extra "title" names it, "content" is its value, and the edited value
 * comes back as "result".
 */
public class PersonalInformationChange extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(32, 32, 32, 32);
        TextView title = new TextView(this);
        // A missing extra gives null, which TextView shows as empty text.
        title.setText(getIntent().getStringExtra("title"));
        title.setTextSize(18);
        final EditText edit = new EditText(this);
        edit.setText(getIntent().getStringExtra("content"));
        Button save = new Button(this);
        save.setText("保存");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means an input of only spaces comes back as an empty string.
                setResult(RESULT_OK, new Intent().putExtra("result", edit.getText().toString().trim()));
                finish();
            }
        });
        page.addView(title);
        page.addView(edit);
        page.addView(save);
        setContentView(page);
    }
}
