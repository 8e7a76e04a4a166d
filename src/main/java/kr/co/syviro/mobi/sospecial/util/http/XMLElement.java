/*
 * Holds one parsed answer. The setters overwrite single string fields and allowSearch, while
 * addFriendids, addProfileUrl and addServices append to lists, so repeated elements accumulate in
 * call order. A string the parser never sets stays null.
 */
package kr.co.syviro.mobi.sospecial.util.http;

import java.util.ArrayList;

/**
 * One answer of the server's XML dialect, as XMLParser fills it.
 */
public class XMLElement {

	private String seq;
	private String userid;
	private String cmd;
	private String result;
	private String code;
	private String desc;
	private String origImg;
	private String thumImg;
	private String type;
	private String item;
	private String appType;
	private String osType;
	private String curVersion;
	private String lastVersion;
	private String password;
	private String duplicatedId;
	private String service;
	/**
	 * Stays false unless setAllowSearch is called.
	 */
	private boolean allowSearch;
	private String oldProfileMessage;
	private String newProfileMessage;
	/**
	 * The lists are created with the object, so they are never null and adding needs no check;
	 * duplicates are kept.
	 */
	private ArrayList<String> friendids = new ArrayList<String>();
	private ArrayList<String> profileUrls = new ArrayList<String>();
	private ArrayList<String> services = new ArrayList<String>();

	/**
	 * Each setter replaces the previous value, so if a value is set twice the last call wins.
	 */
	public void setSeq(String seq) {
		this.seq = seq;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setOldProfileMessage(String oldProfileMessage) {
		this.oldProfileMessage = oldProfileMessage;
	}

	public void setNewProfileMessage(String newProfileMessage) {
		this.newProfileMessage = newProfileMessage;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setOrigImg(String origImg) {
		this.origImg = origImg;
	}

	public void setThumImg(String thumImg) {
		this.thumImg = thumImg;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public void setCurVersion(String curVersion) {
		this.curVersion = curVersion;
	}

	public void setLastVersion(String lastVersion) {
		this.lastVersion = lastVersion;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDuplicatedId(String duplicatedId) {
		this.duplicatedId = duplicatedId;
	}

	public void setService(String service) {
		this.service = service;
	}

	public void setAllowSearch(boolean allowSearch) {
		this.allowSearch = allowSearch;
	}

	/**
	 * Appends with no duplicate check, so the list keeps every value in the order added.
	 */
	public void addFriendids(String value) {
		friendids.add(value);
	}

	public void addProfileUrl(String value) {
		profileUrls.add(value);
	}

	public void addServices(String value) {
		services.add(value);
	}
}
