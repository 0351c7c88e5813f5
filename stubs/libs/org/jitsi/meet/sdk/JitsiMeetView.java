package org.jitsi.meet.sdk;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the video meeting SDK's view (stubs/libs): no media, only the room's name on
 * black. It takes the room from the "url" of the object it loads and reports to its listener that
 * the meeting will be joined and is joined, and that it is left when the view is disposed.
 */
public class JitsiMeetView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private JitsiMeetViewListener listener;
    private String url;
    private final TextView room;

    public JitsiMeetView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        room = new TextView(context);
        room.setTextColor(Color.WHITE);
        addView(room, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void loadURLObject(Bundle options) {
        url = options.getString("url");
        room.setText(Uri.parse(url).getLastPathSegment());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConferenceWillJoin(event());
                    listener.onConferenceJoined(event());
                }
            }
        });
    }

    public void setListener(JitsiMeetViewListener listener) {
        this.listener = listener;
    }

    public void dispose() {
        if (listener != null && url != null) {
            listener.onConferenceWillLeave(event());
            listener.onConferenceLeft(event());
        }
        url = null;
    }

    private Map<String, Object> event() {
        Map<String, Object> data = new HashMap<>();
        data.put("url", url);
        return data;
    }
}
