package com.ralnozo.sdkjar;

import com.ralnozo.sdkjar.data.UserInfo;

public interface UserInfoListener
{
    /**
     * 获取用户信息回调
     * @param user UserInfo 
     * @see com.ralnozo.sdkjar.data.UserInfo
     */
    void onUserInfo(UserInfo user);

    /**
     * 获取用户信息失败
     * @param failue 失败回调
     */
    void onFailure(String failue);
}
