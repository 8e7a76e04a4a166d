/*
 * Draws a chain of up to four profile nodes joined by a connection image, running from the user in
 * slot 0 to a partner in slot 2 or 3, chosen by totalDepth. Each building method first calls
 * setViewById to look up the four containers, images, name labels and the connection layer in
 * contentView. contentView must therefore be set, by a constructor or setContentView, before any
 * building method runs. setDefaultNode shows the unconnected chain, createSelectFriendNode the
 * friend-picking chain, and createConnectedNode colours the chain from a progress code and the
 * depth reached. The position getters hand the same views to callers for further per-node changes.
 */
package kr.co.syviro.mobi.sospecial.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspTools;
import kr.co.syviro.mobi.sospecial.util.ImageLoader;
import kr.co.syviro.mobi.sospecial.util.ResolutionUtils;

public class LoveNodeCreator {

    private Context mContext;
    private View contentView;

    private String partnerId;
    /**
     * Selects the layout. 2 puts the partner in slot 2 with three-node drawables, and 3 puts it in
     * slot 3 with four-node drawables. setDefaultNode also accepts 0 for rank users. Other values
     * leave the partner hidden.
     */
    private int totalDepth;

    private LinearLayout rv_node0;
    private LinearLayout rv_node1;
    private LinearLayout rv_node2;
    private LinearLayout rv_node3;
    /**
     * Once setViewById has run, index i holds the same view as rv_node i. Until then every entry
     * is null.
     */
    private LinearLayout[] nodes = new LinearLayout[4];

    private ImageView node0_image;
    private ImageView node1_image;
    private ImageView node2_image;
    private ImageView node3_image;
    private ImageView[] images = new ImageView[4];

    /**
     * Built with the results_profilepic drawable and a 50dp length converted to pixels. It loads
     * only the partner's picture, since the user's own picture arrives as a Bitmap.
     */
    private ImageLoader mDownloader;

    /**
     * The line joining the nodes is drawn as this view's background, so each state swaps the
     * background drawable and leaves the image alone.
     */
    public ImageView nodeLayer1;

    private TextView node0_name;
    private TextView node1_name;
    private TextView node2_name;
    private TextView node3_name;
    private TextView[] texts = new TextView[4];

    public boolean viewSet = false;


    /**
     * Progress codes for createConnectedNode. Any other value matches no case and leaves only the
     * cleared state from clearView.
     */
    public static final int IN_PROGRESS = 0;
    public static final int CONNECT_BOOKMARK = 1;
    public static final int CONNECT_SUCCESS = 2;
    public static final int FAILED_PROGRESS = 3;


    /**
     * 생성자
     *
     * @param _mContext
     * @param _contentView
     */
    public LoveNodeCreator(Context _mContext, View _contentView) {
        this.mContext = _mContext;
        this.contentView = _contentView;
        mDownloader = new ImageLoader(mContext, R.drawable.results_profilepic, ResolutionUtils.convertDipToPx(mContext, 50));
    }

    /**
     * Same as the two-argument constructor, plus the partner and depth that the building methods
     * read.
     */
    public LoveNodeCreator(Context _mContext, View _contentView, String _partnerId, int _totalDepth) {
        this.mContext = _mContext;
        this.contentView = _contentView;
        this.partnerId = _partnerId;
        this.totalDepth = _totalDepth;
        mDownloader = new ImageLoader(mContext, R.drawable.results_profilepic, ResolutionUtils.convertDipToPx(mContext, 50));
    }

    /**
     * 생성자
     *
     * @param _mContext
     * @param _partnerId
     * @param _totalDepth
     */
    public LoveNodeCreator(Context _mContext, String _partnerId, int _totalDepth) {
        // Leaves contentView null. setContentView must be called before setViewById or any
        // building method, or findViewById throws NullPointerException.
        this.mContext = _mContext;
        this.partnerId = _partnerId;
        this.totalDepth = _totalDepth;
        mDownloader = new ImageLoader(mContext, R.drawable.results_profilepic, ResolutionUtils.convertDipToPx(mContext, 50));
    }

