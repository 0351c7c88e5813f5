/*
 * Lists every picture path from the media store, newest first, as a multiple-choice list under a
 * bar with Camera, Original and Send. Send replaces BitmapUtils.bitmapHolders with one Attachment
 * per checked path, in list order, and returns only the Original flag, so the caller reads the
 * holders. A camera shot comes back in onActivityResult as a small bitmap. It is written to a JPEG
 * in the cache directory and returned by path, and the holders are left as they were.
 */
package com.ralnozo.sdkdemo.selectphoto.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkjar.data.Attachment;
import com.ralnozo.sdkjar.im.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks pictures from the phone's pictures, or takes one. The chosen pictures are left in
 * BitmapUtils.bitmapHolders; a photo taken is saved and comes back as "url" with "isTakePhoto"; either way
 * "isSendOriginal" says whether the original is sent too.
 */
public class AlbumActivity extends BaseActivity {
    /**
     * This request code lets onActivityResult recognise the camera's answer.
     */
    private static final int TAKE_PHOTO = 1;
    /**
     * The paths are read once in onCreate. Index i here is row i of the list, which Send relies on
     * when it checks which rows are ticked.
     */
    private final List<String> paths = new ArrayList<>();
    private CheckBox original;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // The query can return null, and then the list is simply empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        final ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, paths));
        original = new CheckBox(this);
        original.setText("原图");
        Button camera = new Button(this);
        camera.setText("拍照");
        camera.setOnClickListener(v -> startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO));
        Button send = new Button(this);
        send.setText("发送");
        send.setOnClickListener(v -> {
            // The holders are cleared first so an earlier pick does not carry over. With nothing
            // checked they end up empty, and RESULT_OK is still returned.
            BitmapUtils.bitmapHolders.clear();
            for (int i = 0; i < paths.size(); i++) {
                if (list.isItemChecked(i)) {
                    Attachment picture = new Attachment();
                    // The file path fills both url and localPath, and its last segment becomes the
                    // name.
                    picture.url = paths.get(i);
                    picture.localPath = paths.get(i);
                    picture.name = new File(paths.get(i)).getName();
                    BitmapUtils.bitmapHolders.add(picture);
                }
            }
            setResult(RESULT_OK, new Intent().putExtra("isSendOriginal", original.isChecked()));
            finish();
        });
        LinearLayout bar = new LinearLayout(this);
        bar.addView(camera);
        bar.addView(original);
        bar.addView(send);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(bar);
        page.addView(list);
        setContentView(page);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without an output file the camera hands back its picture as "data".
        Bitmap picture = data == null ? null : (Bitmap) data.getParcelableExtra("data");
        // A canceled shot, or one without a bitmap, leaves the album open.
        if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK && picture != null) {
            File photo = new File(getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
                // If the write fails, nothing is returned and the album stays open.
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra("isTakePhoto", true).putExtra("url", photo.getAbsolutePath())
                    .putExtra("isSendOriginal", original.isChecked()));
            finish();
        }
    }
}
