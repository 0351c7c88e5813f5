/*
 * Binds one row of a contact picker: nickname, an alphabet header shown only where the letter
 * changes, avatar, and a check box whose every change calls the activity's toggleContact for that
 * user. A stored headImagePath is used only if ImageUtil.isCached accepts it for the user's
 * headImg. Otherwise the default avatar shows and ImageUtil.loadImage fetches headImg, reporting
 * back through imageCallback.show. The view tag holds the shown path, or null, and lets
 * bitmapCallback skip bitmaps meant for an earlier user of the recycled row.
 */
package com.ralnozo.sdkdemo.group.viewholder;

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
import com.ralnozo.sdkdemo.group.GroupSelectListActivity;
import com.ralnozo.sdkdemo.group.adapter.GroupSelectItemBinder;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.ImageLoader;
import com.ralnozo.sdkjar.im.ImageLoader.ImageCallback;

public class GroupSelectItemHolder {
	private Context context;
	private GroupSelectItemBinder binder;
	private GroupSelectListActivity activity;
	private TextView alphaView;
	private TextView nameView;
	private ImageView headPhotoView;
	private CheckBox selectBox;
	/**
	 * Latest user passed to bind; imageCallback.show stores the downloaded path into it.
	 */
	private UserInfo item;
	private ImageLoader imageLoader;
	public GroupSelectItemHolder(Context context,View convertView,GroupSelectItemBinder binder){
		this.binder = binder;
		this.context = context;
		this.imageLoader = binder.imageLoader;
		this.activity = binder.activity;
		bindViews(convertView);
	}
	public void bind(final UserInfo user,String alpha,String lastAlpha){
		try{
			item = user;
			// 设置名字、title字母
			nameView.setText(user.getNickname());
			// Example: alpha "C" after lastAlpha "B" shows header "C"; "C" after "C" hides it.
			if (!alpha.equals(lastAlpha)) {
				alphaView.setVisibility(View.VISIBLE);
				alphaView.setText(alpha);
			} else {
				alphaView.setVisibility(View.GONE);
			}
			// The cached headImagePath counts only if isLocalCopy ties it to the current headImg;
			// otherwise the default avatar shows and a download starts.
			if(TextUtils.isEmpty(user.getHeadImagePath())||!ImageUtil.isCached(user.getHeadImg(),user.getHeadImagePath())){
				// Clearing the tag makes bitmapCallback discard any bitmap still arriving for the
				// row's previous path.
				headPhotoView.setTag(null);
				headPhotoView.setImageResource(R.drawable.touxiang);
				if(!TextUtils.isEmpty(user.getHeadImg())){
					ImageUtil.loadImage(headPhotoView, user.getHeadImg(), imageCallback);
				}
			}else{
				headPhotoView.setTag(user.getHeadImagePath());
				imageLoader.displayWithFallback(headPhotoView, "", user.getHeadImagePath(), bitmapCallback);
			}
			// isVip picks only the box's background image; the checked state is not set here.
			if(user.isVip()){
				selectBox.setBackgroundResource(R.drawable.group_select);
			}else{
				selectBox.setBackgroundResource(R.drawable.group_unselect);
			}
			// Replaced on every bind so the callback names the current user; toggleContact runs on
			// each change, checking or unchecking alike.
			selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try{
						activity.toggleContact(user);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void bindViews(View convertView){
		alphaView = (TextView) convertView.findViewById(R.id.alpha);
		nameView = (TextView) convertView.findViewById(R.id.name);
		headPhotoView = (ImageView) convertView.findViewById(R.id.headphoto);
		selectBox = (CheckBox) convertView.findViewById(R.id.select);
	}
	public MediaListener imageCallback = new MediaListener() {

		@Override
		public void downloadHeadPhotoFinished(ImageView imageView,String url) {

		}

		// Runs after ImageUtil.loadImage; storing the path lets a later bind show the photo
		// without downloading again.
		@Override
		public void show(ImageView imageView,String url) {
			try{
				// Only a url that isLocalCopy matches to the latest bound user's headImg is cached
				// as headImagePath and shown.
				if(ImageUtil.isCached(item.getHeadImg(),url)){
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
