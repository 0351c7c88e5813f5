/*
 * A tappable overlay that shows a CircleProgressView and a file name, inflated from
 * progress_file_layout into itself. Callers hand getProgressListener to a transfer as its
 * ProgressCallback. Progress reports and setFileName both post their UI updates through the view's
 * Handler, so they may come from any thread but are dropped while the view is not attached. show
 * and hide toggle visibility, a tap hides it, and putInfo/getInfo keep a string map for the
 * caller.
 */
package com.ralnozo.sdkdemo.bll;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkjar.http.ProgressCallback;

import java.util.HashMap;

public class CircleProgressDialog extends RelativeLayout {

    private CircleProgressView progressView;

    private TextView fileNameView;

    private HashMap<String, String> infoMap = new HashMap<>();

    private ProgressCallback progressListener = new ProgressCallback() {
        @Override
        public void onProgress(final long progress, String tag) {
            Handler handler = getHandler();
            if (null != handler) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The long is cast to int and read against the ring's maxProgress, 100
                            // unless changed, so a report of 45 draws 45% of the circle.
                            progressView.setProgress((int)progress);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };

    public CircleProgressDialog(Context context) {
        super(context);
        initView(context);
    }

    public CircleProgressDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CircleProgressDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as root attaches the layout's views directly to this RelativeLayout, so
        // both lookups search inside it.
        View rootView = inflater.inflate(R.layout.progress_file_layout, this);
        progressView = rootView.findViewById(R.id.circleProgressView);
        fileNameView = rootView.findViewById(R.id.circleProgressname);
        // A tap only hides the overlay; nothing stops the transfer feeding the listener.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void setFileName(final String fileName) {
        Handler handler = getHandler();
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        fileNameView.setText("文件名:" + fileName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public ProgressCallback getProgressListener() {
        return progressListener;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void putInfo(String key, String value) {
        try {
            infoMap.put(key,value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A key that was never put returns null, not the empty default, because HashMap.get returns
     * null for missing keys.
     */
    public String getInfo(String key) {
        String data = "";
        try {
            data = infoMap.get(key);
        } catch (Exception e) {
            data = "";
            e.printStackTrace();
        }
        return data;
    }
}
