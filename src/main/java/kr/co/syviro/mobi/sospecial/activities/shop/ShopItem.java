package kr.co.syviro.mobi.sospecial.activities.shop;

/**
 * One item of the shop's catalogue and how many of it the user has. The type is the server's key
 * of the item.
 */
public class ShopItem {

	private String itemName;
	private String itemDesc;
	private String itemType;
	private int itemPrice;
	private int itemImage;
	private int itemPeriod;
	private int itemNumber;

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getItemDesc() {
		return itemDesc;
	}

	public void setItemDesc(String itemDesc) {
		this.itemDesc = itemDesc;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public int getItemPrice() {
		return itemPrice;
	}

	public void setItemPrice(int itemPrice) {
		this.itemPrice = itemPrice;
	}

	public int getItemImage() {
		return itemImage;
	}

	public void setItemImage(int itemImage) {
		this.itemImage = itemImage;
	}

	public void setItemPeriod(int itemPeriod) {
		this.itemPeriod = itemPeriod;
	}

	public int getItemNumber() {
		return itemNumber;
	}

	public void setItemNumber(int itemNumber) {
		this.itemNumber = itemNumber;
	}

	public void addItemCount(int count) {
		// The count is added unchecked; a server count is set with setItemNumber instead.
		itemNumber += count;
	}

	/**
	 * Takes one of the item, as it is used.
	 */
	public void useItem() {
		// Never goes below zero: using an item with none left changes nothing.
		if (itemNumber > 0)
			itemNumber--;
	}
}
