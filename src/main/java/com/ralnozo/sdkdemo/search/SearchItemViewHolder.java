/*
 * Fills one search-result row with a name and an avatar. The adapter creates one holder for each
 * inflated row and calls bindItem every time that row is reused. bindItem picks the avatar source:
 * a fixed drawable for the logged-in account, a cached local image when ImageUtil.isCached accepts
 * it, or else a default drawable while ImageUtil.loadImage fetches the remote avatar. When that
 * fetch reports a file through show, the item's local path is updated and displayed the same way.
 * Both display paths tag the ImageView with the path, so bitmapCallback can tell when a row has
 * been rebound.
 */
package com.ralnozo.sdkdemo.search;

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
import com.ralnozo.sdkjar.im.ImageLoader;

public class SearchItemViewHolder {
    private TextView nameView = null;
    private ImageView headView = null;
    private Context context;
    private SearchResultAdapter adapter;
    /**
     * Taken from the adapter, so every row of one list loads through the same loader.
     */
    private ImageLoader imageLoader;

    public SearchItemViewHolder(Context context, View row, SearchResultAdapter adapter) {
        super();
        this.adapter = adapter;
        this.context = context;
        this.imageLoader = adapter.imageLoader;
        this.bindViews(row);
    }

    private void bindViews(View row) {
        nameView = (TextView) row.findViewById(R.id.name);
        headView = (ImageView) row.findViewById(R.id.headphoto);
    }

    /**
     * The item bound last. loadCallback reads and updates it when a download finishes, so a late
     * callback acts on whatever item the row holds at that moment.
     */
    private SearchResultItem item;

    public void bindItem(SearchResultItem item) {
       try {
           this.item = item;
           nameView.setText(item.getNickName());

           // The activity gives the logged-in account's entry no image fields, so it always gets
           // the fixed file-transfer picture.
           if(TextUtils.equals(item.getUserId(), AccountManager.getInstance().getUserId())) {
               headView.setImageResource(R.drawable.file_transfer_headphoto);
           } else if(!TextUtils.isEmpty(item.getImageUrl())
                   && ImageUtil.isCached(item.getAvatarUrl(), item.getImageUrl())) {
               //正常状况下的获取方法
               headView.setTag(item.getImageUrl());
               // bitmapCallback compares its params[0] with the tag set just above before it shows
               // the bitmap.
               imageLoader.displayWithFallback(headView,"",item.getImageUrl(),bitmapCallback);
           } else {
               //显示默认头像
               headView.setImageResource(R.drawable.touxiang);
               // The default picture stays in place unless show later reports a file that passes
               // the cache check.
               if(!TextUtils.isEmpty(item.getAvatarUrl())) {
                   //如果自定义头像不存在的情况下，异步加载自定义头像
                   ImageUtil.loadImage(headView, item.getAvatarUrl(), loadCallback);
               }
           }
       } catch (Exception e) {
           e.printStackTrace();
       }
    }

    /**
     * Only show acts on a finished download; the other notifications are left empty.
     */
    public MediaListener loadCallback=new MediaListener(){
        @Override
        public void play(String path) {

        }

        @Override
        public void downloadFileFinished(String isLoadFile) {

        }

        @Override
        public void downloadHeadPhotoFinished(ImageView imageView, String filePath) {
        }

        @Override
        public void downloadVideoFinished(String filePath, ImageView imagePic) {

        }

        @Override
        public void show(ImageView imagePic, String filePath) {
            try {
                // Rechecked against the avatar url. Storing the path on the item lets the next
                // bindItem for it take the cached branch directly.
                if(ImageUtil.isCached(item.getAvatarUrl(), filePath)) {
                    item.setImageUrl(filePath);
                    imagePic.setTag(filePath);
                    imageLoader.displayWithFallback(imagePic,"",filePath,bitmapCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    ImageLoader.ImageCallback bitmapCallback = new ImageLoader.ImageCallback() {
        @Override
        public void onLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
            // If the row was recycled for another item, its tag now holds a different url, so a
            // late bitmap for the old url is dropped instead of showing the wrong avatar.
            if(imageView!=null && bitmap!=null) {
                String url = (String) params[0];
                //在列表不停刷新的情况下加上tag判断，给出正确的bitmap
                if (url != null && url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    };
}
