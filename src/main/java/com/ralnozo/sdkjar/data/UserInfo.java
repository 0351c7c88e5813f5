/*
 * Describes a user, including the one that LoginStore saves and loads, and supports sorting and
 * searching lists of users. Setting the nickname derives a pinyin search key without spaces and a
 * first-letter sort key through SdkUtils. sortComparator orders users by that sort key, and
 * matchesKeyword searches the nickname and the search key. copy builds a partial duplicate through
 * the setters.
 */
package com.ralnozo.sdkjar.data;

import android.annotation.SuppressLint;

import com.ralnozo.sdkjar.im.SdkUtils;

import java.io.Serializable;
import java.util.Comparator;

public class UserInfo implements Serializable
{
    /**
     * Orders users by sortKey; a null key sorts as an empty one, before the others.
     */
    public static Comparator<UserInfo> sortComparator = new Comparator()
    {
        public int compare(Object o1, Object o2)
        {
            // The raw Comparator receives Objects and casts them here, outside the try below.
            // Anything that is not a UserInfo throws ClassCastException to the caller.
            return compareUsers((UserInfo) o1, (UserInfo) o2);
        }

        public int compareUsers(UserInfo e1, UserInfo e2)
        {
            try
            {
                // String.compareTo is case-sensitive and compares UTF-16 code units, so "b" sorts
                // after "Z". A null user throws inside the try, and the pair counts as equal with
                // 0.
                return (e1.getSortKey() == null ? "" : e1.getSortKey()).compareTo(e2.getSortKey() == null ? "" : e2.getSortKey());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return 0;
        }
    };
    private int role;
    private boolean identityAdmin;
    /**
     * Starts at -1, while LoginStore.loadUser supplies 0 when no gender is stored.
     */
    private int gender = -1;
    private String nickname = "";
    private String headImg = "";
    /**
     * userId, remark, loginName, signature and sortKey start as null, while the other strings
     * start empty.
     */
    private String userId;
    private String remark;
    private String loginName;
    private String signature;
    private String headImagePath = "";
    private String token = "";
    private String socketToken = "";
    private String sortKey;
    private boolean pinned = false;
    private boolean vip = false;
    private String companyId = "";
    private int vCount = 0;
    private String searchKey = "";

    public void setRole(int role)
    {
        this.role = role;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public void setIdentityAdmin(boolean identityAdmin)
    {
        this.identityAdmin = identityAdmin;
    }

    public boolean isIdentityAdmin()
    {
        return identityAdmin;
    }

    public int getRole()
    {
        return role;
    }

    public void setGender(int gender)
    {
        this.gender = gender;
    }

    // Also derives the search key and the sort key from the nickname.
    public void setNickname(String nickname)
    {
        this.nickname = nickname;
        try
        {
            // If toPinyin throws, neither key changes. If getFirstLetter throws, searchKey is
            // updated but sortKey keeps its old value. In both cases nickname is already updated.
            setSearchKey(SdkUtils.toPinyin(nickname));

            sortKey = SdkUtils.getFirstLetter(nickname);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setPinned(boolean pinned)
    {
        this.pinned = pinned;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setVCount(int vCount)
    {
        this.vCount = vCount;
    }

    public void setRemark(String remark)
    {
        this.remark = remark;
    }

    public void setVip(boolean vip)
    {
        this.vip = vip;
    }

    public int getGender()
    {
        return gender;
    }

    public void setHeadImg(String headImg)
    {
        this.headImg = headImg;
    }

    public String getNickname()
    {
        return nickname;
    }

    public void setSortKey(String sortKey)
    {
        this.sortKey = sortKey;
    }

    public String getRemark()
    {
        return remark;
    }

    public void setHeadImagePath(String headImagePath)
    {
        this.headImagePath = headImagePath;
    }

    public String getHeadImg()
    {
        return headImg;
    }

    public void setSignature(String signature)
    {
        this.signature = signature;
    }

    public String getSortKey()
    {
        return sortKey;
    }

    public void setLoginName(String loginName)
    {
        this.loginName = loginName;
    }

    public String getHeadImagePath()
    {
        return headImagePath;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public String getSignature()
    {
        return signature;
    }

    public void setCompanyId(String companyId)
    {
        this.companyId = companyId;
    }

    public String getLoginName()
    {
        return loginName;
    }

    public void setSearchKey(String searchKey)
    {
        try
        {
            // Only ASCII spaces are removed. A null key throws here, is caught, and null is
            // stored; matchesKeyword then returns false unless the nickname matched first.
            searchKey = searchKey.replaceAll(" ", "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        this.searchKey = searchKey;
    }

    public String getToken()
    {
        return token;
    }

    public void setSocketToken(String socketToken)
    {
        this.socketToken = socketToken;
    }

    public boolean isPinned()
    {
        return pinned;
    }

    @SuppressLint("DefaultLocale")
    public boolean matchesKeyword(String keyword)
    {
        try
        {
            // The keyword loses its spaces but keeps its case. For example, searchKey "ZhangSan"
            // with keyword "zhang san" becomes "zhangsan" and matches only through toLowerCase.
            keyword = keyword.replaceAll(" ", "");

            if (nickname.contains(keyword))
                return true;

            // Nickname "Li Ming" with keyword "Li Ming" matches only here, because the keyword was
            // reduced to "LiMing".
            if (nickname.replaceAll(" ", "").contains(keyword))
                return true;

            if (searchKey.contains(keyword))
                return true;

            if (searchKey.toUpperCase().contains(keyword))
                return true;

            if (searchKey.toLowerCase().contains(keyword))
                return true;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    public boolean isVip()
    {
        return vip;
    }

    public String getCompanyId()
    {
        return companyId;
    }

    public int getVCount()
    {
        return vCount;
    }

    public String getSearchKey()
    {
        return searchKey;
    }

    public String getSocketToken()
    {
        return socketToken;
    }

    /**
     * identityAdmin, companyId, vCount and socketToken are not copied and keep their defaults.
     * searchKey is rebuilt from the nickname rather than copied, so a key set directly through
     * setSearchKey is lost.
     */
    public UserInfo copy()
    {
        UserInfo userInfo = new UserInfo();

        try
        {
            userInfo.setPinned(pinned);
            userInfo.setGender(gender);
            userInfo.setHeadImg(headImg);
            userInfo.setUserId(userId);
            userInfo.setHeadImagePath(headImagePath);
            userInfo.setLoginName(loginName);
            userInfo.setToken(token);
            userInfo.setNickname(nickname);
            userInfo.setRemark(remark);
            userInfo.setRole(role);
            userInfo.setVip(vip);
            userInfo.setSignature(signature);
            // This must stay after setNickname, which overwrites sortKey. Here the copy gets back
            // the original sortKey even if it was set by hand.
            userInfo.setSortKey(sortKey);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return userInfo;
    }
}
