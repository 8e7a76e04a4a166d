/*
 * Holds a partner's profile as three maps of details plus a fixed array of five sub-profile
 * images, each handed out through a getter that returns the field itself.
 */
package kr.co.syviro.mobi.sospecial.holder;

import android.graphics.Bitmap;

import java.util.HashMap;

public class LovePartnerProfileInfo {

	private HashMap<String, Object> essentialInfo;
	private HashMap<String, Object> optionalInfo;
	private HashMap<String, String> addtionalInfo;
	/**
	 * Every slot starts null until a caller fills it through the returned array.
	 */
	private Bitmap mSubImg[] = new Bitmap[5];

	public LovePartnerProfileInfo(){

	}

	public LovePartnerProfileInfo(String userid) {
		parseUserInfo();
	}

	private void parseUserInfo() {

	}

	public Bitmap[] getTotalSubProfileImages() {
		return mSubImg;
	}

	public HashMap<String, Object> getTotalEssentialInformation() {

		return essentialInfo;

	}

	public HashMap<String, Object> getTotalOptionalInformation() {

		return optionalInfo;

	}

	public HashMap<String, String> getTotalAdditionalInformation() {

		return addtionalInfo;

	}

}
