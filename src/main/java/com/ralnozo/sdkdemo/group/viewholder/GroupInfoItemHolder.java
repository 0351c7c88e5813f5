/*
 * Binds one cell of a group information grid: either a member's nickname and avatar, or, when no
 * user is given, an add or delete button icon with empty text. A stored headImagePath is drawn
 * through the adapter's ImageLoader. Otherwise the default avatar shows while ImageUtil.loadImage
 * fetches headImg and reports back through imageCallback.show. bitmapCallback draws a loaded
 * bitmap only while the view's tag still names the same path.
 */
package com.ralnozo.sdkdemo.group.viewholder;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdk.utils.MediaListener;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.group.adapter.FriendListAdapter;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.ImageLoader;
import com.ralnozo.sdkjar.im.ImageLoader.ImageCallback;

public class GroupInfoItemHolder {
	private Context context;
	private TextView textView;
	private ImageView headPhotoView;
	private ImageLoader imageLoader;
	/**
	 * User of the latest bind, null for button cells; imageCallback.show reads it after a download
	 * and stores the found path in it.
	 */
	private UserInfo item;
	public GroupInfoItemHolder(Context context,View convertView,FriendListAdapter adapter){
		this.context = context;
		this.imageLoader = adapter.imageLoader;
		bindViews(convertView);
	}
	public void bind(final UserInfo user, boolean isdelete, boolean isadd){
		try{
			// the tag names the photo this cell shows, none until one is loaded
			headPhotoView.setTag(null);
			// without a user the item is the add or delete button
			if(user == null){
				item = null;
				// Only both flags true give the delete icon; any other pair, e.g. isdelete true
				// with isadd false, gives the add icon.
				if(isdelete && isadd){
					textView.setText("");
					headPhotoView.setImageResource(R.drawable.group_delete_friend);
				}else{
					textView.setText("");
					headPhotoView.setImageResource(R.drawable.group_add_friend);
				}
			}else{
				item = user;
				textView.setText(user.getNickname());
				// Any non-empty headImagePath is taken as the local photo path here, with no isLocalCopy
				// check against headImg.
				if(!TextUtils.isEmpty(user.getHeadImagePath())){
					headPhotoView.setTag(user.getHeadImagePath());
					imageLoader.displayWithFallback(headPhotoView, "", user.getHeadImagePath(), bitmapCallback);
				}else{
					// The default avatar stays unless a download for headImg passes the isCached
					// check in show.
					headPhotoView.setImageResource(R.drawable.touxiang);
					if(!TextUtils.isEmpty(user.getHeadImg())){
						ImageUtil.loadImage(headPhotoView, user.getHeadImg(), imageCallback);
					}
					
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void bindViews(View convertView){
		headPhotoView = (ImageView) convertView.findViewById(R.id.group_information_item_image);
		textView = (TextView) convertView.findViewById(R.id.group_information_item_text);
	}
	public MediaListener imageCallback = new MediaListener() {

		@Override
		public void downloadHeadPhotoFinished(ImageView imageView,String url) {

		}

		@Override
		public void show(ImageView imageView,String url) {
			try{
				// item is null while the cell is the add or delete button.
				if(item != null && ImageUtil.isCached(item.getHeadImg(),url)){
					item.setHeadImagePath(url);
					imageView.setTag(url);
					imageLoader.displayWithFallback(imageView, "", url, bitmapCallback);
				}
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
