/*
 * Binds one member row of a selectable list: it sets the nickname, shows an alphabet header only
 * where the letter changes, picks the avatar and sends every check box change to the activity's
 * toggleSelect. A stored headImagePath is drawn through the binder's ImageLoader only if
 * ImageUtil.isCached accepts it for the user's headImg. Otherwise the default avatar shows while
 * ImageUtil.loadImage fetches headImg and reports back through imageCallback.show. The view tag
 * holds the path being shown, or null, and bitmapCallback uses it to skip bitmaps meant for a user
 * the recycled row no longer shows.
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

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdk.utils.MediaListener;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.group.GroupDeleteListActivity;
import com.ralnozo.sdkdemo.group.adapter.GroupDeleteItemBinder;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.ImageLoader;
import com.ralnozo.sdkjar.im.ImageLoader.ImageCallback;

public class GroupDeleteItemHolder {
	private Context context;
	private GroupDeleteItemBinder binder;
	private GroupDeleteListActivity activity;
	private TextView alphaView;
	private TextView nameView;
	private ImageView headPhotoView;
	private CheckBox selectBox;
	/**
	 * Latest user passed to bind; imageCallback.show reads and updates it when a download ends, so
	 * it acts on whichever user the row holds at that moment.
	 */
	private UserInfo item;
	private ImageLoader imageLoader;
	/**
	 * Copies the binder's ImageLoader and activity and looks up the row's views once, so bind only
	 * fills them in.
	 */
	public GroupDeleteItemHolder(Context context,View convertView,GroupDeleteItemBinder binder){
		this.binder = binder;
		this.context = context;
		this.imageLoader = binder.imageLoader;
		this.activity = binder.activity;
		bindViews(convertView);
	}
	public void bind(final UserInfo user,String alpha,String lastAlpha){
		try{
			item = user;
			nameView.setText(user.getNickname());
			// The header appears only at the first row of a letter: alpha "B" after lastAlpha "A"
			// shows "B", while "B" after "B" hides it.
			if (!alpha.equals(lastAlpha)) {
				alphaView.setVisibility(View.VISIBLE);
				alphaView.setText(alpha);
			} else {
				alphaView.setVisibility(View.GONE);
			}
			// The headImagePath is used as the local photo path only when isLocalCopy accepts it for this
			// user's headImg; otherwise the default avatar stays until the download calls show.
			if(TextUtils.isEmpty(user.getHeadImagePath())||!ImageUtil.isCached(user.getHeadImg(),user.getHeadImagePath())){
				// A null tag makes bitmapCallback drop any bitmap still arriving for the row's
				// earlier path.
				headPhotoView.setTag(null);
				headPhotoView.setImageResource(R.drawable.touxiang);
				if(!TextUtils.isEmpty(user.getHeadImg())){
					ImageUtil.loadImage(headPhotoView, user.getHeadImg(), imageCallback);
				}
			}else{
				headPhotoView.setTag(user.getHeadImagePath());
				imageLoader.displayWithFallback(headPhotoView, "", user.getHeadImagePath(), bitmapCallback);
			}
			// isVip chooses only the box's background image; the checked state is not set here.
			if(user.isVip()){
				selectBox.setBackgroundResource(R.drawable.group_select);
			}else{
				selectBox.setBackgroundResource(R.drawable.group_unselect);
			}
			// A new listener replaces the previous bind's one, so it always names the current
			// user, and toggleSelect runs on every change whatever isChecked is.
			selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try{
						activity.toggleSelect(user);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// the logged-in user gets no checkbox
			if(user.getUserId().equals(AccountManager.getInstance().getUserId())){
				selectBox.setVisibility(View.GONE);
			}else{
				selectBox.setVisibility(View.VISIBLE);
			}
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

		@Override
		public void show(ImageView imageView,String url) {
			try{
				// item is the user from the latest bind; only a url that isLocalCopy matches to
				// its headImg is cached as its headImagePath and displayed.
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
