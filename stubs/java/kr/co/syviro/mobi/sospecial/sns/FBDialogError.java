/*
 * Stand-in for the vendored Facebook SDK's dialog error, which no registry serves.
 */
package kr.co.syviro.mobi.sospecial.sns;

public class FBDialogError extends Exception {
	private static final long serialVersionUID = 1L;

	public FBDialogError(String message) {
		super(message);
	}
}
