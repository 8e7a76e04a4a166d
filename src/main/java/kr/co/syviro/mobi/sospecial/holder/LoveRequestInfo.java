/*
 * Carries the state of one request between the user and a partner: depth reached versus total
 * depth, match rate, progress, the two IDs and a hot flag, plus position-keyed nodes. Nodes are
 * added with addNodes, and the partner's URL is read from the node whose key equals totalDepth.
 */
package kr.co.syviro.mobi.sospecial.holder;

import android.util.SparseArray;

import java.io.Serializable;

/**
 * Serializable without its nodes: the SparseArray of nodes is not serializable, so it is left out.
 */
public class LoveRequestInfo implements Serializable {

	/**
	 * Fixed so that streams written by this class stay readable while the field set remains
	 * compatible.
	 */
	private static final long serialVersionUID = 8457642066115892585L;

	private int currentDepth;
	private int totalDepth;
	private int matchRate;
	private int progress;
	private int mUserPos;

	// 자신이 호출
	private String startID;
	// 친구가 호출
	private String partnerID;

	private boolean isHot;

	/**
	 * A deserialized copy holds null here, because Java does not rerun field initializers for a
	 * Serializable class when reading it back.
	 */
	private transient SparseArray<LoveRequestNode> mNodes = new SparseArray<LoveRequestNode>();

	public LoveRequestInfo() {

		setCurrentDepth(0);
		setTotalDepth(0);
		setMatchRate(0);
		setProgress(0);
		setHot(false);

	}

	/**
	 * totalDepth and matchRate stay 0 with this constructor.
	 */
	public LoveRequestInfo(int currentDepth, int progress, String startID,
			String partnerID) {

		setCurrentDepth(currentDepth);
		setProgress(progress);
		setStartID(startID);
		setPartnerID(partnerID);

	}

	public LoveRequestInfo(int currentDepth, int totalDepth, int progress) {

		setCurrentDepth(currentDepth);
		setTotalDepth(totalDepth);
		setProgress(progress);

	}

	public LoveRequestInfo(int currentDepth, int totalDepth, int matchRate,
			int progress, String startID, String partnerID) {

		setCurrentDepth(currentDepth);
		setTotalDepth(totalDepth);
		setMatchRate(matchRate);
		setProgress(progress);
		setStartID(startID);
		setPartnerID(partnerID);

	}

	public int getCurrentDepth() {
		return currentDepth;
	}

	public void setCurrentDepth(int currentDepth) {
		this.currentDepth = currentDepth;
	}

	public int getTotalDepth() {
		return totalDepth;
	}

	public void setTotalDepth(int totalDepth) {
		this.totalDepth = totalDepth;
	}

	public int getMatchRate() {
		return matchRate;
	}

	public void setMatchRate(int matchRate) {
		this.matchRate = matchRate;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public SparseArray<LoveRequestNode> getNodes() {
		return mNodes;
	}

	/**
	 * put replaces any node already stored at pos.
	 */
	public void addNodes(int pos, LoveRequestNode node) {
		mNodes.put(pos, node);
	}

	/**
	 * A node must exist at key totalDepth or this throws NullPointerException; with totalDepth 3
	 * it reads the node added by addNodes(3, node).
	 */
	public String getPartnerUrl() {
		return mNodes.get(totalDepth).getUrl();
	}

	public String getPartnerID() {
		return partnerID;
	}

	public void setPartnerID(String partnerID) {
		this.partnerID = partnerID;
	}

	public String getStartID() {
		return startID;
	}

	public void setStartID(String startID) {
		this.startID = startID;
	}

	public int getUserPos() {
		return mUserPos;
	}

	public void setUserPos(int mUserPos) {
		this.mUserPos = mUserPos;
	}

	public boolean isHot() {
		return isHot;
	}

	public void setHot(boolean isHot) {
		this.isHot = isHot;
	}

}
