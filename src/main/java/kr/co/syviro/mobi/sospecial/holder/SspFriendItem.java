/*
 * Plain data record for one friend entry, with public fields that callers read and write directly.
 */
package kr.co.syviro.mobi.sospecial.holder;

public class SspFriendItem{
    public String userjid;
    public String username;
    public String cellno;                    
    public String status;
    public String picUrl;
    public String firstchar;
    public String favorite;
    public String service;
    public String lastdate;
    public int key;
    public boolean isChat=false;

    /**
     * Sets the ID, name and phone; firstchar becomes an empty string while the other String fields
     * stay null and key stays 0.
     */
    public SspFriendItem(String jid, String name, String phone) {
        this.userjid = jid;
        this.username = name;
        this.cellno = phone;
        this.firstchar = "";
        this.isChat=false;
    }

    public SspFriendItem(String jid, String name, String phone, String first) {
        this.userjid = jid;
        this.username = name;
        this.cellno = phone;
        this.firstchar = first;
        this.isChat=false;
    }
}
