/*
 * Builds the personal page: it inflates a layout into rootView, wires rows that open the assistant
 * list, profile editing, collection, settings and a plain-text share, and labels the user by role.
 * Callers attach rootView and call refresh to fill the head photo, nickname and signature from
 * AccountManager's current user. A cached head image goes straight to ImageLoader; otherwise a
 * default drawable shows while ImageUtil fetches it, and the fetched path returns through
 * imageCallback, which then takes the same ImageLoader path.
 */
package com.ralnozo.sdkdemo.personal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdk.utils.MediaListener;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.group.assistant.GroupAssistantListActivity;
import com.ralnozo.sdkdemo.personal.collection.CollectionActivity;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.ImageLoader;

public class PersonalMainView extends View {

	private Context context;
	/**
	 * Inflated without a parent, so the caller must attach it to a container.
	 */
	public View rootView;
	private ImageView headPhoto;
	private TextView nicknameView;
	private TextView signatureView;
	private RelativeLayout infoLayout;
	private RelativeLayout collectionLayout;
	private RelativeLayout settingLayout;
	private RelativeLayout shareLayout;
	private RelativeLayout assistantLayout;
	private TextView jobAuthView;
	private UserInfo userInfo;
	private ImageLoader imageLoader;

	/**
	 * Receives the result of ImageUtil.loadImage; only show does anything, the other callbacks are
	 * left empty.
	 */
	private MediaListener imageCallback = new MediaListener() {

		@Override
		public void show(ImageView viewTag, String imagePath) {
			try {
				// Records the fetched path on the user object and tags the view with it so
				// headCallback accepts the bitmap; a later refresh finds this path and shows it
				// directly if ImageUtil.isCached agrees.
				userInfo.setHeadImagePath(imagePath);
				viewTag.setTag(imagePath);
				imageLoader.displayWithFallback(viewTag, "", imagePath, headCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void play(String url) {

		}

		@Override
		public void downloadFileFinished(String filePath) {

		}

		@Override
		public void downloadHeadPhotoFinished(ImageView viewTag, String imagePath) {

		}

		@Override
		public void downloadVideoFinished(String videoPath, ImageView videoThumbView) {

		}
	};

	private ImageLoader.ImageCallback headCallback = new ImageLoader.ImageCallback() {

		@Override
		public void onLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
			if (imageView != null && bitmap != null) {
				// The first extra parameter is read as the image path and compared with the view's
				// tag below.
				String url = (String) params[0];
				// only apply the bitmap if the view still expects this image
				if (url != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	};

	public PersonalMainView(Context context) {

		super(context);
		this.context = context;
		rootView = LayoutInflater.from(context).inflate(R.layout.personal_main_layout, null);
		// Snapshot of the current user; refresh re-reads it, so account changes appear only after
		// refresh.
		userInfo = AccountManager.getCurrentUser();
		imageLoader = new ImageLoader(context);
		// initViews wires clicks and the role label only; nickname, signature and photo are filled
		// by refresh.
		initViews();
	}

	private void initViews() {

		assistantLayout = (RelativeLayout) rootView.findViewById(R.id.personal_main_assistant_relativeLayout);
		assistantLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context, GroupAssistantListActivity.class);
				context.startActivity(intent);
			};
		});
		infoLayout = (RelativeLayout) rootView.findViewById(R.id.personal_main_info_relativeLayout);
		infoLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context, PersonalInformationSetting.class);
				context.startActivity(intent);
			};
		});
		headPhoto = (ImageView) rootView.findViewById(R.id.personal_main_headphoto);
		nicknameView = (TextView) rootView.findViewById(R.id.personal_main_nickname);
		signatureView = (TextView) rootView.findViewById(R.id.personal_main_signature);
		collectionLayout = (RelativeLayout) rootView.findViewById(R.id.personal_main_collection_relativeLayout);
		collectionLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context, CollectionActivity.class);
				context.startActivity(intent);
			};
		});
		settingLayout = (RelativeLayout) rootView.findViewById(R.id.personal_main_setting_relativeLayout);
		settingLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context, PersonalMainSetting.class);
				context.startActivity(intent);
			};
		});
		shareLayout = (RelativeLayout) rootView.findViewById(R.id.personal_main_share_relativeLayout);
		shareLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Sends the shared string through ACTION_SEND as text/plain, leaving the system to
				// resolve the receiving app.
				String shareContent = getResources().getString(R.string.share);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, shareContent);
				intent.setType("text/plain");
				context.startActivity(intent);
			}
		});	
		jobAuthView = (TextView) rootView.findViewById(R.id.personal_main_job_auth);
		// The role label is set once here from a fresh getCurrentUser call and refresh does not
		// update it.
		if (AccountManager.getCurrentUser().isIdentityAdmin()) {
			jobAuthView.setText("管理员");
		} else {
			jobAuthView.setText("员工");
		}
	}

	public void refresh() {

		try {
			userInfo = AccountManager.getCurrentUser();
			// The local path is used only when non-empty and ImageUtil reports it cached for the
			// getHeadImg value; otherwise the default picture shows and loadImage fetches by
			// getHeadImg, answering through imageCallback.
			if (!TextUtils.isEmpty(userInfo.getHeadImagePath()) && ImageUtil.isCached(userInfo.getHeadImg(), userInfo.getHeadImagePath())) {
				// Tag set before loading so headCallback accepts this path's bitmap.
				headPhoto.setTag(userInfo.getHeadImagePath());
				imageLoader.displayWithFallback(headPhoto, "", userInfo.getHeadImagePath(), headCallback);
			} else {
				headPhoto.setImageResource(R.drawable.touxiang);
				ImageUtil.loadImage(headPhoto, userInfo.getHeadImg(), imageCallback);
			}
			// Empty or null signature and nickname fall back to fixed placeholder strings.
			if (TextUtils.isEmpty(userInfo.getSignature())) {
				signatureView.setText("编辑签名");
			} else {
				signatureView.setText(userInfo.getSignature());
			}
			if (TextUtils.isEmpty(userInfo.getNickname())) {
				nicknameView.setText("名称");
			} else {
				nicknameView.setText(userInfo.getNickname());
			}
		} catch (Exception e) {
			// Any exception is only printed, so the views may be left partly updated.
			e.printStackTrace();
		}
	}
	
}
