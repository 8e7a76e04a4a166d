/*
 * Groups shared string keys with the enums naming kinder tab, user, adapter and detail kinds;
 * nothing here has behavior, only names and a fixed declaration order.
 */
package kr.co.syviro.mobi.sospecial.util;

public class Const {
	public static final String TYPE = "type";
	public static final String ADAPTER_TYPE = "adapter_type";
	public static final String DETAIL_TYPE = "detail_type";
	public static final String DATA = "data";

	public enum KinderTabType {
		NEWS, MY_CHILDREN, ANGEL, MAP
	}

	public enum KinderUserType {
		DIRECTOR, TEACHER, PARENT, VISITOR
	}

	public enum AdapterType {
		PHOTO, MY_CHILDREN
	}

	public enum KinderDetailType {
		KINDER_INFO, TEACHER_INFO, CHILDREN_INFO, JOURNAL, PHOTO, MY_CHILDREN, MAP, ANGEL, WRITE_NOTIFICATION, UPLOAD_PHOTO, UPLOAD_ANGEL, ADD_CHILDREN, GET_PHOTO
	}
}