    public void setContentView(View _contentView) {
        contentView = _contentView;
    }


    /**
     * contentView에 있는 뷰들을 id로 가져옵니다.
     */
    public void setViewById() {

        // Each view is stored in its named field and in its array slot. The building methods use
        // the fields while the position getters index the arrays, so both see the same views.
        nodes[0] = rv_node0 = (LinearLayout) contentView.findViewById(R.id.rv_node0);
        nodes[1] = rv_node1 = (LinearLayout) contentView.findViewById(R.id.rv_node1);
        nodes[2] = rv_node2 = (LinearLayout) contentView.findViewById(R.id.rv_node2);
        nodes[3] = rv_node3 = (LinearLayout) contentView.findViewById(R.id.rv_node3);

        images[0] = node0_image = (ImageView) contentView.findViewById(R.id.node0_image);
        images[1] = node1_image = (ImageView) contentView.findViewById(R.id.node1_image);
        images[2] = node2_image = (ImageView) contentView.findViewById(R.id.node2_image);
        images[3] = node3_image = (ImageView) contentView.findViewById(R.id.node3_image);

        texts[0] = node0_name = (TextView) contentView.findViewById(R.id.node0_name);
        texts[1] = node1_name = (TextView) contentView.findViewById(R.id.node1_name);
        texts[2] = node2_name = (TextView) contentView.findViewById(R.id.node2_name);
        texts[3] = node3_name = (TextView) contentView.findViewById(R.id.node3_name);

        nodeLayer1 = (ImageView) contentView.findViewById(R.id.node_layer1);
    }


    /**
     * 초기 상태(미연결) 상태 구성하기
     *
     * @param isRankUser
     * @param myPic
     * @param friendPic
     */
    public void setDefaultNode(boolean isRankUser, Bitmap myPic, String friendPic) {
        // Views are looked up again on every call, so a contentView swapped in through
        // setContentView takes effect here.
        setViewById();

        //기본 0번째 -- 나
        rv_node0.setVisibility(View.VISIBLE);
        rv_node1.setVisibility(View.INVISIBLE);
        rv_node2.setVisibility(View.INVISIBLE);
        rv_node3.setVisibility(View.INVISIBLE);

        // The user's picture is set directly from the Bitmap, while the partner's picture is
        // fetched by URL through mDownloader.
        node0_image.setImageBitmap(myPic);
        node0_name.setText(R.string.me);

        // Rank users get the direct drawables. totalDepth 0 still places the partner in slot 3 but
        // uses connection_none_4. For example, isRankUser true with totalDepth 2 shows nodes 0 and
        // 2 and sets connection_direct_3.
        if (isRankUser) {
            if (totalDepth == 0) {
                SspTools.setUserIdToAnonymous(mContext, partnerId, node3_name);
                rv_node3.setVisibility(View.VISIBLE);
                mDownloader.displayImage(SspTools.getSspProfileImageUrl(friendPic, true), node3_image);
                nodeLayer1.setBackgroundResource(R.drawable.connection_none_4);
            } else if (totalDepth == 2) {
                SspTools.setUserIdToAnonymous(mContext, partnerId, node2_name);
                rv_node2.setVisibility(View.VISIBLE);
                mDownloader.displayImage(SspTools.getSspProfileImageUrl(friendPic, true), node2_image);
                nodeLayer1.setBackgroundResource(R.drawable.connection_direct_3);
            } else if (totalDepth == 3) {
                SspTools.setUserIdToAnonymous(mContext, partnerId, node3_name);
                rv_node3.setVisibility(View.VISIBLE);
                mDownloader.displayImage(SspTools.getSspProfileImageUrl(friendPic, true), node3_image);
                nodeLayer1.setBackgroundResource(R.drawable.connection_direct_4);
            }
        } else {
            // Non-rank users get the grey drawables. With totalDepth 0 or any value other than 2
            // or 3, no branch runs: only node 0 stays visible and nodeLayer1 keeps its previous
            // background.
            if (totalDepth == 2) {
                SspTools.setUserIdToAnonymous(mContext, partnerId, node2_name);
                rv_node2.setVisibility(View.VISIBLE);
                mDownloader.displayImage(SspTools.getSspProfileImageUrl(friendPic, true), node2_image);
                if (isRankUser)
                    nodeLayer1.setBackgroundResource(R.drawable.connection_direct_3);
                else
                    nodeLayer1.setBackgroundResource(R.drawable.connection_gy_3);
            } else if (totalDepth == 3) {
                SspTools.setUserIdToAnonymous(mContext, partnerId, node3_name);
                rv_node3.setVisibility(View.VISIBLE);
                mDownloader.displayImage(SspTools.getSspProfileImageUrl(friendPic, true), node3_image);
                if (isRankUser)
                    nodeLayer1.setBackgroundResource(R.drawable.connection_direct_4);
                else
                    nodeLayer1.setBackgroundResource(R.drawable.connection_gy_4);
            }
        }
    }

