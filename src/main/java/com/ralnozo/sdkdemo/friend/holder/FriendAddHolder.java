/*
 * Binds one row of a new-friend list: a nickname, a head photo and an action button whose click
 * sends a request through FriendUtil for the bound user. The constructor looks up the row's views
 * once and borrows the adapter's ImageLoader. bind is then called for each item and stores the
 * user that the click handler and image callbacks read. Head photos come from a stored local path
 * when one is set, otherwise from a download whose show callback stores the path.
 */
package com.ralnozo.sdkdemo.friend.holder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.sdk.utils.FriendUtil;
import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdk.utils.MediaListener;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.friend.adapter.FriendNewListAdapter;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.ImageLoader;

public class FriendAddHolder {

	private FriendNewListAdapter adapter;
	private TextView addButton;
	private TextView nameView;
	private ImageView headPhotoView;
	private Context context;
	private UserInfo friend;
	private ImageLoader imageLoader;
	/**
	 * Receives download results from ImageUtil.loadImage; of these callbacks, only show does any
	 * work.
	 */
	public MediaListener imageCallback = new MediaListener() {
		@Override
		public void downloadVideoFinished(String file, ImageView imageView) {
		}

		@Override
		public void downloadFileFinished(String file) {
		}

		@Override
		public void downloadHeadPhotoFinished(ImageView imageView, String file) {
		}

		@Override
		public void play(String filePath) {

		}

		// Same rule as the friend list: only a file matching the bound friend's head image is
		// shown and cached in headImagePath.
		@Override
		public void show(ImageView imageView, String file) {
			try {
				if (ImageUtil.isCached(friend.getHeadImg(),
						file)) {
					friend.setHeadImagePath(file);
					imageView.setTag(file);
					imageLoader.displayWithFallback(imageView, "",
							file, bitmapCallback);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The first extra parameter is compared with the view's tag, which is set to the file path
	 * just before each display. A bitmap that arrives after the view has been given another path
	 * is therefore dropped rather than shown.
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

	public FriendAddHolder(Context context, View view,
						   FriendNewListAdapter adapter) {
		this.adapter = adapter;
		this.context = context;
		// Reuses the adapter's loader instead of creating one per row.
		this.imageLoader = adapter.imageLoader;
		findViews(view);
	}

	private void findViews(View view) {
		addButton = (TextView) view.findViewById(R.id.confirm_textview);
		// The click reads the friend field, so it relies on bind having run for this row.
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FriendUtil.getInstance(context).rejectRequest(
						friend.getUserId(),
						new FriendUtil.ResultCallback() {
							@Override
							public void onSuccess() {
								((Activity)context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											addButton.setText("已添加");
											addButton.setEnabled(false);
											addButton.setTextColor(context.getResources().getColor(R.color.detail_gray));
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}

							@Override
							public void onFailure() {

							}
						});
			}
		});
		nameView = (TextView) view.findViewById(R.id.name);
		headPhotoView = (ImageView) view.findViewById(R.id.headphoto);
	}

	public void bind(UserInfo friend) {
		try {
			this.friend = friend;
			nameView.setText(friend.getNickname());
			// Unlike the friend list, any non-empty headImagePath is displayed without checking it against
			// headImg.
			if (!TextUtils.isEmpty(friend.getHeadImagePath())) {
				headPhotoView.setTag(friend.getHeadImagePath());
				imageLoader.displayWithFallback(headPhotoView, "",
						friend.getHeadImagePath(), bitmapCallback);
			} else {
				headPhotoView.setImageResource(R.drawable.touxiang);
				if (!TextUtils.isEmpty(friend.getHeadImg())) {
					ImageUtil.loadImage(headPhotoView,
							friend.getHeadImg(), imageCallback);
				}
			}
			// A pinned friend gets a disabled button with gray text and any other friend an
			// enabled button with white text, so a reused row never keeps the previous item's
			// state.
			if (friend.isPinned()) {
				addButton.setText("已添加");
				addButton.setEnabled(false);
				addButton.setTextColor(context.getResources().getColor(
						R.color.detail_gray));
			} else {
				addButton.setText("添加");
				addButton.setEnabled(true);
				addButton.setTextColor(context.getResources().getColor(
						R.color.white));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
