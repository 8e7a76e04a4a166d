/*
 * Process-wide application object holding session state shared by the app's components. It keeps
 * screen and connection flags, the current room id, a notification count and a gold total, maps
 * keyed by profile enums, and sets of online users and room occupants. Components reach it by
 * casting getApplicationContext(), as the push service does. getMainValue and getSubValue split
 * hyphen-joined values into their first and last parts.
 */
package kr.co.syviro.mobi.sospecial;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kr.co.syviro.mobi.sospecial.holder.LoveRequestInfo;
import kr.co.syviro.mobi.sospecial.util.Const;

public class SspApplication extends Application {
	
	/**
	 * Defaults to true, so until something updates it, callers such as the push service treat the
	 * screen as on.
	 */
	private boolean wasScreenOn = true;
	private boolean connectionLost = false;
	private String roomIdentifier;
	private String appAlive;
	/**
	 * Null until onCreate runs; setGlobalContext appends, so the same context can be added more
	 * than once.
	 */
	private ArrayList<Context> globalContext;
	public Const.KinderUserType kinderUserType = Const.KinderUserType.PARENT;
	private int totalNotiCount;
	private int totalGold = 0;
	public HashMap<ProfileData, String> profileData = new HashMap<ProfileData, String>();
	public HashMap<Exposure, String> exposureData = new HashMap<Exposure, String>();
	public HashMap<ProfileData, String> searchData = new HashMap<ProfileData, String>();
	public HashMap<MoreData, String> moreData = new HashMap<MoreData, String>();
	/**
	 * Sets ignore duplicates: adding a user twice and removing once leaves them absent.
	 */
	private Set<String> currentOnlineUser = new HashSet<String>();
	private Set<String> currentOccupants = new HashSet<String>();
	private LoveRequestInfo mSelLoveRequestInfo;

	/**
	 * ProfileData has 14 keys; MoreData and Exposure are subsets of its names but separate types,
	 * so their map keys are not interchangeable.
	 */
	public static enum ProfileData {
		SEX,
		AGE,
		HEIGHT,
		WEIGHT,
		LOCATION,
		JOB,
		BLOOD,
		ACADEMIC,
		INCOME,
		HOUSE,
		CAR,
		SMOKING,
		DRINKING,
		RELIGION
	};
	
	public static enum MoreData {
		LOCATION,
		JOB,
		ACADEMIC,
		HOUSE,
		CAR,
		SMOKING,
		DRINKING,
		RELIGION
	};
	
	public static enum Exposure {
		ACADEMIC,
		INCOME,
		HOUSE,
		CAR,
		SMOKING,
		DRINKING,
		RELIGION
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		globalContext = new ArrayList<Context>();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}
	
	public boolean isWasScreenOn(){
		return wasScreenOn;
	}

	public void setWasScreenOn(boolean wasScreenOn){
		this.wasScreenOn = wasScreenOn;
	}
	
	
	public boolean isConnectionLost(){
		return connectionLost;
	}

	public void setConnectionLost(boolean connectionLost){
		this.connectionLost = connectionLost;
	}
	
	public String getRoomIdentifier(){
		return roomIdentifier;
	}

	public void setRoomIdentifier(String roomIdentifier){
		this.roomIdentifier = roomIdentifier;
	}

	public String getAppAlive(){
		return appAlive;
	}

	public void setAppAlive(String appAlive){
		this.appAlive = appAlive;
	}

	
	public ArrayList<Context> getGlobalContext(){
		return globalContext;
	}

	public void setGlobalContext(Context c){
		globalContext.add(c);
	}
	
	public int getTotalNotiCount() {
		return totalNotiCount;
	}
	
	/**
	 * Adds or subtracts a delta from the running total; nothing stops it going below zero.
	 */
	public void addTotalNotiCount(int totalNotiCount) {
		this.totalNotiCount += totalNotiCount;
	}
	
	public void delTotalNotiCount(int totalNotiCount) {
		this.totalNotiCount -= totalNotiCount;
	}
	
	public int getGOLD() {
		return totalGold;
	}
	
	public void setGOLD(int totalGold) {
		this.totalGold = totalGold;
	}
	
	public void addOnlineUser(String userid) {
		currentOnlineUser.add(userid);
	}
	
	public void removeOnlineUser(String userid) {
		currentOnlineUser.remove(userid);
	}
	
	public void addOccupantUser(String userid) {
		currentOccupants.add(userid);
	}
	
	public void removeOccupantUser(String userid) {
		currentOccupants.remove(userid);
	}
	
	public void removeAllOnlines() {
		currentOnlineUser.clear();
	}
	
	public void removeAllOccupants() {
		currentOccupants.clear();
	}
	
	/**
	 * Returns the shared set itself, so changes made by the caller affect every other reader.
	 */
	public Set<String> getCurrentOnlineUser() {
		return currentOnlineUser;
	}
	
	public Set<String> getCurrentOccupants() {
		return currentOccupants;
	}

	public LoveRequestInfo getSelLoveRequestInfo() {
		return mSelLoveRequestInfo;
	}

	public void setSelLoveRequestInfo(LoveRequestInfo mSelLoveRequestInfo) {
		this.mSelLoveRequestInfo = mSelLoveRequestInfo;
	}
	
	/**
	 * Returns the part before the first hyphen; "A-B-C" gives "A", a string with no hyphen comes
	 * back unchanged, and "-B" gives "".
	 */
	public String getMainValue(String str){
		if(str.contains("-")){
			String[] ary = str.split("-");
			str = ary[0];
		}
		return str;
	}
	
	/**
	 * Returns the part after the last hyphen, or "" if there is none; "A-B-C" gives "C", and "A-"
	 * gives "" because split drops trailing empty strings.
	 */
	public String getSubValue(String str){
		String[] strAry = str.split("-");
		int length = strAry.length;
		String subVal = "";
		if(length > 1){
			subVal = strAry[length-1];
		}
		return subVal;
	}
	
}
