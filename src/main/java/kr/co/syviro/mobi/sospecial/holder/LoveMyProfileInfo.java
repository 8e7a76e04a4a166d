/*
 * Holds the user's own profile as three string-keyed maps inside one shared instance that
 * getInstance creates on first use; callers store entries by key, read them back one at a time, or
 * take a whole map.
 */
package kr.co.syviro.mobi.sospecial.holder;

import java.util.HashMap;

public class LoveMyProfileInfo {

	private HashMap<String, Object> essentialInfo = new HashMap<String, Object>();
	private HashMap<String, Object> optionalInfo = new HashMap<String, Object>();
	private HashMap<String, Object> additionalInfo = new HashMap<String, Object>();

	private static LoveMyProfileInfo mMyInfo;

	public static LoveMyProfileInfo getInstance() {
		if (mMyInfo == null) {
			mMyInfo = new LoveMyProfileInfo();
		}
		return mMyInfo;
	}

	private LoveMyProfileInfo() {
	}

	public void addEssentialInfo(String key, Object value) {
		essentialInfo.put(key, value);
	}

	public void addOptionalInfo(String key, Object value) {
		optionalInfo.put(key, value);
	}

	/**
	 * Accepts only String values, though the map itself holds Object like the other two.
	 */
	public void addAdditionalInfo(String key, String value) {
		additionalInfo.put(key, value);
	}

	public Object getEssentialInfo(String key) {
		return essentialInfo.get(key);
	}

	public Object getOptionalInfo(String key) {
		return optionalInfo.get(key);
	}

	public Object getAdditionalInfo(String key) {
		return additionalInfo.get(key);
	}

	/**
	 * Returns the live map, not a copy, so changes made by the caller show up in later lookups.
	 */
	public HashMap<String, Object> getTotalEssentialInformation() {

		return essentialInfo;

	}

	public HashMap<String, Object> getTotalOptionalInformation() {

		return optionalInfo;

	}

	public HashMap<String, Object> getTotalAdditionalInformation() {

		return additionalInfo;

	}

}
