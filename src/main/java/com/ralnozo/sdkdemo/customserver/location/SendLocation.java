/*
 * Gets the phone's position from the Baidu location client and returns it as the activity result.
 * onCreate builds a status text and a disabled send button, then starts the client asking for the
 * address and GPS with a 3000 ms scan span. Every fix goes to onReceiveLocation, which stores it,
 * shows its coordinates and address, and enables send. Pressing send writes a plain 240 by 120 PNG
 * to the cache, sets RESULT_OK with the extras and finishes. onDestroy stops the client.
 */
package com.ralnozo.sdkdemo.customserver.location;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ralnozo.sdkdemo.bll.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Finds where the phone is and, when the user sends it, returns it: "lat", "lon", "name",
 * "address" and "localUrl", the picture that the chat uploads with it (with no map here, a plain
 * one).
 */
public class SendLocation extends BaseActivity implements BDLocationListener {
    private LocationClient client;
    private BDLocation location;
    private TextView text;
    private Button send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(32, 32, 32, 32);
        text = new TextView(this);
        text.setText("正在定位…");
        send = new Button(this);
        send.setText("发送");
        send.setEnabled(false);
        // Send stays disabled until the first fix arrives, so location is set whenever this
        // handler runs.
        send.setOnClickListener(v -> {
            // the chat sends "lat,lon,name,address", so neither the name nor the address has a comma
            String address = (TextUtils.isEmpty(location.getAddrStr()) ? location.getLatitude() + " " + location.getLongitude() : location.getAddrStr()).replace(',', '，');
            // The time-stamped name gives each send its own file in the cache directory.
            File picture = new File(getCacheDir(), "location" + System.currentTimeMillis() + ".png");
            // try-with-resources closes the stream. On an IOException the trace is printed, and
            // the result below is still set with this file's path.
            try (FileOutputStream out = new FileOutputStream(picture)) {
                // RGB_565 stores no alpha, which a single flat fill does not need, at 2 bytes per
                // pixel.
                Bitmap map = Bitmap.createBitmap(240, 120, Bitmap.Config.RGB_565);
                map.eraseColor(Color.rgb(0xCF, 0xE8, 0xC8));
                map.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // name and address carry the same text: the client's address, or "lat lon" when it
            // gave none, with commas already replaced.
            setResult(RESULT_OK, new Intent().putExtra("lat", location.getLatitude()).putExtra("lon", location.getLongitude())
                    .putExtra("name", address).putExtra("address", address).putExtra("localUrl", picture.getPath()));
            finish();
        });
        page.addView(text);
        page.addView(send);
        setContentView(page);
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        // A scan span asks for repeated fixes, so onReceiveLocation can run again while the page
        // is open, each time replacing location and the text.
        option.setScanSpan(3000);
        client = new LocationClient(this);
        // The listener is registered before start so the first fix reaches it.
        client.registerLocationListener(this);
        client.setLocOption(option);
        client.start();
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        this.location = location;
        // A null address adds nothing; the coordinates are always shown.
        text.setText(location.getLatitude() + ", " + location.getLongitude() + (location.getAddrStr() == null ? "" : "\n" + location.getAddrStr()));
        send.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // Stops the repeated fixes before the activity goes away.
        client.stop();
        super.onDestroy();
    }
}
