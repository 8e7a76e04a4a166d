/*
 * Shows a list of love-connection requests, drawing each one as a chain of nodes through
 * LoveNodeCreator, with optional section titles and an edit mode that swaps the arrow for a delete
 * icon. The mFrom value fixed at construction picks the layout: 0 shows a sent request with its
 * match rate, and any other value shows a received request indented and without match widgets.
 * getView creates a fresh node creator for every row and stores it in a field that the
 * node-filling helpers then read. For that reason the helpers only work during the getView call
 * that has just set it.
 */
package kr.co.syviro.mobi.sospecial.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.holder.LoveRequestInfo;
import kr.co.syviro.mobi.sospecial.holder.LoveRequestNode;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.util.ImageLoader;
import kr.co.syviro.mobi.sospecial.util.ResolutionUtils;
import kr.co.syviro.mobi.sospecial.widget.LoveNodeCreator;

public class LoveConnectListAdapter extends ArrayAdapter<LoveRequestInfo> {

    /**
     * getCount, getItem and removeSelectedItem all work on this list directly, so a change made to
     * it only shows after notifyDataSetChanged.
     */
    public ArrayList<LoveRequestInfo> mReceiveRequestInfo;
    private LayoutInflater mInflater;
    private Context mContext;
    private int mResource;
    private int mFrom;
    private ImageLoader mImageLoader;
    /**
     * Replaced on every getView call and read by the show helpers and setUserIDAtTextView, so it
     * always points at the row being drawn most recently.
     */
    private LoveNodeCreator nodeCreator;
    /**
     * When true, getView ends each row in delete mode, hiding the arrow and showing the delete
     * icon.
     */
    private boolean edittable;
    /**
     * Maps a row position to a section title; getView reads it for every row, so it must be set
     * through addSectionTitle before the list is drawn.
     */
    private SparseArray<String> mSectionList;

    public LoveConnectListAdapter(Context context, int resource, ArrayList<LoveRequestInfo> req, int from) {
        super(context, resource, req);

        mFrom = from;
        mContext = context;
        mResource = resource;
        mInflater = LayoutInflater.from(mContext);
        mReceiveRequestInfo = req;
        // Profile pictures load with the talk-history placeholder drawable and a 50 dp size
        // converted to pixels for this screen.
        mImageLoader = new ImageLoader(mContext, R.drawable.talk_history_profilepic, ResolutionUtils.convertDipToPx(mContext, 50));
    }

    /**
     * total is ignored.
     */
    public LoveConnectListAdapter(Context context, int resources, ArrayList<LoveRequestInfo> connInfo, int total, int from) {
        super(context, resources, connInfo);

        // Same setup as the four-argument constructor, so both build the same adapter for the same
        // list, resource and mFrom.
        mFrom = from;
        mContext = context;
        mResource = resources;
        mInflater = LayoutInflater.from(mContext);
        mReceiveRequestInfo = connInfo;
        mImageLoader = new ImageLoader(mContext, R.drawable.talk_history_profilepic, ResolutionUtils.convertDipToPx(mContext, 50));
    }

    @Override
    public int getCount() {
        return mReceiveRequestInfo.size();
    }

    @Override
    public LoveRequestInfo getItem(int position) {
        return mReceiveRequestInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so after removeSelectedItem every later row's id drops by one.
        return position;
    }

    public void setEditMode(boolean editMode) {
        edittable = editMode;
        notifyDataSetChanged();
    }

    /**
     * The position must be from 0 to getCount() - 1, or ArrayList.remove throws
     * IndexOutOfBoundsException.
     */
    public void removeSelectedItem(int position) {
        mReceiveRequestInfo.remove(position);
        notifyDataSetChanged();
    }

    public void addSectionTitle(SparseArray<String> sectionList) {
        mSectionList = sectionList;
        notifyDataSetChanged();
    }

