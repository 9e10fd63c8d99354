/*
 * Bridges billing calls from native code to per-store purchase managers and sends their results
 * back to native code. Each call takes a store code, which indexes three parallel arrays:
 * managers, extra parameters and SKU-details flags. Only code 4 has a manager, so every other code
 * in the 0–9 range finds null and the call returns false or does nothing. Purchase info crosses
 * the boundary as a JSON array of two-element [key, value] arrays and is converted to and from a
 * Hashtable. This object passes itself as the listener when starting a manager, so the manager can
 * report back through handlePurchaseEvent and handleSkuDetails.
 */
package com.jalrorel.abilling;

import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;

class s4eAndroidBilling implements com.jalrorel.abilling.IPurchaseEventListener {

	// indexed by store code
	private IPurchaseManager[] purchasers = new IPurchaseManager[] {
	    null,
	    null,
	    null,
	    null,
	    GooglePlayBilling.getInstance(),
	    null,
	    null,
		null,
		null,
		null
	};

	/**
	 * Optional per-store string handed to the manager's start method. It stays null until
	 * s4eABillingSetAdditionalParams stores a value, so it must be set before s4eABillingStart to
	 * take effect.
	 */
	private String[] additionalParams = new String[] {
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null
	};

	/**
	 * Per-store answer returned by s4eABillingSkuDetailsAvailable. Only index 4 is true, matching
	 * the one installed manager.
	 */
	private boolean[] skuDetailsAvailable = new boolean[] {
		false,
		false,
		false,
		false,
		true,
		false,
		false,
		false,
		false,
		false
	};

    /**
     * Positions of the key and of the value inside each two-element pair of the purchase-info
     * JSON.
     */
    final int JSON_PARSING_IDX_KEY = 0;
    final int JSON_PARSING_IDX_VALUE = 1;

	///////////////////////////////////////////////////////////////////////////
	// Billing Methods
	///////////////////////////////////////////////////////////////////////////

	public void s4eABillingSetAdditionalParams(int storeCode, String sAdditionalParams){
		try {
			// A store code outside the array throws here; the exception is caught and printed, so
			// the call simply has no effect.
			additionalParams[storeCode] = sAdditionalParams;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public boolean s4eABillingStart(int storeCode, String productId) {
		if (purchasers[storeCode] == null) {
			return false;
		}
		String aParams;
		try {
			aParams = additionalParams[storeCode];
		} catch (Exception e) {
			aParams = null;
		}
		return purchasers[storeCode].start(this, productId, aParams);
	}

	public void s4eABillingStop(int storeCode) {
		if (purchasers[storeCode] == null) {
			return ;
		}
		purchasers[storeCode].stop();
	}

	public boolean s4eABillingAddPayment(int storeCode,
			String productId,
			int amount,
			String purchaseInfo
	) {
		if (purchasers[storeCode] == null) {
			return false;
		}
		// Null purchase info yields a null table, which is passed to the manager as it is.
		Hashtable<String, String> hash = jsonString_2_hashtable(purchaseInfo);
		return purchasers[storeCode].addPurchase(productId, amount, hash);
	}

	public void s4eABillingFinishTransaction(int storeCode, Object transactionInfo) {
		if (purchasers[storeCode] == null) {
			return ;
		}
		purchasers[storeCode].finishTransaction(transactionInfo);
	}

	public boolean s4eABillingSkuDetailsAvailable(int storeCode){
		boolean res;
		try {
			res = skuDetailsAvailable[storeCode];
		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}

	@Override
	public void handlePurchaseEvent(
			int storeCode,
			String productId,
			int event,
			int status,
			Object transactionInfo,
			Hashtable<String, String> extraInfo)
	{
		// Null extraInfo becomes a null string, and a null productId is replaced by an empty
		// string before the native call.
		String purchaseInfoStr = hashtable_2_jsonString(extraInfo);
		s4eABillingHandlePurchaseEvent(storeCode,
									productId == null ? "":productId,
									event,
									status,
									transactionInfo,
									purchaseInfoStr);
	}

	@Override
	public void handleSkuDetails(int storeCode, String skuDetailsString) {
		System.out.println("s4eAB hSD(" + storeCode + ", " + skuDetailsString + ")");
		s4eABillingHandleSkuDetails(storeCode, skuDetailsString == null ? "" : skuDetailsString);
	}

	public void s4eRequestSkuDetails(int storeCode) {
		if (purchasers[storeCode] == null) {
			return ;
		}
		purchasers[storeCode].requestProductsInfo();
	}

	public native void s4eABillingHandlePurchaseEvent(
			int storeCode,
			String productId,
			int event,
			int status,
			Object transactionInfo,
			String purchaseInfo);

	public native void s4eABillingHandleSkuDetails(int storeCode,
												   String skuDetailsString);

	/**
	 * Parses text such as [["sku","x"],["n","2"]] into {sku=x, n=2}; a later duplicate key
	 * overwrites an earlier one. On a JSON error, the pairs read before the error stay in the
	 * table, and null input returns null.
	 */
	private Hashtable<String, String> jsonString_2_hashtable(String jsonString) {
		Hashtable<String, String> hashtable = null;
		if (jsonString != null) {
			hashtable = new Hashtable<String, String>();
			try {
				JSONArray jsonItems = new JSONArray(jsonString);

				for (int i = 0; i < jsonItems.length(); i++) {
					JSONArray jsonItem = jsonItems.getJSONArray(i);
					
					String key = jsonItem.getString(JSON_PARSING_IDX_KEY);
					String value = jsonItem.getString(JSON_PARSING_IDX_VALUE);
					
					hashtable.put(key, value);
				}
				
			} catch (JSONException e) {
				System.out.println("jsonString_2_hashtable error: " + e);
				e.printStackTrace();
			}
		}
		return hashtable;
	}

	private String hashtable_2_jsonString(Hashtable<String, String> hashtable) {
		String result = null;
		if (hashtable != null) {
			JSONArray jsonItemArray = new JSONArray();
			try {
				// A Hashtable enumerates its keys in no defined order, so the pair order in the
				// output may differ from insertion order. The format is the one
				// jsonString_2_hashtable reads.
				for (Enumeration<String> e = hashtable.keys(); e.hasMoreElements();) {
					String key = e.nextElement();
					String value = hashtable.get(key);
					JSONArray jsonItem = new JSONArray();
					jsonItem.put(JSON_PARSING_IDX_KEY, key);
					jsonItem.put(JSON_PARSING_IDX_VALUE, value);
					jsonItemArray.put(jsonItem);
				}
			} catch (JSONException e) {
				System.out.println("hashtable_2_jsonString error: " + e);
				e.printStackTrace();
			}
			result = jsonItemArray.toString();
		}
		return result;
	}
}
