/*
 * Plain data record for one buddy entry, with string code constants and public fields that callers
 * read and assign directly.
 */
package kr.co.syviro.mobi.sospecial.holder;

public class TalkBuddy{
	
	/**
	 * String codes from "0" to "4"; nothing in this class compares them with its fields.
	 */
	public static final String NORMAL = "0";
	public static final String FAVORITE = "1";
	public static final String BLOCK = "2";
	public static final String REQUEST = "3";
	public static final String ID_CONNECT = "4";

    /**
     * Every String field starts as an empty string, so one left unset by a constructor reads ""
     * rather than null.
     */
    public String cellno = "";                    
    public String userjid = "";
    public String username = "";
    public String firstChar = "";
    public String statusMsg = "";
    public String chatting = "";
    public String favorite = "";
    public String service = "";
    public String lastdate = "";
    public String picurl = "";
    public String country = "";
    public String email = "";
    public boolean isChecked = false;
    public boolean tag_new = false;

    public TalkBuddy() {
	}

    public TalkBuddy(String jid, String name, String phone) {
        this.userjid = jid;
        this.username = name;
        this.cellno = phone;
        this.firstChar = "";
    }

    public TalkBuddy(String jid, String name, String phone, String first) {
        this.userjid = jid;
        this.username = name;
        this.cellno = phone;
        this.firstChar = first;
    }
}
