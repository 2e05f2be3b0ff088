/*
 * Mutable holder of three strings. It is filled either by the three-argument constructor or by the
 * no-arg constructor and the setters, and no field is checked.
 */
package com.solvodor.zrt.data.bean;

/**
 * A shared bell as carried in a share code. The JSON names uid, account and pwd are the wire
 * format; fastjson needs the no-arg constructor to read it back.
 */
public class ShareObject {
	private String uid;
	private String account;
	private String pwd;

	public ShareObject() {
	}

	/**
	 * The arguments are stored as given, nulls included.
	 */
	public ShareObject(String uid, String account, String pwd) {
		this.uid = uid;
		this.account = account;
		this.pwd = pwd;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
}
