/*
 * Shows a profile for the user handed over in the static currentFriend field: head photo,
 * nickname, login name and signature, with buttons that depend on whether that user is already a
 * friend. The caller must set currentFriend before starting the activity; onCreate finishes at
 * once if it is null, and onDestroy clears it. For a friend, the main button opens a one-to-one
 * chat and a delete button removes the friend. For anyone else, the main button sends a request
 * through FriendUtil.handleRequest, and for the signed-in user both buttons are hidden. The head
 * photo comes from the local path when one is known; otherwise ImageUtil downloads it, and its
 * callback records the path on currentFriend and on the stored user so the photo can later be
 * opened in GalleryActivity.
 */
package com.ralnozo.sdkdemo.friend;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.cache.ChatHelper;
import com.ralnozo.sdk.utils.FriendUtil;
import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdk.utils.MediaListener;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.chatutil.AppUtil;
import com.ralnozo.sdkdemo.customserver.CustomServiceListDetail;
import com.ralnozo.sdkdemo.customserver.photo.GalleryActivity;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.im.ImageLoader;

public class FriendPersinalInformation extends BaseActivity {
    private ImageView backButton;
    private ImageView headPhotoView;
    private TextView nicknameView;
    private TextView loginNameView;
    private TextView addButton;
    private TextView deleteButton;
    /**
     * Set once in onCreate from ChatHelper.isFriend. It decides the main button's label, whether
     * the delete button shows and which branch addClickListener takes.
     */
    private boolean isFriend = false;
    private RecordDao configStore;
    private LinearLayout detailLayout;
    /**
     * True only when the caller passed isFromListDetail; only then does a successful delete report
     * result code 5.
     */
    private boolean fromListDetail;
    private ImageLoader imageLoader;

