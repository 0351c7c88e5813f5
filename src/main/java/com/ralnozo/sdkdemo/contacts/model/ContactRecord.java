/*
 * Holds one contact's name, number, pinyin, type and a space-free search key, and decides whether
 * a typed query matches it. Matching strips spaces from the query and checks the name with and
 * without spaces, the number, and the search key as stored, upper-cased and lower-cased. Any
 * exception, such as a null field, makes the match return false.
 */
package com.ralnozo.sdkdemo.contacts.model;

import android.annotation.SuppressLint;

public class ContactRecord {
	private String name;
	private String number;
	private String pinyin;
	private String searchKey =""; //专门用于快速查找的字段，存入时去除空格
	private int type;
	
	public void setType(int type){
		this.type = type;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getPinyin() {
		return pinyin;
	}
	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}
	public void setSearchKey(String key){
		try {
			// A null key makes replaceAll throw, but the catch carries on and stores null, which
			// can later make matchesQuery fail and return false.
			key = key.replaceAll(" ", ""); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.searchKey = key;
	}
	@SuppressLint("DefaultLocale")
	public boolean matchesQuery(String query) {
		try {
			query = query.replaceAll(" ", "");
			// 为了使查找的时候忽略空格
			if (this.name.contains(query) || this.name.replaceAll(" ", "").contains(query)
					|| this.number.contains(query)
					|| this.searchKey.contains(query)
					|| this.searchKey.toUpperCase().contains(query)
					|| this.searchKey.toLowerCase().contains(query)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	
}