    /**
     * 친구선택 화면 구성하기
     */
    public void createSelectFriendNode() {
        // Every node is hidden first. Only slot 1 is then made visible, while the partner label in
        // slot 2 or 3 is filled and restyled with its container left hidden.
        setViewById();

        //기본 0번째 -- 나
        rv_node0.setVisibility(View.INVISIBLE);
        rv_node1.setVisibility(View.INVISIBLE);
        rv_node2.setVisibility(View.INVISIBLE);
        rv_node3.setVisibility(View.INVISIBLE);

        // Node 0's label is set to 13sp black here even though node 0 stays hidden in this state.
        node0_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        node0_name.setTextColor(Color.BLACK);

        // A totalDepth other than 2 or 3 leaves all four nodes hidden and nodeLayer1 unchanged.
        if (totalDepth == 2) {
            rv_node1.setVisibility(View.VISIBLE);
            nodeLayer1.setBackgroundResource(R.drawable.connection_gy_3);

            SspTools.setUserIdToAnonymous(mContext, partnerId, node2_name);
            node2_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            node2_name.setTextColor(Color.BLACK);
        } else if (totalDepth == 3) {
            rv_node1.setVisibility(View.VISIBLE);
            nodeLayer1.setBackgroundResource(R.drawable.connection_gy_4);

            SspTools.setUserIdToAnonymous(mContext, partnerId, node3_name);
            node3_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            node3_name.setTextColor(Color.BLACK);
        }

    }

