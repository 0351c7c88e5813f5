/*
 * Persists the logged-in user's profile and tokens in the private "loginUser" preferences file and
 * rebuilds them into one shared static UserInfo. saveUser writes each field under a fixed key and
 * loadUser reads the same keys back, so a key renamed in one method must be renamed in the other.
 * loadUser updates that single instance in place and returns it, so every caller holds the same
 * object.
 */
package com.ralnozo.sdkjar.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class LoginStore
{
    /**
     * Every loadUser call returns this same instance. A change one caller makes to it is seen by
     * all others until the next load overwrites it.
     */
    private static UserInfo currentUser = new UserInfo();

    public static UserInfo loadUser(Context context)
    {
        try
        {
            SharedPreferences preferences = context.getSharedPreferences("loginUser", Context.MODE_PRIVATE);

            String uid = preferences.getString("ID", "");
            String nickName = preferences.getString("nickName", "");
            String remark = preferences.getString("remark", "");
            String headImg = preferences.getString("headImg", "");
            String signature = preferences.getString("signature", "");
            String loginName = preferences.getString("loginName", "");
            String token = preferences.getString("Token", "");
            String socketToken = preferences.getString("socketToken", "");
            String companyId = preferences.getString("companyId", "");
            // A missing vCount reads as 9, whereas a freshly constructed UserInfo has 0.
            int vCount = preferences.getInt("vCount", 9);

            boolean identityAdmin = preferences.getBoolean("identityAdmin", false);
            int gender = preferences.getInt("gender", 0);

            // With no stored ID, currentUser is returned as it was, with a null userId on first use or
            // the last loaded user after that.
            if (!TextUtils.isEmpty(uid))
            {
                currentUser.setGender(gender);
                currentUser.setHeadImg(headImg);

                currentUser.setUserId(uid);
                // setNickname also recomputes the user's search key and sort key from the stored
                // nickname, so these do not need their own keys here.
                currentUser.setNickname(nickName);
                currentUser.setRemark(remark);
                currentUser.setSignature(signature);

                currentUser.setLoginName(loginName);

                currentUser.setToken(token);
                currentUser.setSocketToken(socketToken);
                currentUser.setIdentityAdmin(identityAdmin);

                currentUser.setCompanyId(companyId);

                currentUser.setVCount(vCount);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return currentUser;
    }

    public static void saveUser(Context context, UserInfo userInfo)
    {

        try
        {
            SharedPreferences preferences = context.getSharedPreferences("loginUser", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = preferences.edit();

            // Role, pinned, vip, headImagePath and sortKey are not written, so loadUser cannot
            // restore them.
            editor.putInt("gender", userInfo.getGender());

            // Passing a null userId makes putString remove the "ID" key. After that, loadUser
            // leaves currentUser as it was.
            editor.putString("ID", userInfo.getUserId());
            editor.putString("nickName", userInfo.getNickname());
            editor.putString("remark", userInfo.getRemark());
            editor.putString("headImg", userInfo.getHeadImg());
            editor.putString("signature", userInfo.getSignature());
            editor.putString("loginName", userInfo.getLoginName());
            editor.putString("Token", userInfo.getToken());
            editor.putString("socketToken", userInfo.getSocketToken());

            editor.putInt("vCount", userInfo.getVCount());
            editor.putString("companyId", userInfo.getCompanyId());
            editor.putBoolean("identityAdmin", userInfo.isIdentityAdmin());

            // commit writes before returning. An exception here is printed, and nothing is
            // rethrown to the caller.
            editor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
