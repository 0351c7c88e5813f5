/*
 * Process-wide startup for the app. onCreate publishes this Application as a static singleton,
 * measures the screen, fills the emoji table, initialises HMSAgent and installs a VM policy. It
 * then starts the account and SDK layers and wires NotificationHelper to this app's activities and
 * callbacks. Other classes reach the screen size and emoji table through getInstance, so those
 * values are set only once onCreate has run. The emoji table maps bracketed text codes to drawable
 * resource ids.
 */
package com.ralnozo.sdkdemo.bll;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.os.StrictMode;
import android.view.WindowManager;

import com.huawei.android.hms.agent.HMSAgent;
import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.SdkContextHolder;
import com.ralnozo.sdk.utils.NotificationHelper;
import com.ralnozo.sdkdemo.MainActivity;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.customserver.CustomServiceListDetail;
import com.ralnozo.sdkdemo.customserver.forward.ForwardMessageActivity;
import com.ralnozo.sdkdemo.friend.FriendNewActivity;

import java.util.LinkedHashMap;
import java.util.Map;

public class IMApplication extends Application {

    /**
     * Assigned in onCreate; until then getInstance returns null.
     */
    private static IMApplication instance;
    /**
     * A LinkedHashMap, so iteration follows the order of the put calls, face 001 first and 101
     * last; a key put a second time would keep its first position but take the later drawable.
     */
    private Map<String, Integer> emojiMap = new LinkedHashMap<>();
    public static int emojiPerPage = 20;
    public static int requestCode = 101;
    /**
     * Filled once by initScreenSize during onCreate and 0 before that; screenHeight is filled the
     * same way.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;

    public static synchronized IMApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the screen, emoji and SDK setup, so any code reached from those calls
        // that uses getInstance sees this object.
        instance = this;

        initScreenSize();
        initEmojiMap();

        HMSAgent.init(this);

        initStrictMode();

        // Account setup runs before the SDK context holder is started; both receive this
        // Application as their context.
        AccountManager.init(this);
        SdkContextHolder.getInstance(this).start();
        // Tells NotificationHelper which activity classes to open for chat, coworker and default
        // notifications.
        NotificationHelper.chatActivity = MainActivity.class;
        NotificationHelper.coworkerActivity = FriendNewActivity.class;
        NotificationHelper.defaultActivity = CustomServiceListDetail.class;
        // Callbacks raised by NotificationHelper: a finished send only sets a flag on the forward
        // screen, and a login demand kicks the user out using the application context rather than
        // an activity.
        NotificationHelper.setListener(new NotificationHelper.CallbackListener() {
            @Override
            public void onSendDone() {
                // Only a static flag is set here; the forward screen decides when to act on it.
                ForwardMessageActivity.needRefresh = true;
            }

            @Override
            public void onNeedLogin() {
                BaseActivity.kickOut(getApplicationContext());
            }

        });
    }

    /**
     * 初始化屏幕宽高
     */
    private void initScreenSize() {
        // getSize reports the display size in pixels, which can exclude system bars; it is read
        // once and is not updated when the screen rotates.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point outPoint = new Point();
        wm.getDefaultDisplay().getSize(outPoint);
        screenWidth = outPoint.x;
        screenHeight = outPoint.y;
    }

    /**
     * Returns the live map rather than a copy, so changes made by a caller show up for every
     * caller; an empty map is reported as null.
     */
    public Map<String, Integer> getEmojiMap() {
        return emojiMap.isEmpty() ? null : emojiMap;
    }

