/*
 * Groups references to a displayed item's layouts, image and text views with the string values
 * bound to it; it has no methods, and every field is null until a caller assigns it.
 */
package kr.co.syviro.mobi.sospecial.holder;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TalkViewHolder {
	
    public RelativeLayout layout;
    public RelativeLayout separator;   
	public ImageView ivProfile;
	public TextView name;
	public TextView tvTitle;
    public LinearLayout serviceIcon;
    public ImageView ivIcon;

    public String jid;
    public String cellno;
    public String username;
    public String statusmsg;
    public String favorite;
    public String roomname;
    public String service;
}