    /**
     * 해당 차수에 따라 노드 연결 구성하기
     *
     * @param progress Index 0 : IN_PROGRESS, Index 1 : CONNECT_BOOKMARK, Index 2 : CONNECT_SUCCESS, Index 3 : FAILED_PROGRESS
     * @param depth
     */
    public void createConnectedNode(int progress, int depth) {
        setViewById();
        // clearView runs after setViewById because it reads the named fields. It hides the nodes,
        // empties the names and shows nodeLayer1 before anything is recoloured. This method sets
        // only backgrounds, not visibility.
        clearView();

        // Four-node chain. For example, IN_PROGRESS with depth 1 gives nodes 0 and 1
        // connection_pic_gr, nodes 2 and 3 connection_pic_gy, and layer connection_gr_2. The layer
        // suffix is depth + 1, and the first depth + 1 nodes take the _gr background. A depth
        // outside 0 to 2 sets nothing here.
        if (totalDepth == 3) {
            switch (progress) {
                case IN_PROGRESS:
                    if (depth == 0) {
                        nodeLayer1.setBackgroundResource(R.drawable.connection_gr_1);
                        rv_node0.setBackgroundResource(R.drawable.connection_pic_gr);

                        rv_node1.setBackgroundResource(R.drawable.connection_pic_gy);
                        rv_node2.setBackgroundResource(R.drawable.connection_pic_gy);
                        rv_node3.setBackgroundResource(R.drawable.connection_pic_gy);
                    } else if (depth == 1) {
                        nodeLayer1.setBackgroundResource(R.drawable.connection_gr_2);
                        rv_node0.setBackgroundResource(R.drawable.connection_pic_gr);
                        rv_node1.setBackgroundResource(R.drawable.connection_pic_gr);

                        rv_node2.setBackgroundResource(R.drawable.connection_pic_gy);
                        rv_node3.setBackgroundResource(R.drawable.connection_pic_gy);
                    } else if (depth == 2) {
                        nodeLayer1.setBackgroundResource(R.drawable.connection_gr_3);
                        rv_node0.setBackgroundResource(R.drawable.connection_pic_gr);
                        rv_node1.setBackgroundResource(R.drawable.connection_pic_gr);
                        rv_node2.setBackgroundResource(R.drawable.connection_pic_gr);

                        rv_node3.setBackgroundResource(R.drawable.connection_pic_gy);
                    }
                    break;

                // Ignores depth and sets only nodes 0 and 1, so nodes 2 and 3 keep whatever
                // backgrounds they already had.
                case CONNECT_BOOKMARK:
                    nodeLayer1.setBackgroundResource(R.drawable.connection_gy_4);
                    rv_node0.setBackgroundResource(R.drawable.connection_pic_gy);
                    rv_node1.setBackgroundResource(R.drawable.connection_pic_gy);
                    break;


                // Ignores depth. All four nodes and the layer take the _gr drawables.
                case CONNECT_SUCCESS:
                    nodeLayer1.setBackgroundResource(R.drawable.connection_gr_4);
                    rv_node0.setBackgroundResource(R.drawable.connection_pic_gr);
                    rv_node1.setBackgroundResource(R.drawable.connection_pic_gr);
                    rv_node2.setBackgroundResource(R.drawable.connection_pic_gr);
                    rv_node3.setBackgroundResource(R.drawable.connection_pic_gr);
                    break;

                // depth 1 to 3 gives the first depth + 1 nodes connection_pic_r and the rest
                // connection_pic_gy. For example, depth 2 uses layer connection_r_3. depth 0
                // matches no branch and leaves only the cleared state.
                case FAILED_PROGRESS:
                    if (depth == 1) {
                        nodeLayer1.setBackgroundResource(R.drawable.connection_r_2);
                        rv_node0.setBackgroundResource(R.drawable.connection_pic_r);
                        rv_node1.setBackgroundResource(R.drawable.connection_pic_r);
                        rv_node2.setBackgroundResource(R.drawable.connection_pic_gy);
                        rv_node3.setBackgroundResource(R.drawable.connection_pic_gy);

                    } else if (depth == 2) {
                        nodeLayer1.setBackgroundResource(R.drawable.connection_r_3);
                        rv_node0.setBackgroundResource(R.drawable.connection_pic_r);
                        rv_node1.setBackgroundResource(R.drawable.connection_pic_r);
                        rv_node2.setBackgroundResource(R.drawable.connection_pic_r);
                        rv_node3.setBackgroundResource(R.drawable.connection_pic_gy);
                    } else if (depth == 3) {
                        nodeLayer1.setBackgroundResource(R.drawable.connection_r_4);
                        rv_node0.setBackgroundResource(R.drawable.connection_pic_r);
                        rv_node1.setBackgroundResource(R.drawable.connection_pic_r);
                        rv_node2.setBackgroundResource(R.drawable.connection_pic_r);
                        rv_node3.setBackgroundResource(R.drawable.connection_pic_r);
                    }
                    break;
            }

        } else if (totalDepth == 2) {
            switch (progress) {
                case IN_PROGRESS:
                    // Same pattern as the four-node case: depth 0 greens node 0 only and depth 1
                    // greens nodes 0 and 1. depth 2 or higher matches no branch.
                    if (depth == 0) {
                        nodeLayer1.setBackgroundResource(R.drawable.connection3_g_1);
                        rv_node0.setBackgroundResource(R.drawable.connection_pic_gr);
                        rv_node1.setBackgroundResource(R.drawable.connection_pic_gy);
                        rv_node2.setBackgroundResource(R.drawable.connection_pic_gy);
                    } else if (depth == 1) {
                        nodeLayer1.setBackgroundResource(R.drawable.connection3_g_2);
                        rv_node0.setBackgroundResource(R.drawable.connection_pic_gr);
                        rv_node1.setBackgroundResource(R.drawable.connection_pic_gr);
                        rv_node2.setBackgroundResource(R.drawable.connection_pic_gy);
                    }
                    break;

                // Mirrors the four-node bookmark case with the connection_gy_3 layer. Node 2 keeps
                // its previous background.
                case CONNECT_BOOKMARK:
                    rv_node0.setBackgroundResource(R.drawable.connection_pic_gy);
                    rv_node1.setBackgroundResource(R.drawable.connection_pic_gy);
                    nodeLayer1.setBackgroundResource(R.drawable.connection_gy_3);
                    break;

                case CONNECT_SUCCESS:
                    nodeLayer1.setBackgroundResource(R.drawable.connection3_g_3);
                    rv_node0.setBackgroundResource(R.drawable.connection_pic_gr);
                    rv_node1.setBackgroundResource(R.drawable.connection_pic_gr);
                    rv_node2.setBackgroundResource(R.drawable.connection_pic_gr);
                    break;

                // depth 1 reddens nodes 0 and 1, and depth 2 reddens all three. Any other depth
                // leaves only the cleared state.
                case FAILED_PROGRESS:
                    if (depth == 1) {
                        rv_node0.setBackgroundResource(R.drawable.connection_pic_r);
                        rv_node1.setBackgroundResource(R.drawable.connection_pic_r);
                        rv_node2.setBackgroundResource(R.drawable.connection_pic_gy);
                        nodeLayer1.setBackgroundResource(R.drawable.connection3_r_2);
                    } else if (depth == 2) {
                        nodeLayer1.setBackgroundResource(R.drawable.connection3_r_3);
                        rv_node0.setBackgroundResource(R.drawable.connection_pic_r);
                        rv_node1.setBackgroundResource(R.drawable.connection_pic_r);
                        rv_node2.setBackgroundResource(R.drawable.connection_pic_r);
                    }
                    break;
            }
        }
    }

