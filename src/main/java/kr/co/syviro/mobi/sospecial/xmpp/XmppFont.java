/*
 * Holds an optional font family and color and renders them as style text in toString. A missing
 * color gives only "font-family:…", both null give "font-family:null", and a color alone gives
 * "color:…".
 */
package kr.co.syviro.mobi.sospecial.xmpp;

public class XmppFont
{
	private String font = null;
	private String color = null;
	
	public XmppFont(){}
	
	public XmppFont(String font)
	{
		this.font = font;
	}
	
	public XmppFont(String font, String color)
	{
		this.font = font;
		this.color = color;
	}
	
	@Override
	public String toString()
	{
		if(font != null && color == null)
			return "font-family:" + font;
		else if(font != null && color != null)
			return "font-family:" + font + "; color:" + color;
		else if(font == null && color == null)
			return "font-family:null";
		else 
			return "color:" + color;
	}
}