    /**
     * Fills one node of a sent request: labels node 0 as "me", shows the picture frame at idx,
     * starts a picture load when the URL is usable and writes the node's user id at idx.
     */
    private void showSentReqNodeInformation(SparseArray<LoveRequestNode> nodesInfo, int idx, View view, LoveRequestInfo item) {
        String url = nodesInfo.get(idx).getUrl();
        String userid = nodesInfo.get(idx).getUserId();

        nodeCreator.getTextViewAtPosition(0).setText(R.string.me);

        nodeCreator.getImageBackgroundViewAtPosition(idx).setVisibility(View.VISIBLE);
        // No load starts when the URL is null, empty or the literal text "null".
        if (url != null && !url.equals("null") && !url.equals("")) {
            mImageLoader.displayImage(SspTools.getSspProfileImageUrl(url, true), nodeCreator.getImageViewAtPosition(idx));
        }

        setUserIDAtTextView(userid, idx);
    }

    /**
     * Works like the sent version, except that the "me" label goes on mIdx, the viewer's own node,
     * and not on node 0.
     */
    private void showRecvReqNodeInformation(SparseArray<LoveRequestNode> nodesInfo, int idx, int mIdx) {
        String url = nodesInfo.get(idx).getUrl();
        String userid = nodesInfo.get(idx).getUserId();

        nodeCreator.getTextViewAtPosition(mIdx).setText(R.string.me);

        nodeCreator.getImageBackgroundViewAtPosition(idx).setVisibility(View.VISIBLE);
        if (url != null && !url.equals("null") && !url.equals("")) {
            mImageLoader.displayImage(SspTools.getSspProfileImageUrl(url, true), nodeCreator.getImageViewAtPosition(idx));
        }

        setUserIDAtTextView(userid, idx);
    }

    @Override
    public View getView(int position, View newView, ViewGroup parent) {
        NodeHolder holder;
        LoveRequestInfo item = getItem(position);

        if (newView == null) {
            newView = mInflater.inflate(mResource, parent, false);
            holder = new NodeHolder();

            holder.del = newView.findViewById(R.id.iv_del);
            holder.node = newView.findViewById(R.id.view_nodes);
            holder.requestRow = newView.findViewById(R.id.rv_request_row);
            holder.go = (ImageView) newView.findViewById(R.id.iv_go);
            holder.matchRate = (LinearLayout) newView.findViewById(R.id.lv_sent_rate);
            holder.tvMatchRate = (TextView) newView.findViewById(R.id.tv_sent_rate);
            holder.tvSent = (TextView) newView.findViewById(R.id.tv_sent_match);
            holder.section = (TextView) newView.findViewById(R.id.tv_section_title);
            holder.rootView = newView.findViewById(R.id.love_request_row);

            newView.setTag(holder);
        } else {
            holder = (NodeHolder) newView.getTag();
        }

        // Created again for each row and bound to the holder's node container, before any helper
        // below reads nodeCreator.
        nodeCreator = new LoveNodeCreator(mContext, holder.node, item.getPartnerID(), item.getTotalDepth());

        nodeCreator.setViewById();
        nodeCreator.setTotalDepth(item.getTotalDepth());
        nodeCreator.createConnectedNode(item.getProgress(), item.getCurrentDepth());

        // Reset to GONE first because a recycled row may still show the title of an earlier
        // position.
        holder.section.setVisibility(View.GONE);
        String sectionTitle = mSectionList.get(position);
        if (!TextUtils.isEmpty(sectionTitle)) {
            holder.section.setText(sectionTitle);
            holder.section.setVisibility(View.VISIBLE);
        }

        SparseArray<LoveRequestNode> nodesInfo = item.getNodes();
        int mIndex = item.getUserPos();
        int totalDepth = item.getTotalDepth();

        String userid = nodesInfo.get(mIndex).getUserId();
        if (userid.equals(ConfigurationManager.USERJID)) {
            mContext.getString(R.string.me);
        }

        // Sent list: the match rate is shown with a percent sign, so 75 becomes "75%", and only
        // node 1 and the last node (totalDepth) are filled.
        if (mFrom == 0) {
            holder.tvMatchRate.setText(new StringBuilder(String.valueOf(item.getMatchRate())).append("%").toString());
            holder.tvSent.setText("Match");
            showSentReqNodeInformation(nodesInfo, 1, holder.node, item);
            showSentReqNodeInformation(nodesInfo, totalDepth, holder.node, item);
        } else {

            // Received list: the match widgets are hidden, and the row is indented by 20 dp in
            // pixels through its existing layout params.
            holder.tvSent.setVisibility(View.GONE);
            holder.matchRate.setVisibility(View.GONE);
            holder.tvMatchRate.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.requestRow.getLayoutParams();
            params.leftMargin = ResolutionUtils.convertDipToPx(mContext, 20);

            LoveRequestNode node = nodesInfo.get(mIndex);
            int status = node.getStatus();

            // The nodes that get filled depend on where the viewer sits in the chain. For example,
            // with totalDepth 2 and mIndex 1, nodes 0 and 2 are filled and node 1 is labelled
            // "me".
            if (totalDepth == 2) {
                switch (mIndex) {
                    case 1:
                        showRecvReqNodeInformation(nodesInfo, 0, mIndex);
                        showRecvReqNodeInformation(nodesInfo, totalDepth, mIndex);
                        break;
                    case 2:
                        showRecvReqNodeInformation(nodesInfo, 0, mIndex);
                        showRecvReqNodeInformation(nodesInfo, mIndex - 1, mIndex);
                        break;
                    default:
                        break;
                }
            } else if (totalDepth == 3) {
                // With a depth of 3, position 1 fills node 0 when status is 0, and fills nodes 0
                // and 2 when status is 1. Any other status fills nothing. Position 2 fills nodes 1
                // and 3, and position 3 fills nodes 0 and 2.
                switch (mIndex) {
                    case 1:
                        if (status == 0) {
                            showRecvReqNodeInformation(nodesInfo, 0, mIndex);
                        } else if (status == 1) {
                            showRecvReqNodeInformation(nodesInfo, 0, mIndex);
                            showRecvReqNodeInformation(nodesInfo, totalDepth - 1, mIndex);
                        }
                        break;
                    case 2:
                        showRecvReqNodeInformation(nodesInfo, mIndex - 1, mIndex);
                        showRecvReqNodeInformation(nodesInfo, totalDepth, mIndex);
                        break;
                    case 3:
                        showRecvReqNodeInformation(nodesInfo, 0, mIndex);
                        showRecvReqNodeInformation(nodesInfo, totalDepth - 1, mIndex);
                        break;
                    default:
                        break;
                }
            }

        }

        // Runs last so that edit mode decides the final visibility of the arrow and the match
        // widgets set above.
        startAnimationForDeleteMode(holder, edittable);
        return newView;
    }

