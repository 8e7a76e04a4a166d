/*
 * Shows the received love-connection requests as a two-section list and lets the user open or
 * dismiss each one. On creation, getReceivedRequestResultInfo posts a REQUEST_LOVE_RECEIVE_INFO
 * command on a background thread and turns the RECEIVE_LIST and ACCESS_DENY_LIST arrays into one
 * list of LoveRequestInfo rows. createSectionByProgress then sorts that list and records where
 * each section starts, and the adapter is built on the UI thread. The edit button switches what a
 * row tap does: open LoveSelectRequestActivity for that request, or send CONNECTION_IGNORE and
 * slide the row out. The request list, the section map and the progress dialog are shared by the
 * background threads and the UI callbacks.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspApplication;
import kr.co.syviro.mobi.sospecial.SspService;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.adapter.LoveConnectListAdapter;
import kr.co.syviro.mobi.sospecial.holder.LoveRequestInfo;
import kr.co.syviro.mobi.sospecial.holder.LoveRequestNode;
import kr.co.syviro.mobi.sospecial.manager.ConfigurationManager;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;
import kr.co.syviro.mobi.sospecial.widget.NoWheelProgressDialog;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoveReceiveRequestFragment extends Fragment {
    /**
     * Root view inflated in onCreateView; later lookups for the list and buttons go through it.
     */
    private View view;

    private Context mContext;

    private SspApplication mApplication;

    private NoWheelProgressDialog mProgressDialog;

    private LoveConnectListAdapter mLoveConnectListAdapter;

    /**
     * Both fetched arrays are merged into this list, and item clicks and deletions index it by
     * list position.
     */
    private ArrayList<LoveRequestInfo> receiveRequestInfo;

    private ListView mListView;

    /**
     * When true, a row tap deletes the request instead of opening it; the edit button toggles it.
     */
    private boolean edittable = false;

    /**
     * Maps the list index where a section begins to that section's title; it is rebuilt after
     * every fetch and deletion and passed to the adapter.
     */
    private SparseArray<String> sectionList = new SparseArray<String>();

    /**
     * Footer tabs in a fixed order; onResume relies on the connection tab being at index 2.
     */
    private ArrayList<Button> mFooterBtns = new ArrayList<Button>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.love_fragment_connection_list, null);

        mContext = getActivity();

        mApplication = (SspApplication) mContext.getApplicationContext();

        // The dialog is created already showing, so it covers the first fetch until the UI-thread
        // callback dismisses it.
        mProgressDialog = NoWheelProgressDialog.show(getActivity(), "", "", true, true, null);

        mListView = (ListView) view.findViewById(R.id.request_list);

        // The add order below sets the index of each tab, so reordering these lines changes which
        // tab onResume highlights.
        mFooterBtns.add((Button) view.findViewById(R.id.btn_infoManage));
        mFooterBtns.add((Button) view.findViewById(R.id.btn_searchResult));
        mFooterBtns.add((Button) view.findViewById(R.id.btn_connection));
        mFooterBtns.add((Button) view.findViewById(R.id.btn_hotrank));
        
        view.findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the mode and mirrors it into the adapter; the adapter is null until the
                // first fetch has finished, in which case only the flag and the button's
                // background change.
                edittable = !edittable;
                if (mLoveConnectListAdapter != null)
                    mLoveConnectListAdapter.setEditMode(edittable);
                
                if(edittable) {
                    view.setBackgroundResource(R.drawable.sent_editbtn_p);
                } else {
                    view.setBackgroundResource(R.drawable.sent_editbtn);
                }
            }
        });
        
        // Created before the fetch starts, so the background thread always has a list to append
        // to.
        receiveRequestInfo = new ArrayList<LoveRequestInfo>();

        getReceivedRequestResultInfo();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Clears every tab's selected state, then marks the connection tab as the current one each
        // time the fragment returns to the foreground.
        for(Button button : mFooterBtns) {
            button.setSelected(false);
        }
        
        mFooterBtns.get(2).setSelected(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses the dialog only if it is still up, so it does not outlive the fragment when a
        // request is still running.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Orders rows by a two-part key: "1" when the user is the last node of the path, otherwise
     * "0", followed by the progress value. For example, a row at the path end with progress 2
     * gives "12", and a mid-path row with progress 3 gives "03", so the mid-path row comes first.
     * With the single-digit progress values 0, 2 and 3 set in the fetch, this keeps mid-path rows
     * ahead of path-end rows and sorts each group by progress.
     */
    private static final Comparator<LoveRequestInfo> typeComparator = new Comparator<LoveRequestInfo>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(LoveRequestInfo item1, LoveRequestInfo item2) {

            int type1 = item1.getProgress();
            int type2 = item2.getProgress();

            // those at the end of the path after the others, as their sections are
            String tmp1 = item1.getUserPos() == item1.getTotalDepth() ? "1" : "0";
            String tmp2 = item2.getUserPos() == item2.getTotalDepth() ? "1" : "0";

            return collator.compare(tmp1 + type1, tmp2 + type2);
        }
    };

    /**
     * Sorts the list in place, then walks it and records only the first index of each group. For a
     * sorted list of two mid-path rows followed by one path-end row, the result is {0: titles[0],
     * 2: titles[1]}. A group with no rows gets no title, and an empty list leaves the map empty.
     * The string array must have at least two entries.
     */
    private void createSectionByProgress(ArrayList<LoveRequestInfo> data) {

        sectionList.clear();
        
        Collections.sort(data, typeComparator);

        String[] titles = getResources().getStringArray(R.array.love_receive_request_progress);

        for (int i = 0; i < data.size(); i++) {
            int mIdx = data.get(i).getUserPos();
            if (mIdx == data.get(i).getTotalDepth()) {
                if (sectionList.indexOfValue(titles[1]) < 0) {
                    sectionList.put(i, titles[1]);
                }
            } else {
                if (sectionList.indexOfValue(titles[0]) < 0) {
                    sectionList.put(i, titles[0]);
                }
            }
        }
    }

    private void getReceivedRequestResultInfo() {
        // Both server arrays are read in this order, so received requests come before denied ones
        // until the sort regroups them.
        final String[] connectionType = {
                "RECEIVE_LIST", "ACCESS_DENY_LIST"
        };

        // Without a connection nothing is sent and no adapter is set.
        boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);

        if (isNetworkConnected) {
            final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();

            postParameter.add(new BasicNameValuePair("cmd", "REQUEST_LOVE_RECEIVE_INFO"));
            postParameter.add(new BasicNameValuePair("seq", "123"));
            postParameter.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
            postParameter.add(new BasicNameValuePair("id", ConfigurationManager.USERJID));

            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }

            // Captured on the UI thread, because getActivity can return null once the fragment is
            // detached while the request is still in flight.
            final Activity activity = getActivity(); // the fragment may be detached before the answer comes
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);

                        JSONObject object = httpPostRequest.httpPostServerWithNameValuePair(
                                SspConsts.TALK_DO, postParameter);

                        // Every row from both arrays is parsed the same way and appended to the
                        // shared list. A JSONException stops parsing, and rows added before the
                        // failure are kept.
                        for (int i = 0; i < connectionType.length; i++) {
                            JSONArray array = object.getJSONArray(connectionType[i]);

                            for (int j = 0; j < array.length(); j++) {
                                JSONObject obj = array.getJSONObject(j);

                                int totalDepth = obj.getInt("total_depth");
                                int matchRate = obj.getInt("rate_value");
                                String partnerID = obj.getString("end_id");
                                String startID = obj.getString("start_id");
                                String pathStatus = obj.getString("path_status");
                                int currentDepth = obj.getInt("progress_status");

                                int progress = 0;

                                // Maps path_status to the progress value used for sorting: "5"
                                // becomes 2, "6" or "7" becomes 3, and any other status stays 0.
                                if (pathStatus.equals("5"))
                                    progress = 2;
                                else if (pathStatus.equals("6") || pathStatus.equals("7"))
                                    progress = 3;

                                LoveRequestInfo row = new LoveRequestInfo(currentDepth,
                                        totalDepth, matchRate,
                                        progress, startID, partnerID);

                                int userPos = 0;

                                // A path has totalDepth + 1 nodes, keyed node0 through
                                // node{totalDepth}. For example, total_depth 3 reads node0 to
                                // node3. userPos becomes the last index whose id matches the
                                // current user, and stays 0 if none matches.
                                for (int k = 0; k <= totalDepth; k++) {
                                    JSONObject nodeInfo = obj.getJSONObject("node" + k);
                                    String id = nodeInfo.getString("id");
                                    if (id.equals(ConfigurationManager.USERJID)) {
                                        userPos = k;
                                    }
                                    String picurl = nodeInfo.getString("SavedProfilePicture");
                                    int curStat = nodeInfo.getInt("current_status");
                                    row.addNodes(k, new LoveRequestNode(id, picurl, curStat));
                                }
                                row.setUserPos(userPos);
                                receiveRequestInfo.add(row);
                            }
                        }
                    } catch (ConnectTimeoutException e) {
                        SspService.displayToast(
                                activity.getString(R.string.no_network), null, false);
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // getResources, used when building sections, needs an attached fragment, so
                    // sections are rebuilt only while it is added.
                    if (isAdded())
                        createSectionByProgress(receiveRequestInfo);

                    // Runs whether parsing succeeded or failed, so a list is shown with whatever
                    // rows were read and the dialog is closed either way.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A new adapter replaces any earlier one and is given the shared list
                            // and the section map computed just before.
                            mLoveConnectListAdapter = new LoveConnectListAdapter(mContext,
                                    R.layout.love_view_connection_row, receiveRequestInfo, 1);

                            mLoveConnectListAdapter.addSectionTitle(sectionList);

                            mListView.setAdapter(mLoveConnectListAdapter);
                            mListView.setBackgroundColor(0);
                            mListView.setSmoothScrollbarEnabled(true);
                            mListView.setOnItemClickListener(mItemClickListener);
                            mListView.setCacheColorHint(0);

                            if (mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * The tap position is used directly as the index into the request list in both modes.
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (edittable) {
                deleteReceivedConnection(position);
            } else {
                LoveRequestInfo info = receiveRequestInfo.get(position);

                // The selection is handed over through the application object, not the intent; the
                // intent only carries RESULT = 1.
                mApplication.setSelLoveRequestInfo(info);

                Intent intent = new Intent(mContext, LoveSelectRequestActivity.class);
                intent.putExtra("RESULT", 1);
                startActivity(intent);
            }
        }
    };

    /**
     * Sends CONNECTION_IGNORE for the row at this position, identified by its start id, end id,
     * total depth and the id of node 1. On success it animates the row away and then removes it
     * and recomputes the sections.
     */
    private void deleteReceivedConnection(final int position) {
        LoveRequestInfo deleteInfo = receiveRequestInfo.get(position);

        String startId = deleteInfo.getStartID();
        String endId = deleteInfo.getPartnerID();
        String totalDepth = String.valueOf(deleteInfo.getTotalDepth());
        // Reads the node stored under index 1, so the request must have at least two nodes.
        String depth1Id = deleteInfo.getNodes().get(1).getUserId();

        final HttpPostRequest postRequest = new HttpPostRequest(mContext);

        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cmd", "CONNECTION_IGNORE"));
        params.add(new BasicNameValuePair("seq", "123"));
        params.add(new BasicNameValuePair("key", "123"));
        params.add(new BasicNameValuePair("user_id", ConfigurationManager.USERJID));
        params.add(new BasicNameValuePair("start_id", startId));
        params.add(new BasicNameValuePair("end_id", endId));
        params.add(new BasicNameValuePair("depth1_id", depth1Id));
        params.add(new BasicNameValuePair("total_depth", totalDepth));

        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }

        final Activity activity = getActivity(); // the fragment may be detached before the answer comes
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject results = postRequest.httpPostServerWithNameValuePair(
                            SspConsts.TALK_DO, params);

                    // A null response skips both the success and the error branches; only the
                    // final dismissal of the dialog runs.
                    if (results != null) {
                        final boolean success = results.getBoolean("RESULT");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    // Child views are indexed from the first visible row, so the
                                    // offset turns the list position into a child index. The row's
                                    // second child is the part that slides right by its own width.
                                    View row = ((ViewGroup) mListView.getChildAt(position - mListView.getFirstVisiblePosition())).getChildAt(1);
                                    Animation slideToRight = new TranslateAnimation(0, row
                                            .getWidth(), 0, 0);
                                    slideToRight.setDuration(500);
                                    row.startAnimation(slideToRight);
                                    
                                    // Removal waits for the 500 ms animation so the row is not
                                    // dropped while it is still sliding. Sections are recomputed
                                    // afterward because removing an item can move or empty a
                                    // section's start index.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mLoveConnectListAdapter.removeSelectedItem(position);
                                            createSectionByProgress(receiveRequestInfo);
                                            mLoveConnectListAdapter.addSectionTitle(sectionList);
                                        }
                                    }, slideToRight.getDuration());
                                } else {

                                    final AlertDialog dialog = new AlertDialog.Builder(
                                            activity)
                                            .setMessage(R.string.unknown_error)
                                            .setPositiveButton(R.string.ok,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }).create();

                                    dialog.show();
                                }
                            }
                        });
                    }
                } catch (ConnectTimeoutException e) {
                    SspService.displayToast(
                            activity.getString(R.string.no_network), null, false);
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after success, failure, a null response or an exception, so the dialog
                // shown before the request is always closed.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    }
                });
            }
        }).start();
    }
}
