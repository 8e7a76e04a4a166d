/*
 * Stand-in for asmack's smackx.ping.PingFailedListener, which no registry serves: told when a ping
 * of the server goes unanswered.
 */
package org.jivesoftware.smackx.ping;

public interface PingFailedListener {
	void pingFailed();
}
