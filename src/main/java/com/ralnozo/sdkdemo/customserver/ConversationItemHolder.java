/*
 * Fills one conversation-list row from a Conversation: unread badge, title, avatar, summary of the
 * last message, draft text and pinned background. Each row view keeps one holder and re-binds it
 * when the list recycles the row. The ImageLoader and PrefsStore are shared across rows by the
 * adapter. The avatar ImageView's tag holds the path the row currently expects. Both asynchronous
 * routes, the imageCallback for cached paths and headPhotoCallback for downloads, check that tag
 * or the holder's current conversation, so a late image cannot land on a row that now shows
 * another conversation.
 */
package com.ralnozo.sdkdemo.customserver;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdk.utils.MediaListener;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.chatutil.DateFormatUtil;
import com.ralnozo.sdkdemo.customserver.draft.DraftStore;
import com.ralnozo.sdkjar.data.Conversation;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.im.ImageLoader;
import com.ralnozo.sdkjar.im.PrefsStore;

import java.util.List;

public class ConversationItemHolder {

    private View itemView;

    private Conversation conversation;

    private TextView hintView, nameView, timeView, contentView,
            contentAtView;

    private ImageView headPhoto;

    private Context context;

    /**
     * This reader is consulted only when the conversation's own unread count is 20 or more.
     */
    private RecordDao unreadCounter;