    /**
     * 정보갱신을 위해 노드 영역 clear하기
     */
    private void clearView() {
        // Resets only visibility and names. Images and backgrounds set by earlier calls remain.
        rv_node0.setVisibility(View.INVISIBLE);
        rv_node1.setVisibility(View.INVISIBLE);
        rv_node2.setVisibility(View.INVISIBLE);
        rv_node3.setVisibility(View.INVISIBLE);

        node0_name.setText(null);
        node1_name.setText(null);
        node2_name.setText(null);
        node3_name.setText(null);

        nodeLayer1.setVisibility(View.VISIBLE);
    }


    /**
     * pos must be 0 to 3, or ArrayIndexOutOfBoundsException is thrown. Each getter returns null
     * until setViewById has run.
     */
    public ImageView getImageViewAtPosition(int pos) {
        return images[pos];
    }

    public LinearLayout getImageBackgroundViewAtPosition(int pos) {
        return nodes[pos];
    }

    public TextView getTextViewAtPosition(int pos) {
        return texts[pos];
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    /**
     * Takes effect only on the next building-method call. Views already drawn are not redrawn.
     */
    public void setTotalDepth(int totalDepth) {
        this.totalDepth = totalDepth;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public int getTotalDepth() {
        return totalDepth;
    }
}
