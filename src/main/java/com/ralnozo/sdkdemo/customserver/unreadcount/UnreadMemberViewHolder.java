/*
 * Holds the name and head-photo views of one member row and fills them for whichever member bind
 * is given. A locally cached photo is shown at once. Otherwise a placeholder is shown and the
 * remote image is requested with headCallback, which records the downloaded path on the member and
 * then displays it. Every display goes through photoCallback, which sets the bitmap only if the
 * view's tag still matches, so a row reused for another member is not overwritten by a late image.
 */
package com.ralnozo.sdkdemo.customserver.unreadcount;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdk.utils.MediaListener;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.ImageLoader;

public class UnreadMemberViewHolder {

	private Context context;

	private TextView nameView;
	private ImageView headView;

	private ImageLoader imageLoader;

	/**
	 * The member last bound. The download callbacks store the file path on this object, whichever
	 * member it is when they run.
	 */
	private UserInfo member;

	public MediaListener headCallback = new MediaListener() {
		@Override
		public void show(ImageView igv, String fileName) {

			try
			{
				// The file is used only if ImageUtil reports it as the cached copy of the member's
				// remote image.
				if (ImageUtil.isCached(member.getHeadImg(), fileName)) {

					member.setHeadImagePath(fileName);

					igv.setTag(fileName);
					imageLoader.displayWithFallback(igv, "", fileName, photoCallback);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		@Override
		public void play(String filePath) {

		}

		@Override
		public void downloadFileFinished(String filePath) {

		}

		@Override
		public void downloadHeadPhotoFinished(ImageView igv, String filePath) {

			try
			{
				if (ImageUtil.isCached(member.getHeadImg(), filePath)) {

					member.setHeadImagePath(filePath);

					igv.setTag(filePath);
					imageLoader.displayWithFallback(igv, "", filePath, photoCallback);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		@Override
		public void downloadVideoFinished(String filePath, ImageView igv) {

		}
	};

	ImageLoader.ImageCallback photoCallback = new ImageLoader.ImageCallback() {
		@Override
		public void onLoaded(ImageView imageView, Bitmap bitmap, Object... objects) {
			if (imageView != null && bitmap != null) {
				// The first extra value is compared with the tag set before display. A recycled
				// row carries a newer tag or null, so a stale bitmap is dropped.
				String firstPhotoUrl = (String) objects[0];

				if (firstPhotoUrl != null) {
					if (firstPhotoUrl.equals(imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}
	};


	public UnreadMemberViewHolder(Context context, View itemView,
	ImageLoader imageLoader) {
		this.context = context;
		this.imageLoader = imageLoader;

		bindViews(itemView);
	}

	private void bindViews(View rootView) {
		nameView = (TextView) rootView.findViewById(R.id.name);
		headView = (ImageView) rootView.findViewById(R.id.headphoto);
	}

	public void bind(UserInfo user) {
		try
		{
			this.member = user;

			nameView.setText(user.getNickname());

			// Both a non-empty stored path and a positive cache check are needed before the local
			// file is trusted for display.
			if(!TextUtils.isEmpty(user.getHeadImagePath()) &&
					ImageUtil.isCached(user.getHeadImg(), user.getHeadImagePath())) {
				headView.setTag(user.getHeadImagePath());
				imageLoader.displayWithFallback(headView, "", user.getHeadImagePath(), photoCallback);
			} else {
				// Clearing the tag makes any pending bitmap meant for the row's previous member
				// fail the check in photoCallback.
				headView.setTag(null);
				headView.setImageResource(R.drawable.touxiang);
				if (!TextUtils.isEmpty(user.getHeadImg())) {
					ImageUtil.loadImage(headView, user.getHeadImg(), headCallback);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
