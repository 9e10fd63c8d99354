// Stand-in for the game's native side of in-app billing (a Robolectric shadow of the native
// methods of s4eAndroidBilling).
package gameside;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.jalrorel.abilling.s4eAndroidBilling")
public class ShadowAndroidBilling {

    @Implementation
    protected void s4eABillingHandlePurchaseEvent(int storeCode, String productId, int event, int status,
            Object transactionInfo, String purchaseInfo) {
        Game.receive("s4eABillingHandlePurchaseEvent(" + storeCode + ", " + productId + ", " + event + ", "
                + status + ", " + transactionInfo + ", " + purchaseInfo + ")");
    }

    @Implementation
    protected void s4eABillingHandleSkuDetails(int storeCode, String skuDetailsString) {
        Game.receive("s4eABillingHandleSkuDetails(" + storeCode + ", " + skuDetailsString + ")");
    }
}
