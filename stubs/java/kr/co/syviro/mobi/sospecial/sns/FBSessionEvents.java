/*
 * Stand-in for the vendored Facebook SDK's session events, which no registry serves: the listener
 * types the invite screen implements.
 */
package kr.co.syviro.mobi.sospecial.sns;

public class FBSessionEvents {

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}
}
