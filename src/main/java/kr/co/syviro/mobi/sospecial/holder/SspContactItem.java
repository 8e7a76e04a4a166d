package kr.co.syviro.mobi.sospecial.holder;

/**
 * One contact of the phone's address book, as uploaded to find friends.
 */
public class SspContactItem {

	/**
	 * Each field stays null until its setter is called.
	 */
	private String name;
	private String email;
	private String phone;

	public void setName(String name) {
		this.name = name;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}
}
