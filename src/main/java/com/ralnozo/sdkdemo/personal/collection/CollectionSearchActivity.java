/*
 * Searches the favourites in the static collectionList, which this screen only reads, so the
 * caller fills it first. Each edit of the keyword clears the results and refills them with the
 * items whose containsKeyword matches the whole text. It then refreshes the CollectionAdapter that
 * shows them.
 */
package com.ralnozo.sdkdemo.personal.collection;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkjar.data.MessageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds favourites of collectionList by a keyword.
 */
public class CollectionSearchActivity extends BaseActivity {
    /**
     * Shared and static, so it holds whatever was last put there.
     */
    public static List<MessageInfo> collectionList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<MessageInfo> found = new ArrayList<>();
        // The adapter keeps found itself, so clearing and refilling that list in place is what it
        // shows after notifyDataSetChanged.
        final CollectionAdapter adapter = new CollectionAdapter(this, found, null);
        EditText keyword = new EditText(this);
        keyword.setHint("搜索");
        keyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                found.clear();
                for (MessageInfo item : collectionList) {
                    // An empty box matches nothing, so clearing the keyword empties the results
                    // instead of listing every item.
                    if (s.length() > 0 && item.containsKeyword(s.toString())) {
                        found.add(item);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(keyword);
        page.addView(list);
        setContentView(page);
    }
}
