/*
 * Shows the list of love-connection requests the user has sent, grouped under section titles, and
 * lets the user open or delete an entry. On view creation it shows a progress dialog and starts a
 * worker thread. That thread posts REQUEST_LOVE_SEND_INFO, parses four JSON lists into
 * LoveRequestInfo objects with their node chains, sorts them and builds the section titles. It
 * then binds an adapter on the UI thread and closes the dialog. The edit button flips a shared
 * flag that decides whether a row tap deletes the entry through a CONNECTION_DELETE post or opens
 * another screen. sentRequestInfo and sectionList are shared by the loader, the sorter, the click
 * handler and the delete callback.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class LoveSentRequestFragment extends Fragment {
    private View view;
    private NoWheelProgressDialog mProgressDialog;
    private ArrayList<LoveRequestInfo> sentRequestInfo;
    private ListView mListView;
    private LoveConnectListAdapter mLoveConnectListAdapter;
    private Context mContext;

    /**
     * True while edit mode is on; the row click listener reads it to choose deletion over
     * navigation, and each toggle pushes it to the adapter.
     */
    private boolean edittable = false;

    private SspApplication mApplication;
    /**
     * Maps the list position of the first row of each progress group to that group's title;
     * createSectionByProgress rebuilds it and the adapter receives it.
     */
    private SparseArray<String> sectionList = new SparseArray<String>();

    /**
     * Footer tab buttons kept in the order they are added in onCreateView; onResume relies on
     * index 2 being the connection button.
     */
    private ArrayList<Button> mFooterBtns = new ArrayList<Button>();
    /**
     * Orders requests by a text key built from each item's getProgress value, compared through the
     * default-locale Collator rather than as integers.
     */
    private static final Comparator<LoveRequestInfo> typeComparator = new Comparator<LoveRequestInfo>() {
        private final Collator collator = Collator.getInstance();

        @SuppressWarnings("unused")
        @Override
        public int compare(LoveRequestInfo item1, LoveRequestInfo item2) {

            int type1 = item1.getProgress();
            int type2 = item2.getProgress();
            String tmp1 = null;
            String tmp2 = null;
            // Progress values below 5 get an extra "0" in the key ahead of the number.
            if (type1 < 5) {
                tmp1 += "0";
            }
            if (type2 < 5) {
                tmp2 += "0";
            }
            // The comparison is textual, so the order comes from the built strings and not from
            // the integers themselves.
            return collator.compare(tmp1 + type1, tmp2 + type2);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.love_fragment_connection_list, null);

        mContext = getActivity();
        mApplication = (SspApplication) mContext.getApplicationContext();

        // Shown at once and cancelable; the loader closes it after binding the adapter, and
        // onDestroy closes it if it is still showing.
        mProgressDialog = NoWheelProgressDialog.show(getActivity(), "", "", true, true, null);

        mListView = (ListView) view.findViewById(R.id.request_list);
        mFooterBtns.add((Button) view.findViewById(R.id.btn_infoManage));
        mFooterBtns.add((Button) view.findViewById(R.id.btn_searchResult));
        mFooterBtns.add((Button) view.findViewById(R.id.btn_connection));
        mFooterBtns.add((Button) view.findViewById(R.id.btn_hotrank));

        view.findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                edittable = !edittable;

                // The adapter exists only after the first load finishes, so a toggle before then
                // only flips the flag and swaps the button background.
                if (mLoveConnectListAdapter != null)
                    mLoveConnectListAdapter.setEditMode(edittable);
                if (edittable)
                    v.setBackgroundResource(R.drawable.sent_editbtn_p);
                else
                    v.setBackgroundResource(R.drawable.sent_editbtn);
            }
        });

        // The list is created before the load starts because the worker thread appends to it
        // directly.
        sentRequestInfo = new ArrayList<LoveRequestInfo>();
        getSentRequestResultInfo();

        return view;
    }

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // In edit mode a tap deletes the entry at once, with no confirmation.
            if (edittable) { // edittable mode
                deleteSentConnection(position);

            } else { // normal mode
                LoveRequestInfo info = sentRequestInfo.get(position);

                // The chosen request is stored on the application object before either activity
                // starts; the intents themselves carry only a picture URL or a RESULT value.
                mApplication.setSelLoveRequestInfo(info);

                // Progress 1 opens the detail screen with the partner picture and this fragment's
                // class name as FROM; every other value opens the selection screen with RESULT 0.
                if (info.getProgress() == 1) { // show request
                    Intent intent = new Intent(mContext, LoveDetailInfoActivity.class);
                    intent.putExtra("PICURL", info.getPartnerUrl());
                    intent.putExtra("FROM", LoveSentRequestFragment.class.getName());
                    startActivity(intent);
                } else { // show popup
                    Intent intent = new Intent(mContext, LoveSelectRequestActivity.class);
                    intent.putExtra("RESULT", 0);
                    startActivity(intent);
                }

            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        for (Button btn : mFooterBtns) {
            btn.setSelected(false);
        }
        // Index 2 is btn_connection, the third button added in onCreateView, so that tab is marked
        // selected each time the fragment resumes.
        mFooterBtns.get(2).setSelected(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closing the dialog here keeps it from outliving the activity window it was shown in.
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    private void getSentRequestResultInfo() {

        // Without a network nothing is requested, the list stays empty and no adapter is set.
        boolean isNetworkConnected = SspTools.getNetWorkCondition(mContext);
        if (isNetworkConnected) {
            final ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();
            postParameter.add(new BasicNameValuePair("cmd", "REQUEST_LOVE_SEND_INFO"));
            postParameter.add(new BasicNameValuePair("seq", "123"));
            postParameter.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
            postParameter.add(new BasicNameValuePair("id", ConfigurationManager.USERJID));

            final Activity activity = getActivity(); // the fragment may be detached before the answer comes
            Thread getSendRequest = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {

                        // The order matters because the array index becomes each entry's status:
                        // progress 0, marked 1, accessed 2, denied 3.
                        String[] connectionTypeString = new String[] { "PROGRESS_LIST", "MARKED_LIST",
                                "ACCESSED_LIST", "DENIDED_LIST" };

                        HttpPostRequest httpPostRequest = new HttpPostRequest(mContext);
                        JSONObject jObject = httpPostRequest
                                .httpPostServerWithNameValuePair(SspConsts.TALK_DO, postParameter);

                        // A null reply skips parsing but still goes on to bind an adapter over
                        // whatever sentRequestInfo holds.
                        if (jObject != null) {
                            for (int connectionIndex = 0; connectionIndex < connectionTypeString.length; connectionIndex++) {
                                JSONArray list = jObject.getJSONArray(connectionTypeString[connectionIndex]);

                                // Parse JSON
                                for (int listIndex = 0; listIndex < list.length(); listIndex++) {
                                    JSONObject jObj = list.getJSONObject(listIndex);
                                    String partnerID = jObj.getString("end_id");
                                    String startID = jObj.getString("start_id");
                                    int matchRate = jObj.getInt("rate_value");
                                    int totalDepth = jObj.getInt("total_depth");
                                    // Stays 0 for MARKED_LIST entries.
                                    int progressDepth = 0;
                                    // marked entries carry no progress depth
                                    if (connectionIndex != 1) {
                                        progressDepth = jObj.getInt("progress_depth");
                                    }
                                    int status = connectionIndex;

                                    LoveRequestInfo connectionInfo = new LoveRequestInfo(progressDepth, totalDepth,
                                            matchRate, status, startID, partnerID);

                                    // Add myself. self info is exception.
                                    connectionInfo.addNodes(0, new LoveRequestNode(ConfigurationManager.USERJID, ""));

                                    // Nodes 1 to total_depth come from keys node1, node2 and so
                                    // on; with total_depth 3 the chain holds the user at 0 plus
                                    // node1 to node3 at 1 to 3. A missing nodeN key throws
                                    // JSONException, which ends all parsing.
                                    for (int node = 1; node <= totalDepth; node++) {
                                        JSONObject jObjNode = jObj.getJSONObject("node" + node);
                                        String id = jObjNode.getString("id");
                                        String picUrl = jObjNode.getString("ProfileSavedPicture");
                                        int currentStatus = jObjNode.getInt("current_status");

                                        connectionInfo.addNodes(node, new LoveRequestNode(id, picUrl, currentStatus));
                                    }

                                    // Appended from this worker thread; the UI thread later reads
                                    // the same list through the adapter.
                                    sentRequestInfo.add(connectionInfo);
                                }
                            }
                        }

                        // getResources inside createSectionByProgress needs the fragment attached;
                        // when it is detached, the list stays unsorted and sectionList keeps its
                        // old entries.
                        if (isAdded())
                            createSectionByProgress(sentRequestInfo);

                        // View changes have to happen on the UI thread, so binding goes through
                        // runOnUiThread on the activity captured earlier.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter receives the same list object and the section map,
                                // and the click listener is attached only here, so rows cannot be
                                // tapped into action before loading ends.
                                mLoveConnectListAdapter = new LoveConnectListAdapter(mContext,
                                        R.layout.love_view_connection_row, sentRequestInfo, 0);

                                mLoveConnectListAdapter.addSectionTitle(sectionList);
                                mListView.setAdapter(mLoveConnectListAdapter);
                                mListView.setBackgroundColor(0);
                                mListView.setSmoothScrollbarEnabled(true);
                                mListView.setOnItemClickListener(mItemClickListener);
                                mListView.setCacheColorHint(0);

                                if (mProgressDialog.isShowing())
                                    mProgressDialog.dismiss();

                            }

                        });

                    } catch (ConnectTimeoutException e) {
                        // A connect timeout shows the no-network toast and skips binding; a JSON
                        // error is only logged.
                        SspService.displayToast(activity.getString(R.string.no_network), null, false);
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            getSendRequest.start();
        }
    }

    /**
     * sort by progress and create section from resource string array
     * @param data
     */
    private void createSectionByProgress(ArrayList<LoveRequestInfo> data) {
        // Called both from the loader thread and from the delete callback on the UI thread.
        sectionList.clear();
        Collections.sort(data, typeComparator);
        // The array needs at least three entries, one per group title used below.
        String[] progressStatus = getResources().getStringArray(R.array.love_sent_request_progress);

        // Each title is put at the position of its group's first row; indexOfValue tells whether
        // that title was already placed. For example, sorted progress values 0,0,1,2,3 give {0:
        // title0, 2: title1, 3: title2}. Progress 2 and 3 share the third title, and any other
        // value gets no title.
        for (int i = 0; i < data.size(); i++) {
            int progress = data.get(i).getProgress();

            if (progress == 0) {
                if (sectionList.indexOfValue(progressStatus[0]) < 0)
                    sectionList.put(i, progressStatus[0]);
            } else if (progress == 1) {
                if (sectionList.indexOfValue(progressStatus[1]) < 0)
                    sectionList.put(i, progressStatus[1]);
            } else if (progress == 2 || progress == 3) {
                if (sectionList.indexOfValue(progressStatus[2]) < 0)
                    sectionList.put(i, progressStatus[2]);
            }
        }
    }

    private void deleteSentConnection(final int position) {
        final LoveRequestInfo deleteInfo = sentRequestInfo.get(position);
        String startId = deleteInfo.getStartID();
        String endId = deleteInfo.getPartnerID();
        String totalDepth = String.valueOf(deleteInfo.getTotalDepth());
        // Node 1 is the first partner after the user's own node at index 0, so the entry needs a
        // total depth of at least 1.
        String depth1Id = deleteInfo.getNodes().get(1).getUserId();

        final HttpPostRequest postRequest = new HttpPostRequest(mContext);

        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cmd", "CONNECTION_DELETE"));
        params.add(new BasicNameValuePair("seq", "123"));
        params.add(new BasicNameValuePair("key", "123"));
        params.add(new BasicNameValuePair("start_id", startId));
        params.add(new BasicNameValuePair("end_id", endId));
        params.add(new BasicNameValuePair("depth1_id", depth1Id));
        params.add(new BasicNameValuePair("total_depth", totalDepth));

        // Reuses the fragment's dialog; it is closed on the UI thread after the request, whatever
        // the outcome.
        if (!mProgressDialog.isShowing())
            mProgressDialog.show();

        final Activity activity = getActivity(); // the fragment may be detached before the answer comes
        Thread deleteProcess = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    final JSONObject results = postRequest
                            .httpPostServerWithNameValuePair(SspConsts.TALK_DO, params);

                    // A null reply does nothing beyond the final dialog dismissal.
                    if (results != null) {
                        // The reply must carry a boolean RESULT; otherwise JSONException is thrown
                        // and only logged.
                        final boolean success = results.getBoolean("RESULT");

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    // The adapter drops the row at the tapped position, then
                                    // section titles are recomputed so the headers land on the
                                    // shifted positions.
                                    mLoveConnectListAdapter.removeSelectedItem(position);
                                    createSectionByProgress(sentRequestInfo);
                                    mLoveConnectListAdapter.addSectionTitle(sectionList);
                                } else {
                                    // On failure the list is left as it was and an error alert
                                    // with an OK button is shown.
                                    AlertDialog dialog = new AlertDialog.Builder(activity)
                                            .setMessage(R.string.unknown_error)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).create();
                                    dialog.show();
                                }
                            }
                        });
                    }
                } catch (ConnectTimeoutException e) {
                    SspService.displayToast(activity.getString(R.string.no_network), null, false);
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after the try/catch, so the dialog closes after success, failure, a timeout
                // or a JSON error alike.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (mProgressDialog.isShowing())
                            mProgressDialog.dismiss();
                    }
                });

            }
        });
        deleteProcess.start();
    }

}
