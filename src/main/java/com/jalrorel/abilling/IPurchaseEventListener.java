package com.jalrorel.abilling;

import java.util.Hashtable;

/**
 * Receives a purchaser's results for the game.
 */
public interface IPurchaseEventListener {

	/**
	 * productId and extraInfo may be null; transactionInfo is passed through as an opaque object.
	 */
	void handlePurchaseEvent(int storeCode, String productId, int event, int status,
			Object transactionInfo, Hashtable<String, String> extraInfo);

	void handleSkuDetails(int storeCode, String skuDetailsString);
}
