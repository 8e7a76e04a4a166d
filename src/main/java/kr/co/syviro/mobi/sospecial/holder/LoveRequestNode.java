package kr.co.syviro.mobi.sospecial.holder;

/**
 * One person on a connection request's chain of friends: id, profile picture and the state of the
 * request at that person (the server's current_status).
 */
public class LoveRequestNode {

	/**
	 * Set once in the constructor; there are no setters.
	 */
	private String userId;
	private String url;
	private int status;

	/**
	 * Status is 0 when the caller gives none.
	 */
	public LoveRequestNode(String userId, String url) {
		this(userId, url, 0);
	}

	public LoveRequestNode(String userId, String url, int status) {
		this.userId = userId;
		this.url = url;
		this.status = status;
	}

	public String getUserId() {
		return userId;
	}

	public String getUrl() {
		return url;
	}

	public int getStatus() {
		return status;
	}
}
