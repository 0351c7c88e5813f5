/*
 * Runtime permission helpers in two styles: request runs through the AndPermission library, with
 * RationaleHandler for the explanation step and a dialog leading to system settings when a
 * permission is permanently denied. startPermissionRequest and getDeniedPermissions use the
 * platform calls directly and do nothing below Android 6, where permissions are granted at
 * install.
 */
package com.ralnozo.sdkdemo.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.ralnozo.sdkdemo.chatutil.MessageDialog;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Setting;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    /**
     * 动态请求权限
     * @param context context
     * @param listener 回调接口
     * @param permissions 权限列表
     */
    public static void request(final Context context,final PermissionAction listener,String...permissions){
        AndPermission.with(context).runtime()
                .permission(permissions)
                .rationale(new RationaleHandler())
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // A null listener is allowed; granted permissions are then simply dropped.
                        if(listener!=null){
                            listener.onPermissions(permissions);
                        }
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // Only permanently denied permissions lead to the settings dialog; a plain
                        // denial ends with no callback at all.
                        if(AndPermission.hasAlwaysDeniedPermission(context,permissions)){
                            showSettingsDialog(context,permissions);
                        }
                    }
                })
                .start();
    }


    /**
     * 设置提示框
     */
    private static void showSettingsDialog(final Context context,List<String> permissions) {
        // Turns permission names into readable labels and lists one per line under the prompt, so
        // two denied permissions give the prompt plus two lines.
        List names=Permission.transformText(context,permissions);
        String content = "请在设置中给我们许可:";
        for (int i = 0; i < names.size(); i++) {
            content += "\n"+names.get(i);
        }

        try {
            // 设置跳转
            final MessageDialog dialog=new MessageDialog(context,content,"设置","取消");
            dialog.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Left button opens the app's settings page; right button only closes.
                    openAppSettings(context);
                    dialog.dismiss();
                }
            });
            dialog.setRightClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 跳转到系统设置权限页面
     */
    private static void openAppSettings(Context context) {
        // Nothing runs on return from settings, so the new grant state is not rechecked here.
        AndPermission.with(context).runtime().setting().onComeback(new Setting.Action() {
            @Override
            public void onAction() {

            }
        }).start();
    }


 /**
     * 动态请求权限
     */
    public static void startPermissionRequest(Activity activity,String[] requestPermissions,int permissionCode) {
        // Below Android 6 this does nothing, since those versions have no runtime request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(activity,requestPermissions, permissionCode);
        }
    }

    /**
     * 获取权限中需要动态申请的权限
     *
     * @param permissions 需要判断的权限
     */
    public static String[] getDeniedPermissions(Context context, String[] permissions) {
        // Returns null, never an empty array, both when every permission is granted and below
        // Android 6; camera granted and audio denied gives an array holding just audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> deniedPermissionList = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {

                    deniedPermissionList.add(permission);
                }
            }
            if (deniedPermissionList.size() > 0) {

                return deniedPermissionList.toArray(new String[deniedPermissionList.size()]);
            } else {
                return null;
            }
        }
        return null;
    }
    /**
     * Receives the list of granted permissions from request.
     */
    public interface PermissionAction{
        void onPermissions(List<String> permissions);
    }

}
