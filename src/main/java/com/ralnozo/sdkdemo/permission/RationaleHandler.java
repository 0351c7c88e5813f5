/*
 * Builds the explanation dialog AndPermission shows before asking again for permissions: the
 * prompt names the permissions, the left button resumes the request through the executor and the
 * right cancels it.
 */
package com.ralnozo.sdkdemo.permission;

import android.content.Context;
import android.view.View;

import com.ralnozo.sdkdemo.chatutil.MessageDialog;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

/**
 * 自定义拒绝权限回调，此方法仍然请求权限
 */

public final class RationaleHandler implements Rationale<List<String>> {


    @Override
    public void showRationale(Context context, List<String> permissions, final RequestExecutor executor) {
        // The labels are appended via the list's string form rather than one per line as in the
        // settings dialog.
        String content ="授予以下权限以继续该程序:\n" + Permission.transformText(context,permissions);

        // 这里使用一个Dialog展示没有这些权限应用程序无法继续运行，询问用户是否开启权限。
        final MessageDialog dialog =new MessageDialog(context,content,"恢复","取消");
        dialog.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed only after execute returns; if it throws, the error is
                // printed and the dialog stays open.
                try {
                    executor.execute();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    executor.cancel();
                    dialog.dismiss();
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

}
