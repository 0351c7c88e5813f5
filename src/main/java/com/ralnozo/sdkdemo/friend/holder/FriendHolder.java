/*
 * Binds one row of the friend list: nickname, an optional section header and a head photo. bind
 * stores the user that the download callbacks read, so results that arrive later update that
 * user's cached headImagePath and the view. The current account's own entry is drawn with a fixed
 * label and icon and never downloads a photo.
 */
package com.ralnozo.sdkdemo.friend.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdk.utils.MediaListener;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.friend.adapter.FriendListAdapter;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.ImageLoader;

public class FriendHolder {

	private FriendListAdapter adapter;
	private TextView remarkView;
	private TextView nameView;
	private ImageView headPhotoView;
	private Context context;
	private UserInfo friend;
	private ImageLoader imageLoader;
	public MediaListener imageCallback = new MediaListener() {
		@Override
		public void downloadVideoFinished(String file, ImageView imageView) {
		}

		@Override
		public void downloadFileFinished(String file) {
		}

		@Override
		public void downloadHeadPhotoFinished(ImageView imageView, String file) {
			try {
				if (ImageUtil.isCached(friend.getHeadImg(), file)) {
					// Caches the local path in headImagePath, so the next bind can display it without
					// downloading again.
					friend.setHeadImagePath(file);
					imageView.setTag(file);
					imageLoader
							.displayWithFallback(imageView, "", file, bitmapCallback);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void play(String filePath) {

		}

		// Same check as downloadHeadPhotoFinished above: the file is kept and shown only if
		// ImageUtil.isCached accepts it for the bound friend's headImg.
		@Override
		public void show(ImageView imageView, String file) {
			try {
				if (ImageUtil.isCached(friend.getHeadImg(), file)) {
					friend.setHeadImagePath(file);
					imageView.setTag(file);
					imageLoader
							.displayWithFallback(imageView, "", file, bitmapCallback);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Draws a bitmap only if the first extra parameter still equals the view's tag, so a late load
	 * for a path the view no longer carries is ignored.
	 */
	ImageLoader.ImageCallback bitmapCallback = new ImageLoader.ImageCallback() {
		@Override
		public void onLoaded(ImageView mView, Bitmap mImage, Object... mParams) {
			if (mView == null || mImage == null) {
				return;
			}
			String mUrl = (String) mParams[0];
			if (mUrl != null && mUrl.equals(mView.getTag())) {
				mView.setImageBitmap(mImage);
			}
		}
	};

	public FriendHolder(Context context, View view, FriendListAdapter adapter) {
		this.adapter = adapter;
		this.context = context;
		// Shares the adapter's ImageLoader across all rows.
		this.imageLoader = adapter.imageLoader;
		findViews(view);
	}

	private void findViews(View view) {
		remarkView = (TextView) view.findViewById(R.id.alpha);
		nameView = (TextView) view.findViewById(R.id.name);
		headPhotoView = (ImageView) view.findViewById(R.id.headphoto);
	}

	public void bind(UserInfo friend, String currentStr, String previewStr) {
		try {
			this.friend = friend;
			nameView.setText(friend.getNickname());
			// The header appears only where the section string changes from the previous row's.
			// Example: previous "A" and current "B" shows header "B"; both "A" hides it.
			// currentStr must not be null, since equals is called on it.
			if (!currentStr.equals(previewStr)) {
				remarkView.setVisibility(View.VISIBLE);
				remarkView.setText(currentStr);
			} else {
				remarkView.setVisibility(View.GONE);
			}
			// When the row is the signed-in account, the nickname is replaced by a fixed label and
			// a bundled icon.
			if (TextUtils.equals(friend.getUserId(),
					AccountManager.getInstance().getUserId())) {
				nameView.setText("文件传输助手");
				headPhotoView
						.setImageResource(R.drawable.file_transfer_headphoto);
			} else {
				// The cached headImagePath is used only while it still matches headImg. Otherwise the
				// placeholder is shown and a download starts.
				if (!TextUtils.isEmpty(friend.getHeadImagePath())
						&& ImageUtil.isCached(friend.getHeadImg(),
						friend.getHeadImagePath())) {
					headPhotoView.setTag(friend.getHeadImagePath());
					imageLoader.displayWithFallback(headPhotoView,
							"", friend.getHeadImagePath(), bitmapCallback);
				} else {
					// The placeholder is set first so a reused view does not keep the previous
					// row's photo while the download runs.
					headPhotoView.setImageResource(R.drawable.touxiang);
					if (!TextUtils.isEmpty(friend.getHeadImg())) {
						ImageUtil.loadImage(headPhotoView,
								friend.getHeadImg(), imageCallback);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
