/*
 * Data holder for one group chat: the server's fields, the member list, and the user's
 * do-not-disturb choice. Every string field starts as "", and members starts as an empty list, so
 * a new instance can be searched or counted without a null check. findMember is the only logic: a
 * linear scan of members by user id.
 */
package com.ralnozo.sdk.model;

import android.text.TextUtils;

import com.ralnozo.sdkjar.data.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A group chat: the server's group info (id, name, owner, number, head image) with its members
 * and the user's own settings for it.
 */
public class GroupInfo {
    private String groupId = "";
    private String name = "";
    private String headImg = "";
    private String headImagePath = "";
    private String ownerId = "";
    private String groupNum = "";
    private String remark = "";
    private String signature = "";
    /**
     * memberIds is a separate string; nothing here keeps it in step with the members list.
     */
    private String memberIds = "";
    private int gtype;
    private int maxPeople;
    /**
     * Written both by setNotDisturb and by setEnabled, so isNotDisturb reports whichever ran last.
     */
    private boolean notDisturb;
    private List<UserInfo> members = new ArrayList<>();

    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getHeadImg() { return headImg; }
    public void setHeadImg(String headImg) { this.headImg = headImg; }
    public String getHeadImagePath() { return headImagePath; }
    public void setHeadImagePath(String headImagePath) { this.headImagePath = headImagePath; }
    public String getOwnerId() { return ownerId; }
    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
    public String getGroupNum() { return groupNum; }
    public void setGroupNum(String groupNum) { this.groupNum = groupNum; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
    public String getMemberIds() { return memberIds; }
    public void setMemberIds(String memberIds) { this.memberIds = memberIds; }
    public int getGtype() { return gtype; }
    public void setGtype(int gtype) { this.gtype = gtype; }
    public int getMaxPeople() { return maxPeople; }
    public void setMaxPeople(int maxPeople) { this.maxPeople = maxPeople; }
    public boolean isNotDisturb() { return notDisturb; }
    public void setNotDisturb(boolean notDisturb) { this.notDisturb = notDisturb; }
    /** The server's gState: the user's do-not-disturb for this group. */
    public void setEnabled(boolean enabled) { this.notDisturb = enabled; }
    public List<UserInfo> getMembers() { return members; }
    /**
     * Stores the caller's list itself, so later changes to that list show here; passing null makes
     * findMember and getMembers().size() throw.
     */
    public void setMembers(List<UserInfo> members) { this.members = members; }

    /** The member with this user id, or null. */
    public UserInfo findMember(String userId) {
        // Ids are compared with TextUtils.equals, and the first member with a matching id is
        // returned.
        for (UserInfo member : members) {
            if (TextUtils.equals(member.getUserId(), userId)) {
                return member;
            }
        }
        // Null when no member has this id, including when members is empty.
        return null;
    }
}
