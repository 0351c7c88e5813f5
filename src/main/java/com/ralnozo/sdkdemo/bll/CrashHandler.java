/*
 * Takes over uncaught exceptions for the whole process. install records the context and the
 * previous default handler, then registers this singleton in its place. When a thread dies,
 * uncaughtException runs handleException, which fills deviceInfo with package and Build details
 * and then calls saveCrashReport. saveCrashReport turns the stack trace into text, posts it to the
 * server on a worker thread, writes it to a timestamped file and waits for the post. After that
 * the process hook runs, BaseActivity.finishAllActivities is called and the process exits with
 * status 1.
 */
package com.ralnozo.sdkdemo.bll;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.ralnozo.sdkjar.http.ImMessageApi;
import com.ralnozo.sdkjar.http.NameValuePair;
import com.ralnozo.sdkjar.im.SdkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序,并记录发送错误报告.
 *
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static void report(String title, String message) {
    }

    /**
     * Keyed by Build field name plus versionName and versionCode; it lives on the singleton, so a
     * later crash overwrites equal keys.
     */
    private Properties deviceInfo = new Properties();
    private static CrashHandler instance;
    /**
     * The default handler in place before install, or null if there was none; it is consulted only
     * when handleException returns false.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    private CrashHandler() {
    }

    /**
     * 获取CrashHandler实例 ,单例模式
     */
    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void install(Context context) {
        try {
            this.context = context;
            // Read before it is replaced, because after setDefaultUncaughtExceptionHandler the old
            // handler can no longer be obtained.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 当UncaughtException发生时会转入该函数来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (!handleException(ex) && defaultHandler != null) {
            // 如果用户没有处理则让系统默认的异常处理器来处理
            defaultHandler.uncaughtException(thread, ex);
        } else {
            // All three steps share one try: if the hook or finishing activities throws,
            // System.exit is skipped and the throwable is only printed.
            try {

                com.vendor.core.ProcessHook.onProcessExit(context);
                BaseActivity.finishAllActivities();
                // 退出程序.
                System.exit(1);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成.
     *
     * @param ex
     * @return true:如果处理了该异常信息;否则返回false.
     */
    private boolean handleException(Throwable ex) {
        // A null throwable has nothing to report and counts as handled, skipping collection and
        // the report file.
        if (ex == null) {
            return true;
        }
        ex.getLocalizedMessage();
        collectDeviceInfo(context);
        saveCrashReport(ex);
        return true;
    }

    /**
     * 收集设备信息和包信息
     *
     * @param ctx
     */
    public void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            // A NameNotFoundException here is only logged; the Build fields below are still
            // collected.
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                // Properties extends Hashtable, which rejects null values, so a missing
                // versionName is stored as the text "not set".
                deviceInfo.put("versionName", pi.versionName == null ? "not set" : pi.versionName);
                deviceInfo.put("versionCode", pi.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CrashHandler", "Error while collect package info", e);
        }
        // 使用反射来收集设备信息.在Build类中包含各种设备信息,
        // 例如: 系统版本号,设备生产商 等帮助调试程序的有用信息
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                // Lets non-public Build fields be read as well; static fields are read with a null
                // target.
                field.setAccessible(true);
                // A field whose value is null makes put throw, and the catch below logs it and
                // moves on to the next field.
                deviceInfo.put(field.getName(), field.get(null));
                Log.d("CrashHandler", field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                Log.e("CrashHandler", "Error while collect crash info", e);
            }
        }
    }

    /**
     * 上传错误信息并保存到文件中
     *
     * @param ex
     * @return 返回文件名称, 失败时为null
     */
    private String saveCrashReport(Throwable ex) {
        StringWriter info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        ex.printStackTrace(printWriter);
        // Each cause in the chain is printed after the top trace, one after another, until
        // getCause returns null.
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        // Held in a final String so the anonymous upload thread can read it.
        final String result = info.toString();
        printWriter.close();
        String fileName = null;
        FileOutputStream fos = null;
        Thread upload = null;
        try {
            // The upload runs on its own thread while the file is written, and is awaited before
            // uncaughtException goes on to System.exit.
            upload = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                        parameters.add(new NameValuePair("phoneType", "Android"));
                        parameters.add(new NameValuePair("errorMsg", result));
                        parameters.add(new NameValuePair("phoneModel", Build.MANUFACTURER + "---" + Build.MODEL));
                        // Posts phone type, the trace text and manufacturer---model as form
                        // fields; a failure is printed and does not stop the file write.
                        ImMessageApi.postFormWithBase("Home/InsertErrorLog", parameters);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            upload.start();
            Log.e("CrashHandler", "", ex);
            long timestamp = System.currentTimeMillis();
            // Names have one-second resolution, so two crashes in the same second share a file,
            // and the later write replaces the earlier content.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
            String time = formatter.format(new Date(timestamp));
            fileName = SdkUtils.getStoragePath() + "/THTX_IM/error/crash-" + time + ".txt";
            File txt = new File(fileName);

            if (!txt.exists()) {
                // Cuts the name at its last slash to get the error directory, which mkdirs creates
                // along with any missing parents.
                String path = fileName.substring(0, fileName.lastIndexOf('/'));
                File file = new File(path);
                file.mkdirs();
                txt.createNewFile();
            }
            fos = new FileOutputStream(txt);
            fos.write(result.getBytes());
            fos.flush();
            fos.close();
        } catch (Throwable t) {
            Log.e("CrashHandler", "an error occured while writing report file...", t);
            // Any failure while writing gives a null file name; the upload thread has already
            // started and is still joined below.
            fileName = null;
        }
        try {
            if (upload != null) {
                // Blocks until the post returns; if interrupted, the wait ends early and the crash
                // flow goes on.
                upload.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return fileName;
    }
}