    /**
     * A bitmap is applied only when its path, passed as params[0], still equals the view's tag.
     * For example, a row rebound from path A to path B, or to a fixed drawable with a null tag,
     * ignores A's late result.
     */
    ImageLoader.ImageCallback imageCallback = new ImageLoader.ImageCallback() {

        @Override
        public void onLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
            if (imageView != null && bitmap != null) {
                String url = (String) params[0];
                if (url != null && url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    };

    private ImageLoader imageLoader;

    private PrefsStore prefs;

    public ConversationItemHolder(Context c, View view, ImageLoader imageLoader, PrefsStore prefs) {

        context = c;
        itemView = view;
        bindViews(view);

        this.imageLoader = imageLoader;

        this.unreadCounter = new RecordDao(this.context);
        this.prefs = prefs;
    }

    private void bindViews(View view) {

        hintView = (TextView) view.findViewById(R.id.custom_service_item_hint);

        nameView = (TextView) view.findViewById(R.id.custom_service_item_name);

        timeView = (TextView) view.findViewById(R.id.custom_service_item_time);

        contentView = (TextView) view.findViewById(R.id.custom_service_item_content);

        contentAtView = (TextView) view.findViewById(R.id.custom_service_item_content_at);

        headPhoto = (ImageView) view.findViewById(R.id.custom_service_item_headphoto);
    }

    /**
     * A null conversation leaves the row exactly as its previous bind left it.
     */
    public void bind(Conversation conv) {

        if (conv != null) {
            this.conversation = conv;

            int unread = conv.getUnreadCount();

            // At 20 or more the count is re-read from RecordDao by target id and group flag. For
            // example, a stored 25 may become 130 from the database, which then displays as 99+.
            if (unread >= 20) {
                unread = unreadCounter.countWhere("" + conversation.getTargetId(),
                        conversation.isGroup());
            }
            // The badge is hidden for 0 or below, shows the number from 1 to 99, and shows 99+
            // above 99.
            if (unread > 99) {
                hintView.setVisibility(View.VISIBLE);
                hintView.setText("99+");
            } else if (unread > 0) {
                hintView.setVisibility(View.VISIBLE);
                hintView.setText("" + unread);
            } else {
                hintView.setVisibility(View.GONE);
            }


            nameView.setText(conversation.getTitle());

            // the tag names the picture this row waits for, none while it shows a fixed one
            headPhoto.setTag(null);
            // A one-to-one conversation whose target is the signed-in user gets the fixed notepad
            // avatar and the file-transfer title, which replaces the title set just above. The tag
            // stays null, so no image result is accepted.
            if (AccountManager.getInstance().getUserId().equals("" + conversation.getTargetId()) &&
                    !conversation.isGroup()) {
                headPhoto.setImageResource(R.drawable.notepad_headimage);
                nameView.setText(context.getResources().getString(R.string.file_transfer));
                contentAtView.setVisibility(View.GONE);
            } else {
                // Type 2 uses a fixed avatar with a null tag. A path that ImageUtil reports as
                // cached is tagged before display so imageCallback accepts it. Otherwise a
                // placeholder is shown and the download result arrives in headPhotoCallback.
                if (conversation.getType() == 2)
                    headPhoto.setImageResource(R.drawable.group_assistant_headimage);
                else if (!TextUtils.isEmpty(conversation.getHeadImagePath()) &&
                        ImageUtil.isCached(conversation.getHeadImg(), conversation.getHeadImagePath())) {
                    headPhoto.setTag(conversation.getHeadImagePath());
                    imageLoader.displayWithFallback(headPhoto, "", conversation.getHeadImagePath(), imageCallback);
                } else {
                    headPhoto.setImageResource(R.drawable.touxiang);
                    ImageUtil.loadImage(headPhoto, conversation.getHeadImg(), headPhotoCallback);
                }

            }


            List<MessageInfo> messages = conv.getMessages();
            if (messages != null && messages.size() > 0) {
                // The last element of the list is taken as the newest message; its type picks the
                // summary and its date sets the time.
                MessageInfo latest = messages.get(messages.size() - 1);
                switch (latest.getType()) {
                    case 1:
                    case 12:
                    case 100:
                    case 101:
                    case 102:
                    case 103:
                        // A selected message in a group stores a per-target flag. Visibility of
                        // the marker is then decided by that stored flag alone, so once set the
                        // marker shows on every later bind; this holder never clears the key.
                        if (latest.isSelected() && conversation.isGroup()) {
                            prefs.putBoolean("" + conversation.getTargetId(), true);
                            contentAtView.setVisibility(View.VISIBLE);
                        } else {
                            contentAtView.setVisibility(View.GONE);
                        }

                        if (prefs.getBoolean("" + conversation.getTargetId())) {
                            contentAtView.setVisibility(View.VISIBLE);
                        } else {
                            contentAtView.setVisibility(View.GONE);
                        }
                        contentView.setText(latest.getSourceId());
                        break;
                    case 2:
                        contentView.setText("[图片]");
                        break;
                    case 3:
                    case 31:
                        contentView.setText("[语音]");
                        break;
                    case 4:
                        // File messages with an image extension in getOwner are summarised as
                        // pictures, matching the detail adapter, which converts them to type 2.
                        if (TextUtils.equals(latest.getOwner(), "jpg") || TextUtils.equals(latest.getOwner(), "png") ||
                                TextUtils.equals(latest.getOwner(), "jpeg") || TextUtils.equals(latest.getOwner(), "gif"))
                            contentView.setText("[图片]");
                        else
                            contentView.setText("[文件]");
                        break;
                    case 5:
                        contentView.setText("[视频]");
                        break;
                    case 6:
                    case 9:
                    case 10:
                    case 11:
                        contentView.setText(latest.getSourceId());
                        break;
                    case 7:
                        contentView.setText("[位置]");
                        break;
                    case 8:
                        contentView.setText("[链接]");
                        break;
                    default:
                        break;
                }
                timeView.setText(DateFormatUtil.formatShortTime(latest.getDate()));
            } else {
                contentView.setText("");
                timeView.setText("");
            }

            // A non-empty draft replaces whatever summary the switch produced. The red span covers
            // characters 0 to 4, which is exactly the four-character prefix.
            String draftContent = DraftStore.getContent("" + conversation.getTargetId(),
                    conversation.isGroup());
            if (!TextUtils.isEmpty(draftContent)) {
                SpannableStringBuilder builder = new SpannableStringBuilder(
                        "[草稿]" + draftContent);
                builder.setSpan(
                        new ForegroundColorSpan(context.getResources().getColor(R.color.red)),
                        0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                contentView.setText(builder);
            }

            // isHasMore selects the gray background; ConversationLongClickDialog toggles the same
            // flag through its set-top item.
            if (conv.isHasMore()) {
                itemView.setBackgroundColor(context.getResources().getColor(R.color.top_gray));
            } else {
                itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        }

    }

    /**
     * Only downloadHeadPhotoFinished acts; the other callbacks are empty.
     */
    public MediaListener headPhotoCallback = new MediaListener() {
        @Override
        public void show(ImageView image, String uri) {

        }

        @Override
        public void play(String uri) {

        }

        @Override
        public void downloadFileFinished(String result) {

        }

        @Override
        public void downloadVideoFinished(String result, ImageView image) {

        }

        @Override
        public void downloadHeadPhotoFinished(ImageView image, String localImageUrl) {
            try {
                // The local path becomes the cursor, so the next bind passes it to
                // isHeadPhotoCached; a download for a conversation this holder no longer holds is
                // left alone.
                if (!TextUtils.equals(localImageUrl, ImageUtil.localPath(conversation.getHeadImg()))) {
                    return;
                }
                // Storing the local path on the conversation lets a later bind take the
                // cached-path branch instead of downloading again. Setting the tag before display
                // lets imageCallback accept the bitmap.
                conversation.setHeadImagePath(localImageUrl);
                image.setTag(localImageUrl);
                imageLoader.displayWithFallback(image, "", localImageUrl, imageCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

}
