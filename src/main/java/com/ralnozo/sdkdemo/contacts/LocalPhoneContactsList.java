/*
 * Shows the device's phone-number contacts in a searchable list with an alphabet index, and opens
 * the dialer when an entry is tapped. Once the permission callback runs, queryContacts starts an
 * asynchronous query. QueryHandler.onQueryComplete turns each row into a ContactRecord, skips
 * repeated numbers, sorts by first letter and passes the list to showContacts. Each edit of the
 * search box rebuilds filteredContacts from contacts. The click handler picks from the list that
 * matches the search box's state, so positions line up with the adapter being shown. showContacts
 * creates a new ContactAdapter on each call and wires the alphabet bar to the list again.
 */
package com.ralnozo.sdkdemo.contacts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.contacts.adapter.ContactAdapter;
import com.ralnozo.sdkdemo.contacts.model.ContactRecord;
import com.ralnozo.sdkdemo.friend.view.FriendQuickAlphabeticBar;
import com.ralnozo.sdkdemo.permission.PermissionUtil;
import com.ralnozo.sdkjar.im.SdkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalPhoneContactsList extends BaseActivity {

    /**
     * Keyed by phone number and used while loading to skip records whose number was already seen.
     */
    private Map<String, ContactRecord> contactMap = null;
    private FriendQuickAlphabeticBar alphabeticBar;
    private AsyncQueryHandler queryHandler; // 异步查询数据库类对象
    private ContactAdapter contactAdapter;
    /**
     * Full sorted list from the last query. It stays null until a query returns at least one row.
     */
    private List<ContactRecord> contacts;
    /**
     * Matches for the current non-empty search, rebuilt from contacts on each edit.
     */
    private List<ContactRecord> filteredContacts;
    private EditText searchInput;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_list_view);
        initViews();
        // The contacts query runs only from this permission callback.
        requestPermissions(new PermissionUtil.PermissionAction() {
            @Override
            public void onPermissions(List<String> permissions) {
                queryContacts();
            }
        }, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    private void initViews() {
        ((ImageView) findViewById(R.id.left_bnt)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        alphabeticBar = (FriendQuickAlphabeticBar) findViewById(R.id.fast_scroller);
        // Created before any query so that queryContacts can use it from the permission callback.
        queryHandler = new QueryHandler(getContentResolver());
        listView = (ListView) findViewById(R.id.contact_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactRecord user;
                try {
                    // Uses the same list the adapter shows (the full list when the search is
                    // blank, otherwise the filtered one), so the clicked position indexes the
                    // right record.
                    if (TextUtils.isEmpty(searchInput.getText().toString().trim())) {
                        user = contacts.get(position);
                    } else {
                        user = filteredContacts.get(position);
                    }
                    if (null != user) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + user.getNumber()));
                        // NEW_TASK starts the dialer in its own task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        searchInput = (EditText) findViewById(R.id.contact_list_search_content);
        searchInput.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                String key = null;
                try {
                    key = s.toString().trim();
                    // Clearing the search puts back the full list without querying again.
                    if (TextUtils.isEmpty(key)) {
                        showContacts(contacts);
                    } else {
                        filteredContacts = new ArrayList<ContactRecord>();
                        // A linear scan in the order of contacts, so the filtered list stays
                        // sorted by first letter.
                        for (int i = 0; i < contacts.size(); i++) {
                            if (contacts.get(i).matchesQuery(key)) {
                                filteredContacts.add(contacts.get(i));
                            }
                        }
                        showContacts(filteredContacts);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获得联系人
     *
     * @return void
     */
    private void queryContacts() {
        // Phone data holds one row per number, so a contact with several numbers gives several
        // rows.
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // Column order matters: onQueryComplete reads the name at index 1, the number at index 2
        // and the contact id at index 4.
        String[] projection =
                {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY, ContactsContract.CommonDataKinds.Phone.CONTACT_ID};
        // 查询的结果按SORT_KEY_PRIMARY排序
        queryHandler.startQuery(0, null, uri, projection, null, null, SORT_ORDER);
    }

    /**
     * Ascending by the provider's sort key with locale-aware collation.
     */
    private final String SORT_ORDER = "sort_key COLLATE LOCALIZED asc";

    @SuppressLint("HandlerLeak")
    private class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            //查询结果
            if (cursor != null && cursor.getCount() > 0) {
                // Both collections are replaced, not merged, on each query that returns rows.
                contactMap = new HashMap<String, ContactRecord>();
                contacts = new ArrayList<ContactRecord>();
                cursor.moveToFirst(); // 游标移动到第一项
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    String name = cursor.getString(1);
                    String number = cursor.getString(2);
                    int id = cursor.getInt(4);
                    // The first row with a given number wins: if two contacts share a number, only
                    // the earlier one in sort-key order is kept.
                    if (!contactMap.containsKey(number)) {
                        //不允许号码重复的联系人
                        ContactRecord user = new ContactRecord();
                        user.setName(name);
                        user.setNumber(number);
                        // The first letter drives sorting and the alphabet index, and the full
                        // pinyin form is stored as the search key.
                        user.setPinyin(SdkUtils.getFirstLetter(name));
                        user.setSearchKey(SdkUtils.toPinyin(name));
                        // The contact id from column 4 is stored as the record's type.
                        user.setType(id);
                        contacts.add(user);
                        contactMap.put(number, user);
                    }
                }
                if (contacts.size() > 0) {
                    // Sorts by first letter only. Collections.sort is stable, so within a letter
                    // the provider's sort-key order is kept.
                    Collections.sort(contacts, contactComparator);
                    showContacts(contacts);
                }
            }
            // The cursor is closed here after the rows are copied into records.
            super.onQueryComplete(token, cookie, cursor);
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs for the full list and for each search result. Every call builds a new adapter, which
     * also rebuilds the alphabet bar's letter index.
     */
    private void showContacts(List<ContactRecord> list) {
        contactAdapter = new ContactAdapter(LocalPhoneContactsList.this, list, alphabeticBar);
        listView.setAdapter(contactAdapter);
        alphabeticBar.setOverlay((TextView) findViewById(R.id.fast_position));
        alphabeticBar.setListView(listView);
        alphabeticBar.setHeight(alphabeticBar.getHeight());
        alphabeticBar.setVisibility(View.VISIBLE);
    }

    /**
     * 排序比较差器
     */
    private Comparator<ContactRecord> contactComparator = new Comparator<ContactRecord>() {
        // Compares only the first-letter strings, so records with the same letter count as equal.
        public int compare(final ContactRecord p1, final ContactRecord p2) {
            int ret = 0;
            try {
                ret = p1.getPinyin().compareTo(p2.getPinyin());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }
    };
}
