/*
 * Binds one group row, showing the group's name and its avatar. A non-empty headImagePath is drawn
 * directly through the binder's ImageLoader with no further check. Otherwise the tag is cleared,
 * the default avatar shows, and ImageUtil.loadImage fetches headImg when there is one, reporting
 * back through imageCallback.show. bitmapCallback draws a loaded bitmap only while the view's tag
 * still names the same path, so a recycled row skips bitmaps meant for its earlier group.
 */
package com.ralnozo.sdkdemo.group.viewholder;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.sdk.model.GroupInfo;
import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdk.utils.MediaListener;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.group.adapter.UserItemBinder;
import com.ralnozo.sdkjar.im.ImageLoader;
import com.ralnozo.sdkjar.im.ImageLoader.ImageCallback;

public class UserItemHolder {
	private Context context;
	private UserItemBinder binder;
	private TextView nameView;
	private ImageView headPhotoView;
	/**
	 * Group of the latest bind; show reads its headImg and stores the downloaded path into it.
	 */
	private GroupInfo user;
	private ImageLoader imageLoader;
	public UserItemHolder(Context context,View convertView,UserItemBinder binder){
		this.binder = binder;
		this.context = context;
		this.imageLoader = binder.imageLoader;
		bindViews(convertView);
	}
	public void bind(final GroupInfo user){
		try{
			this.user = user;
			nameView.setText(user.getName());
			// Example: a group with headImagePath set shows that file at once; one with only
			// headImg shows the default avatar until the download's show call.
			if(!TextUtils.isEmpty(user.getHeadImagePath())){
				headPhotoView.setTag(user.getHeadImagePath());
				imageLoader.displayWithFallback(headPhotoView, "", user.getHeadImagePath(), bitmapCallback);
			}else{
				headPhotoView.setTag(null);
				headPhotoView.setImageResource(R.drawable.touxiang);
				if(!TextUtils.isEmpty(user.getHeadImg())){
					ImageUtil.loadImage(headPhotoView, user.getHeadImg(), imageCallback);
				}
		}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void bindViews(View convertView){
		nameView = (TextView) convertView.findViewById(R.id.name);
		headPhotoView = (ImageView) convertView.findViewById(R.id.headphoto);
	}
	public MediaListener imageCallback = new MediaListener() {

		@Override
		public void downloadHeadPhotoFinished(ImageView imageView,String url) {

		}

		@Override
		public void show(ImageView imageView,String url) {
			try{
				// The reported url is stored as headImgPath of the bound group when it is that
				// group's photo, so later binds load it directly.
				if(!ImageUtil.isCached(user.getHeadImg(),url)){
					// A url that ImageUtil.isCached rejects for this group's headImg leaves the
					// default avatar in place.
					return;
				}
				user.setHeadImagePath(url);
				imageView.setTag(url);
				imageLoader.displayWithFallback(imageView, "", url, bitmapCallback);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public void downloadFileFinished(String path) {

		}

		@Override
		public void play(String sp) {

		}

		@Override
		public void downloadVideoFinished(String path, ImageView imageView) {

		}
	};
	ImageCallback bitmapCallback = new ImageCallback() {
		@Override
		public void onLoaded(ImageView imageView, Bitmap bitmap, Object... objs) {
			if (imageView == null || bitmap == null) {
				return;
			}
			String tag = (String) objs[0];
			if (tag == null || !tag.equals(imageView.getTag())) {
				return;
			}
			imageView.setImageBitmap(bitmap);
		}
	};
}