    /**
     * Static hand-off between screens, written by callers such as FriendAddSearch before they
     * start this activity and cleared in onDestroy. A caller must set it again before each start.
     */
    public static UserInfo currentFriend;
    private TextView departmentView;
    private TextView companyView;
    private TextView postView;
    private TextView signatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_personal_information);

        // Returning straight after finish() keeps the rest of onCreate from reading the null user.
        if (currentFriend == null) {
            finish();
            return;
        }

        fromListDetail = getIntent().getBooleanExtra("isFromListDetail", false);

        configStore = new RecordDao(this);
        imageLoader = new ImageLoader(this);
        initViews();

        isFriend = ChatHelper.isFriend(currentFriend.getUserId());
        // For the signed-in user's own profile both buttons are hidden; addClickListener also
        // checks this case and shows a toast.
        if (TextUtils.equals(currentFriend.getUserId(), AccountManager.getInstance().getUserId())) {
            deleteButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
        } else {
            if (isFriend) {
                addButton.setText("发消息");
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                addButton.setText("添加同事");
                deleteButton.setVisibility(View.GONE);
            }
        }

        detailLayout.setVisibility(View.GONE);
        if (TextUtils.isEmpty(currentFriend.getSignature())) {
            signatureView.setVisibility(View.GONE);
        } else {
            signatureView.setVisibility(View.VISIBLE);
            signatureView.setText(currentFriend.getSignature());
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the static reference on destroy stops it from holding this user after the
        // screen closes.
        currentFriend = null;
        super.onDestroy();
    }

    /**
     * Runs after the null check in onCreate, so currentFriend is non-null for every read here.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.left_bnt);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FriendPersinalInformation.this.finish();
            }
        });

        headPhotoView = (ImageView) findViewById(R.id.friend_info_headphoto);
        headPhotoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // headImagePath holds the local path of the downloaded head image, set in
                    // mediaCallback. So the gallery opens only once the image exists locally.
                    if (!TextUtils.isEmpty(currentFriend.getHeadImagePath())) {
                        MessageInfo info = new MessageInfo();
                        // Builds a one-image message for GalleryActivity: content holds the local
                        // file path, imageUrl holds the remote head image address and the position
                        // extra is the string "1".
                        info.setType(2);
                        info.setImageUrl(currentFriend.getHeadImg());
                        info.setContent(currentFriend.getHeadImagePath());
                        GalleryActivity.currentMessage = info;
                        Intent intent = new Intent(FriendPersinalInformation.this, GalleryActivity.class);
                        intent.putExtra("position", "1");
                        startActivity(intent);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        nicknameView = (TextView) findViewById(R.id.friend_info_nickname);
        nicknameView.setText(currentFriend.getNickname());

        loginNameView = (TextView) findViewById(R.id.friend_info_loginname);
        loginNameView.setText("工作号:" + currentFriend.getLoginName());

        addButton = (TextView) findViewById(R.id.friend_info_add_textview);
        addButton.setOnClickListener(addClickListener);

        deleteButton = (TextView) findViewById(R.id.friend_info_delete_textview);
        deleteButton.setOnClickListener(deleteClickListener);

        detailLayout = (LinearLayout) findViewById(R.id.friend_info_LinearLayout);
        departmentView = (TextView) findViewById(R.id.friend_info_department);
        companyView = (TextView) findViewById(R.id.friend_info_company);
        postView = (TextView) findViewById(R.id.friend_info_post);

        signatureView = (TextView) findViewById(R.id.tv_friend_info_signature);
        if (TextUtils.isEmpty(currentFriend.getSignature())) {
            signatureView.setVisibility(View.GONE);
        } else {
            signatureView.setVisibility(View.VISIBLE);
            signatureView.setText(currentFriend.getSignature());
        }

        findViewById(R.id.ll_friend_info_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user whose id is "1" gets no detail screen; any other user opens
                // AppUtil.showUserDetail with its login name.
                if (!TextUtils.equals(currentFriend.getUserId(), "1")) {
                    AppUtil.showUserDetail(FriendPersinalInformation.this, currentFriend.getLoginName());
                }
            }
        });
    }

    private View.OnClickListener addClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                if (currentFriend.getUserId().equals(AccountManager.getInstance().getUserId())) {
                    showToast("不能添加自己为同事");
                } else {
                    if (isFriend) {
                        Intent intent = new Intent(FriendPersinalInformation.this, CustomServiceListDetail.class);
                        // Integer.valueOf parses the id string. A non-numeric id throws
                        // NumberFormatException, which the catch below prints, and no chat opens.
                        intent.putExtra("userid", Integer.valueOf(currentFriend.getUserId()));
                        intent.putExtra("toNickName", currentFriend.getNickname());
                        intent.putExtra("isGroupChat", false);
                        startActivity(intent);
                        // The profile closes after the chat starts, so going back from the chat
                        // does not return here.
                        finish();
                    } else {
                        // For a non-friend, the request is sent and the profile closes on either
                        // outcome, after switching to the UI thread.
                        FriendUtil.getInstance(getBaseContext()).handleRequest(currentFriend.getUserId(), new FriendUtil.ResultCallback() {
                            @Override
                            public void onSuccess() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                            }

                            @Override
                            public void onFailure() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On failure, a copy of currentFriend is still added
                                        // through ChatHelper.addFriend before the screen closes.
                                        ChatHelper.addFriend(currentFriend.copy());
                                        finish();
                                    }
                                });
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only success closes the screen; on failure nothing happens and the profile stays
            // open.
            FriendUtil.getInstance(getApplicationContext()).deleteFriend(currentFriend.getUserId(), new FriendUtil.ResultCallback() {
                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fromListDetail) {
                                // Result code 5 is set before finish(), so the caller receives it
                                // only when the screen was opened with isFromListDetail.
                                setResult(5);
                            }
                            FriendPersinalInformation.this.finish();
                        }
                    });
                }

                @Override
                public void onFailure() {
                }
            });
        }
    };

    @Override
    protected void onResume() {
        try {
            // When a local path is known, ImageLoader shows that file directly. The view is tagged
            // with the same path so that imageLoadCallback accepts the bitmap.
            if (!TextUtils.isEmpty(currentFriend.getHeadImagePath())) {
                headPhotoView.setTag(currentFriend.getHeadImagePath());
                imageLoader.displayWithFallback(headPhotoView, "", currentFriend.getHeadImagePath(), imageLoadCallback);
            } else {
                // With no local copy yet, the default avatar is shown first and ImageUtil is asked
                // to fetch headImg; mediaCallback.show receives the path it produces.
                headPhotoView.setImageResource(R.drawable.touxiang);
                ImageUtil.loadImage(headPhotoView, currentFriend.getHeadImg(), mediaCallback);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onResume();
    }

    private MediaListener mediaCallback = new MediaListener() {

        @Override
        public void show(ImageView view, String path) {
            try {
                // Acts only when ImageUtil reports the remote head image as cached at path;
                // otherwise the default avatar stays.
                if (ImageUtil.isCached(currentFriend.getHeadImg(), path)) {
                    // Keeps the path as headImagePath so later resumes load the local file and the
                    // photo can be opened.
                    currentFriend.setHeadImagePath(path);
                    view.setTag(path);
                    imageLoader.displayWithFallback(view, "", path, imageLoadCallback);

                    // Copies the path and URL onto the user record kept by ChatHelper, if one
                    // exists, so that record carries the same photo data as currentFriend.
                    UserInfo info = ChatHelper.findUser(currentFriend.getUserId());
                    if (info != null) {
                        info.setHeadImagePath(currentFriend.getHeadImagePath());
                        info.setHeadImg(currentFriend.getHeadImg());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // This screen reacts only to show; the remaining MediaListener callbacks do nothing.
        @Override
        public void play(String path) {
        }

        @Override
        public void downloadFileFinished(String path) {
        }

        @Override
        public void downloadHeadPhotoFinished(ImageView imageView, String path) {
        }

        @Override
        public void downloadVideoFinished(String path, ImageView imageView) {
        }
    };

    private ImageLoader.ImageCallback imageLoadCallback = new ImageLoader.ImageCallback() {

        @Override
        public void onLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
            // With no view or no bitmap there is nothing to show, so the callback returns early.
            if (imageView == null || bitmap == null)
                return;

            // The first extra param is read as the image path and compared with the tag set before
            // loading. A bitmap whose path no longer matches the view's tag is dropped and does
            // not replace the current photo.
            String url = (String) params[0];
            if (url != null && url.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        }
    };
}
