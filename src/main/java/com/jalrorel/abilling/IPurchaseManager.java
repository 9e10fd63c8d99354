package com.jalrorel.abilling;

import java.util.Hashtable;

/**
 * A store's purchaser, as s4eAndroidBilling drives it; results go back through the listener given
 * to start.
 */
public interface IPurchaseManager {

	/**
	 * Results come back later through purchaseEventListener, not through these calls' return
	 * values.
	 */
	boolean start(IPurchaseEventListener purchaseEventListener, String config, String appLicenceKey);

	void stop();

	boolean isStarted();

	void requestProductsInfo();

	boolean addPurchase(String productGlobalId, int amount, Hashtable<String, String> attributes);

	void finishTransaction(Object purchase);
}
