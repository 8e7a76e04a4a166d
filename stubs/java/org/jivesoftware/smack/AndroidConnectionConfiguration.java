/*
 * Stand-in for asmack's AndroidConnectionConfiguration, which no registry serves: a connection
 * configuration for a host, port and service name, as smack's own is on this JVM.
 */
package org.jivesoftware.smack;

public class AndroidConnectionConfiguration extends ConnectionConfiguration {

	public AndroidConnectionConfiguration(String host, int port, String serviceName) {
		super(host, port, serviceName);
	}
}
