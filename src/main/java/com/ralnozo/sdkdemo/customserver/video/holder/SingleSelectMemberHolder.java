/*
 * Fills one row of the single-select list with the name, a letter header at each new sort key, and
 * an avatar; unlike the multi-select row it has no selection box. The avatar is loaded from the
 * member's stored headImagePath when ImageUtil.isCached accepts it against headImg. Otherwise the
 * default image shows while ImageUtil.loadImage fetches headImg and reports back through
 * headPhotoCallback. Both paths tag the view with the path and draw through imageCallback.
 */
package com.ralnozo.sdkdemo.customserver.video.holder;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdk.utils.MediaListener;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.customserver.video.adapter.SingleSelectMemberAdapter;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.ImageLoader;

/**
 * 选择联系人列表ViewHolder
 */
public class SingleSelectMemberHolder {
	
	private TextView alphaText;
	private TextView nameText;
	private ImageView headPhoto;
    private UserInfo member;
    private ImageLoader imageLoader;

	public SingleSelectMemberHolder(View convertView, SingleSelectMemberAdapter adapter) {
        // Shares the adapter's loader with all other rows.
        this.imageLoader = adapter.imageLoader;
		bindViews(convertView);
	}

	private void bindViews(View holderView) {
		alphaText = (TextView) holderView.findViewById(R.id.alpha);
		nameText = (TextView) holderView.findViewById(R.id.name);
		headPhoto = (ImageView) holderView.findViewById(R.id.headphoto);
	}

	public void bind(final UserInfo member, String key, String lastKey) {
		try {
            this.member = member;

			String name = member.getNickname();

            nameText.setText(name);

			// For keys A then A, the second row hides its header; for A then B, it shows B.
			if (!key.equals(lastKey)) {
                alphaText.setVisibility(View.VISIBLE);
                alphaText.setText(key);
			} else {
                alphaText.setVisibility(View.GONE);
			}

			// Loads from a stored headImagePath path when needUpdate accepts it. Otherwise it shows the
			// default avatar and fetches headImg.
			if(!TextUtils.isEmpty(member.getHeadImagePath()) && ImageUtil.isCached(member.getHeadImg(), member.getHeadImagePath())){
                // Tagging before the load lets imageCallback reject results meant for an earlier
                // member of this recycled view.
                headPhoto.setTag(member.getHeadImagePath());
                imageLoader.displayWithFallback(headPhoto, "", member.getHeadImagePath(), imageCallback);
			} else {
                // Clears the avatar left from the previous member before the fetch.
                headPhoto.setImageResource(R.drawable.touxiang);

				if (!TextUtils.isEmpty(member.getHeadImg())) {
					ImageUtil.loadImage(headPhoto, member.getHeadImg(), headPhotoCallback);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public MediaListener headPhotoCallback = new MediaListener() {
		@Override
		public void show(ImageView imageView, String path) {
			try {
				// Reads the holder's current member, so after a rebind the path is checked against
				// the newer member's headImg.
				if (ImageUtil.isCached(member.getHeadImg(), path)) {
                    // Keeping the path as headImagePath lets the next bind skip the fetch.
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
                String msgId = (String) objects[0];
                // The first extra value must equal the current tag, else the bitmap is dropped.
                if (msgId != null && msgId.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    };
}