    /**
     * Registers 101 entries in sequence, each a bracketed word mapped to face_static_001 through
     * face_static_101 in order.
     */
    private void initEmojiMap() {
        emojiMap.put("[微笑]", R.drawable.face_static_001);
        emojiMap.put("[撇嘴]", R.drawable.face_static_002);
        emojiMap.put("[色]", R.drawable.face_static_003);
        emojiMap.put("[发呆]", R.drawable.face_static_004);
        emojiMap.put("[得意]", R.drawable.face_static_005);
        emojiMap.put("[流泪]", R.drawable.face_static_006);
        emojiMap.put("[害羞]", R.drawable.face_static_007);
        emojiMap.put("[闭嘴]", R.drawable.face_static_008);
        emojiMap.put("[睡]", R.drawable.face_static_009);
        emojiMap.put("[大哭]", R.drawable.face_static_010);
        emojiMap.put("[尴尬]", R.drawable.face_static_011);
        emojiMap.put("[发怒]", R.drawable.face_static_012);
        emojiMap.put("[调皮]", R.drawable.face_static_013);
        emojiMap.put("[呲牙]", R.drawable.face_static_014);
        emojiMap.put("[惊讶]", R.drawable.face_static_015);
        emojiMap.put("[难过]", R.drawable.face_static_016);
        emojiMap.put("[囧]", R.drawable.face_static_017);
        emojiMap.put("[抓狂]", R.drawable.face_static_018);
        emojiMap.put("[吐]", R.drawable.face_static_019);
        emojiMap.put("[偷笑]", R.drawable.face_static_020);
        emojiMap.put("[愉快]", R.drawable.face_static_021);
        emojiMap.put("[白眼]", R.drawable.face_static_022);
        emojiMap.put("[傲慢]", R.drawable.face_static_023);
        emojiMap.put("[困]", R.drawable.face_static_024);
        emojiMap.put("[惊恐]", R.drawable.face_static_025);
        emojiMap.put("[流汗]", R.drawable.face_static_026);
        emojiMap.put("[憨笑]", R.drawable.face_static_027);
        emojiMap.put("[悠闲]", R.drawable.face_static_028);
        emojiMap.put("[奋斗]", R.drawable.face_static_029);
        emojiMap.put("[咒骂]", R.drawable.face_static_030);
        emojiMap.put("[疑问]", R.drawable.face_static_031);
        emojiMap.put("[嘘]", R.drawable.face_static_032);
        emojiMap.put("[晕]", R.drawable.face_static_033);
        emojiMap.put("[衰]", R.drawable.face_static_034);
        emojiMap.put("[骷髅]", R.drawable.face_static_035);
        emojiMap.put("[敲打]", R.drawable.face_static_036);
        emojiMap.put("[再见]", R.drawable.face_static_037);
        emojiMap.put("[擦汗]", R.drawable.face_static_038);
        emojiMap.put("[抠鼻]", R.drawable.face_static_039);
        emojiMap.put("[鼓掌]", R.drawable.face_static_040);
        emojiMap.put("[坏笑]", R.drawable.face_static_041);
        emojiMap.put("[左哼哼]", R.drawable.face_static_042);
        emojiMap.put("[右哼哼]", R.drawable.face_static_043);
        emojiMap.put("[哈欠]", R.drawable.face_static_044);
        emojiMap.put("[鄙视]", R.drawable.face_static_045);
        emojiMap.put("[委屈]", R.drawable.face_static_046);
        emojiMap.put("[快哭了]", R.drawable.face_static_047);
        emojiMap.put("[阴险]", R.drawable.face_static_048);
        emojiMap.put("[亲亲]", R.drawable.face_static_049);
        emojiMap.put("[可怜]", R.drawable.face_static_050);
        emojiMap.put("[菜刀]", R.drawable.face_static_051);
        emojiMap.put("[西瓜]", R.drawable.face_static_052);
        emojiMap.put("[啤酒]", R.drawable.face_static_053);
        emojiMap.put("[咖啡]", R.drawable.face_static_054);
        emojiMap.put("[猪头]", R.drawable.face_static_055);
        emojiMap.put("[玫瑰]", R.drawable.face_static_056);
        emojiMap.put("[凋谢]", R.drawable.face_static_057);
        emojiMap.put("[嘴唇]", R.drawable.face_static_058);
        emojiMap.put("[爱心]", R.drawable.face_static_059);
        emojiMap.put("[心碎]", R.drawable.face_static_060);
        emojiMap.put("[蛋糕]", R.drawable.face_static_061);
        emojiMap.put("[炸弹]", R.drawable.face_static_062);
        emojiMap.put("[便便]", R.drawable.face_static_063);
        emojiMap.put("[月亮]", R.drawable.face_static_064);
        emojiMap.put("[太阳]", R.drawable.face_static_065);
        emojiMap.put("[拥抱]", R.drawable.face_static_066);
        emojiMap.put("[强]", R.drawable.face_static_067);
        emojiMap.put("[弱]", R.drawable.face_static_068);
        emojiMap.put("[握手]", R.drawable.face_static_069);
        emojiMap.put("[胜利]", R.drawable.face_static_070);
        emojiMap.put("[抱拳]", R.drawable.face_static_071);
        emojiMap.put("[勾引]", R.drawable.face_static_072);
        emojiMap.put("[拳头]", R.drawable.face_static_073);
        // The one ASCII key among Chinese ones; keys must match exactly, brackets and case
        // included.
        emojiMap.put("[OK]", R.drawable.face_static_074);
        emojiMap.put("[跳跳]", R.drawable.face_static_075);
        emojiMap.put("[发抖]", R.drawable.face_static_076);
        emojiMap.put("[怄火]", R.drawable.face_static_077);
        emojiMap.put("[转圈]", R.drawable.face_static_078);
        emojiMap.put("[咧嘴笑]", R.drawable.face_static_079);
        emojiMap.put("[感冒]", R.drawable.face_static_080);
        emojiMap.put("[破涕为笑]", R.drawable.face_static_081);
        emojiMap.put("[鬼脸]", R.drawable.face_static_082);
        emojiMap.put("[脸红]", R.drawable.face_static_083);
        emojiMap.put("[惊吓]", R.drawable.face_static_084);
        emojiMap.put("[忧郁]", R.drawable.face_static_085);
        emojiMap.put("[一脸不快]", R.drawable.face_static_086);
        emojiMap.put("[嘿哈]", R.drawable.face_static_087);
        emojiMap.put("[捂脸]", R.drawable.face_static_088);
        emojiMap.put("[奸笑]", R.drawable.face_static_089);
        emojiMap.put("[机智]", R.drawable.face_static_090);
        emojiMap.put("[皱眉]", R.drawable.face_static_091);
        emojiMap.put("[耶]", R.drawable.face_static_092);
        emojiMap.put("[幽灵]", R.drawable.face_static_093);
        emojiMap.put("[祈福]", R.drawable.face_static_094);
        emojiMap.put("[强壮]", R.drawable.face_static_095);
        emojiMap.put("[派对]", R.drawable.face_static_096);
        emojiMap.put("[礼物]", R.drawable.face_static_097);
        emojiMap.put("[红包]", R.drawable.face_static_098);
        emojiMap.put("[發]", R.drawable.face_static_099);
        emojiMap.put("[可爱]", R.drawable.face_static_100);
        emojiMap.put("[开饭]", R.drawable.face_static_101);
    }

    /**
     * Suppresses the lint check for a builder call that was added in a later API level.
     */
    @SuppressLint("NewApi")
    private void initStrictMode() {
        // Installs a VmPolicy built from a fresh Builder, replacing whatever VM policy the process
        // had before.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }
}
