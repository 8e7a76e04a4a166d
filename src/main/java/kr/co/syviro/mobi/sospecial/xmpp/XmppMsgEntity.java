package kr.co.syviro.mobi.sospecial.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One chat message on its way from the XMPP connection or a push to the screens, carried as the
 * extra "entity". An empty from means the message was sent by this user; time is a 14-digit
 * stamp.
 */
public class XmppMsgEntity implements Parcelable {

	/**
	 * Fields that are never set stay "" (selfIdx stays "0").
	 */
	public String roomid = "";
	public String from = "";
	public String message = "";
	public String time = "";
	public String sent = "";
	public String read = "";
	public String selfIdx = "0";
	public String notiid = "";

	public XmppMsgEntity() {
	}

	public String getRoomid() {
		return roomid;
	}

	public void setRoomid(String roomid) {
		this.roomid = roomid;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setSent(String sent) {
		this.sent = sent;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// All eight fields travel as one string array in this order. createFromParcel reads them
		// back by index, so both lists must change together.
		out.writeStringArray(new String[] { roomid, from, message, time, sent, read, selfIdx, notiid });
	}

	public static final Parcelable.Creator<XmppMsgEntity> CREATOR = new Parcelable.Creator<XmppMsgEntity>() {
		public XmppMsgEntity createFromParcel(Parcel in) {
			// The array must hold the eight fields written by writeToParcel. A shorter one throws
			// ArrayIndexOutOfBoundsException.
			String[] fields = in.createStringArray();
			XmppMsgEntity entity = new XmppMsgEntity();
			entity.roomid = fields[0];
			entity.from = fields[1];
			entity.message = fields[2];
			entity.time = fields[3];
			entity.sent = fields[4];
			entity.read = fields[5];
			entity.selfIdx = fields[6];
			entity.notiid = fields[7];
			return entity;
		}

		public XmppMsgEntity[] newArray(int size) {
			return new XmppMsgEntity[size];
		}
	};
}
