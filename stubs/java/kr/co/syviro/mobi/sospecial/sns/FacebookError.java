/*
 * Stand-in for the vendored Facebook SDK's FacebookError, which no registry serves.
 */
package kr.co.syviro.mobi.sospecial.sns;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
