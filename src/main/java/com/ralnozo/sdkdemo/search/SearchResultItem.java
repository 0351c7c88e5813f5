/*
 * Holds one search entry, a friend or a group, with its display data and the text it can be
 * matched on. matchesKeyword removes spaces from the key, then looks for it in the nickname, the
 * nickname without spaces, and the pinyin in stored, upper and lower case, and finally in each
 * member. The key itself is not case-folded, so "SAN" matches the pinyin "zhangsan" only through
 * its upper-case form.
 */
package com.ralnozo.sdkdemo.search;

import android.annotation.SuppressLint;

import com.ralnozo.sdkjar.data.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class SearchResultItem {
	//用于显示的数据：
    //用户ID
	private String userId;
	//昵称
	private String nickName;
	//本地头像
	private String imageUrl;
	//头像地址
	private String avatarUrl;
	//个性签名
	private String signature;
	//是否是群组
	private boolean groupChat;
	//成员列表
    private List<UserInfo> members = new ArrayList<>();
	
	//用于搜索的数据：拼音
	private String pinyin = "";
	
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public String getAvatarUrl() {
		return avatarUrl;
	}
	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
	
	public boolean getGroupChat() {
	    return groupChat;
    }
	public void setGroupChat(boolean groupChat) {
        this.groupChat = groupChat;
    }
	
	public void setSignature(String signature) {
        this.signature = signature;
    }
	public void setPinyin(String pinyin) {
	    try {
	        // Stores the pinyin as one run of letters, so a key typed without spaces can match it.
	        pinyin = pinyin.replaceAll(" ", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
		this.pinyin = pinyin;
	}
	
	public void setMembers(List<UserInfo> members) {
        this.members = members;
    }
	
	@SuppressLint("DefaultLocale")
	public boolean matchesKeyword(String key) {
	    try {
	        key = key.replaceAll(" ", "");
            // A null nickname throws here, and the catch makes the method return false.
            if(nickName.contains(key)) {
                return true;
            }
            // Lets a key typed without spaces match a spaced name; "ab" matches "a b".
            if(nickName.replaceAll(" ", "").contains(key)) {
                return true;
            }
            if(pinyin.contains(key)) {
                return true;
            }
            if(pinyin.toUpperCase().contains(key)) {
                return true;
            }
            if(pinyin.toLowerCase().contains(key)) {
                return true;
            }

            // Members are checked last, so a group matches when any member matches, even if its
            // own name and pinyin do not.
            if(members != null && members.size() > 0) {
                for(int  i = 0; i < members.size(); i++) {
                    if(members.get(i).matchesKeyword(key)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	    return false;
	}
}
