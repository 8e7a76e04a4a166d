/*
 * Stand-in for asmack's SmackAndroid, which no registry serves: on Android it sets smack up for the
 * platform. On this JVM smack 3.2.1 configures itself from its own jar, so init only makes sure that
 * has happened, and exit has nothing to release.
 */
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

	private static SmackAndroid sInstance;

	private SmackAndroid() {
		SmackConfiguration.getVersion();
	}

	public static synchronized SmackAndroid init(Context context) {
		if (sInstance == null)
			sInstance = new SmackAndroid();
		return sInstance;
	}

	public void exit() {
	}
}
