/*
 * Holds one draft: a conversation id, its text and whether the conversation is a group chat.
 * DraftStore matches entries on the id and the group flag together.
 */
package com.ralnozo.sdkdemo.customserver.draft;

/** 草稿实体类 */
public class DraftEntry {
	//草稿的id
	private String id;
	//草稿的内容
	private String content;
	//是否是群聊
	private boolean isGroupChat;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isGroupChat() {
		return isGroupChat;
	}

	public void setGroupChat(boolean isGroupChat) {
		this.isGroupChat = isGroupChat;
	}
}
