/*
 * Holds the six gold purchase SKU strings, in increasing gold amount.
 */
package kr.co.syviro.mobi.sospecial.activities.shop;

public class ShopItemSKU
{
	final public static String[] GOLD_SKU = { "10gold", "30gold", "50gold", "100gold", "300gold", "500gold" }; 
}