    /**
     * Writes the user id into the text view at pos of the current row's node creator, through
     * SspTools.setUserIdToAnonymous.
     */
    public void setUserIDAtTextView(String userjid, int pos) {
        TextView tvUserid;
        tvUserid = nodeCreator.getTextViewAtPosition(pos);
        SspTools.setUserIdToAnonymous(mContext, userjid, tvUserid);
    }

    /**
     * In edit mode the match-rate box and arrow end GONE, the delete icon shows, and for sent
     * lists the two match texts end INVISIBLE. Outside edit mode the arrow shows, the delete icon
     * is GONE, and for sent lists all match widgets are shown again.
     */
    private void startAnimationForDeleteMode(NodeHolder holder, boolean mode) {
        if (mode) {
            if (mFrom == 0) {
                holder.matchRate.setVisibility(View.INVISIBLE);
            }
            holder.go.setVisibility(View.INVISIBLE);

            if (mFrom == 0) {
                holder.tvSent.setVisibility(View.INVISIBLE);
                holder.tvMatchRate.setVisibility(View.INVISIBLE);
            }

            holder.matchRate.setVisibility(View.GONE);
            holder.go.setVisibility(View.GONE);
            holder.del.setVisibility(View.VISIBLE);
        } else {
            if (mFrom == 0) {
                holder.tvSent.setVisibility(View.VISIBLE);
                holder.tvMatchRate.setVisibility(View.VISIBLE);
                holder.matchRate.setVisibility(View.VISIBLE);
            }
            holder.go.setVisibility(View.VISIBLE);
            holder.del.setVisibility(View.GONE);
        }

    }

    /**
     * Stored as the row's tag, so recycled rows reuse these lookups and skip calling findViewById
     * again.
     */
    class NodeHolder {
        View node, del, requestRow, rootView;
        ImageView go;
        TextView tvSent, tvMatchRate, section;
        View matchRate;
    }

}
