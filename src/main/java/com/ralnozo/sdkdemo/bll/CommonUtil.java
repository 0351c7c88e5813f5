package com.ralnozo.sdkdemo.bll;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.ralnozo.sdkjar.push.PushService;

public class CommonUtil {


    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
     * 0.5, so 5.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public static String appKey = "";
    public static String appSecret = "";
    public static int maxMeetingMembers = 9;
    public static Object lockObject = null;
    public static String userId = "";
    public static String userName = "";

    /** Whether url is a page of the app's own server, the only host that is handed the account. */
    public static boolean isOwnServer(String url) {
        String host = Uri.parse(url).getHost();
        return host != null && TextUtils.equals(host, Uri.parse(PushService.server).getHost());
    }

    /**
     * 计算坐标间距离
     *
     * @param lat_a
     * @param lng_a
     * @param lat_b
     * @param lng_b
     * @return 距离（M）
     */
    public static double distanceBetween(double lat_a, double lng_a, double lat_b, double lng_b) {
        double radLat1 = (lat_a * Math.PI / 180.0);
        double radLat2 = (lat_b * Math.PI / 180.0);
        double a = radLat1 - radLat2;
        double b = (lng_a - lng_b) * Math.PI / 180.0;
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * 6378137.0;// 取WGS84标准参考椭球中的地球长半径(单位:m)
        s = Math.round(s * 10000) / 10000.0;
        return s;
    }

}
