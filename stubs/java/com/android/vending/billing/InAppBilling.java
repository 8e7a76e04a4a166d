/*
 * Stand-in for Google Play in-app billing, which is a billing service that is not here. Every
 * purchase is answered unpaid; only a test's own call to setPaidForTest makes it answer paid.
 */
package com.android.vending.billing;

import android.app.Activity;

public class InAppBilling {

	public interface PurchaseListener {
		void onPurchaseFinished(String sku, boolean paid);
	}

	private static boolean sPaid = false;

	public static void setPaidForTest(boolean paid) {
		sPaid = paid;
	}

	public static void purchase(Activity activity, String sku, PurchaseListener listener) {
		listener.onPurchaseFinished(sku, sPaid);
	}
}
