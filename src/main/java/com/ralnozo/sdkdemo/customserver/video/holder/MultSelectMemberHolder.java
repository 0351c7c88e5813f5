/*
 * Fills one row of the multi-select list: the name, a letter header when the sort key changes, the
 * avatar, and a selection box drawn from the member's vip flag. Avatars come from a stored
 * headImagePath, or else from ImageUtil.loadImage. That fetch reports back through
 * headPhotoCallback, which stores the path on the member and draws it through imageCallback.
 * Toggling the box calls the activity's toggleMember for the bound member. Since rows are
 * recycled, bind runs again for each new member and replaces the stored member and the listener.
 */
package com.ralnozo.sdkdemo.customserver.video.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdk.utils.MediaListener;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.customserver.video.MultSelectMemberActivity;
import com.ralnozo.sdkdemo.customserver.video.adapter.MultSelectMemberAdapter;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.ImageLoader;

/**
 * 选择联系人列表ViewHolder
 */
public class MultSelectMemberHolder {
	
	private MultSelectMemberActivity activity;

	private TextView alphaText;
	private TextView nameText;
	private ImageView headPhoto;
	private CheckBox selectBox;

	private MultSelectMemberAdapter adapter;
	private UserInfo member;
	private Context context;
    private ImageLoader imageLoader;

	public MultSelectMemberHolder(Context context, View convertView, MultSelectMemberAdapter adapter) {
		this.adapter = adapter;
		this.context = context;
        // Loader and activity are taken from the adapter, so every holder of one adapter shares
        // them.
        this.imageLoader = adapter.imageLoader;
        this.activity = adapter.activity;

		bindViews(convertView);
	}

	private void bindViews(View holderView) {
		alphaText = (TextView) holderView.findViewById(R.id.alpha);
		nameText = (TextView) holderView.findViewById(R.id.name);
		headPhoto = (ImageView) holderView.findViewById(R.id.headphoto);
		selectBox = (CheckBox) holderView.findViewById(R.id.select);
	}

	public void bind(final UserInfo member, String key, String lastKey) {
		try {
			this.member = member;

			nameText.setText(member.getNickname());

			// The header shows only at the first row of each key group.
			if (!key.equals(lastKey)) {
				alphaText.setVisibility(View.VISIBLE);
				alphaText.setText(key);
			} else {
				alphaText.setVisibility(View.GONE);
			}

			// A non-empty headImagePath is a path stored earlier by headPhotoCallback. If needUpdate
			// accepts it against headImg, it is loaded directly. Otherwise the default avatar
			// shows while headImg is fetched.
			if (!TextUtils.isEmpty(member.getHeadImagePath()) && ImageUtil.isCached(member.getHeadImg(), member.getHeadImagePath())) {
				// The tag marks which path this view expects, and imageCallback draws only a
				// result matching it.
				headPhoto.setTag(member.getHeadImagePath());
                imageLoader.displayWithFallback(headPhoto, "", member.getHeadImagePath(), imageCallback);
			} else {
				// The default avatar replaces whatever the recycled view last showed while the
				// fetch runs.
				headPhoto.setImageResource(R.drawable.touxiang);

				if (!TextUtils.isEmpty(member.getHeadImg())) {
					ImageUtil.loadImage(headPhoto, member.getHeadImg(), headPhotoCallback);
				}
			}

			// The box's look follows vip, not the CheckBox's own checked state.
			if (member.isVip()) {
				selectBox.setBackgroundResource(R.drawable.group_select);
			} else {
				selectBox.setBackgroundResource(R.drawable.group_unselect);
			}

			// Set on every bind so the listener refers to the member now shown, which is the final
			// parameter the anonymous class captures.
			selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try
                    {
                        activity.toggleMember(member);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public MediaListener headPhotoCallback = new MediaListener() {
		@Override
		public void show(ImageView imageView, String path) {
			try {
				// Uses the member field, so a result arriving after the row was rebound is checked
				// against the newer member's headImg.
				if (ImageUtil.isCached(member.getHeadImg(), path)) {
					member.setHeadImagePath(path);
					imageView.setTag(path);
                    imageLoader.displayWithFallback(imageView, "", path, imageCallback);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void downloadVideoFinished(String videoPath, ImageView contentImageView) {
		}

		@Override
		public void downloadHeadPhotoFinished(ImageView headPhotoImageView, String headImg) {
		}

		@Override
		public void downloadFileFinished(String filePath) {
		}

		@Override
		public void play(String uri) {
		}
	};

    ImageLoader.ImageCallback imageCallback = new ImageLoader.ImageCallback() {
        @Override
        public void onLoaded(ImageView imageView, Bitmap bitmap, Object... objects) {
            if (imageView != null && bitmap != null) {
                // A result is drawn only if its first extra value still equals the view's tag.
                String msgId = (String) objects[0];
                if (msgId != null && msgId.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    };
}
