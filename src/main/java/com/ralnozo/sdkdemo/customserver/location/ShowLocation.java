/*
 * Displays a received location from the "name", "address", "lat" and "lon" extras. Its button
 * starts a view intent with a geo: URI for the map app to show the point.
 */
package com.ralnozo.sdkdemo.customserver.location;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnozo.sdkdemo.bll.BaseActivity;

/**
 * A location sent in a chat: its name, address and position, and a button that opens it in the
 * phone's map app.
 */
public class ShowLocation extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing coordinates default to 0.
        final double lat = getIntent().getDoubleExtra("lat", 0);
        final double lon = getIntent().getDoubleExtra("lon", 0);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(32, 32, 32, 32);
        TextView text = new TextView(this);
        // The extras are joined as strings, so a missing name or address shows as the text "null".
        text.setText(getIntent().getStringExtra("name") + "\n" + getIntent().getStringExtra("address") + "\n" + lat + ", " + lon);
        Button open = new Button(this);
        open.setText("在地图中打开");
        // Builds the geo:lat,lon form, for example "geo:39.9,116.4".
        open.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon))));
        page.addView(text);
        page.addView(open);
        setContentView(page);
    }
}
