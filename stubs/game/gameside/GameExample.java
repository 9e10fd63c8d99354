// The start: the game's part and no more. Launches the game's main activity under Robolectric,
// creates the extensions as the native side does, calls their public methods, delivers
// rewarded-video results, and prints what reaches the game ("game <- ...").
// Run: mvn -q test -Dtest=GameExample
package gameside;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.jalrorel.game.s4eAdmobAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import source.android.SuperVideosActivity;

@RunWith(RobolectricTestRunner.class)
public class GameExample {

    static final String CONFIG = "GID--BEGIN1001GID--END"
            + "VRFYURL--BEGINhttp://127.0.0.1:9/verifyVRFYURL--END"
            + "PRDCTS--BEGINno_ads=0;gold_pack=1;vip_month=2PRDCTS--END";

    @Test
    public void run() throws Exception {
        BillingClient.addProduct(new ProductDetails("no_ads", BillingClient.ProductType.INAPP,
                "No ads", "Removes the ads", 2_990_000L, "EUR"));
        BillingClient.addProduct(new ProductDetails("gold_pack", BillingClient.ProductType.INAPP,
                "Gold pack", "500 gold", 990_000L, "EUR"));
        BillingClient.addProduct(new ProductDetails("vip_month", BillingClient.ProductType.SUBS,
                "VIP", "VIP for a month", 4_490_000L, "EUR"));

        Activity activity = Robolectric.buildActivity(SuperVideosActivity.class).setup().get();
        System.out.println("started " + activity.getClass().getSimpleName());

        s4eAdmobAds ads = new s4eAdmobAds();
        idle();
        ads.s4eAdmobAdsInterstart("ca-app-pub-0000/inter");
        ads.s4eAdmobAdsRVstart("abc");
        idle();
        System.out.println("s4eAdmobAdsIsInter() = " + ads.s4eAdmobAdsIsInter()
                + ", s4eAdmobAdsIsVideo() = " + ads.s4eAdmobAdsIsVideo() + " (video id \"abc\" is too short)");
        ads.s4eAdmobAdsRVshow();
        ads.s4eAdmobAdsRVstart("ca-app-pub-0000/video");
        idle();
        System.out.println("s4eAdmobAdsIsVideo() = " + ads.s4eAdmobAdsIsVideo());
        System.out.println("s4eAdmobAdsInterShow(), s4eAdmobAdsRVshow()");
        ads.s4eAdmobAdsInterShow();
        ads.s4eAdmobAdsRVshow();
        idle();
        System.out.println("after dismissal: s4eAdmobAdsIsInter() = " + ads.s4eAdmobAdsIsInter()
                + ", s4eAdmobAdsIsVideo() = " + ads.s4eAdmobAdsIsVideo());

        Constructor<?> constructor = Class.forName("com.jalrorel.abilling.s4eAndroidBilling").getDeclaredConstructor();
        constructor.setAccessible(true);
        Object billing = constructor.newInstance();
        call(billing, "s4eABillingSetAdditionalParams", 4, CONFIG);
        call(billing, "s4eABillingStart", 4, "com.example.game");
        idle();
        call(billing, "s4eRequestSkuDetails", 4);
        idle();
        call(billing, "s4eABillingSkuDetailsAvailable", 4);
        call(billing, "s4eABillingSkuDetailsAvailable", 3);
        call(billing, "s4eABillingAddPayment", 4, "gold_pack", 1, "[[\"level\",\"3\"]]");
        call(billing, "s4eABillingAddPayment", 4, "unknown_sku", 1, null);
        idle();
        call(billing, "s4eABillingFinishTransaction", 4, null);
        call(billing, "s4eABillingStart", 2, "com.example.game");
        call(billing, "s4eABillingStop", 4);
        call(billing, "s4eABillingAddPayment", 4, "gold_pack", 1, null);
        idle();

        Intent video = new Intent("rewarded.video");
        for (int[] result : new int[][] {{8796, Activity.RESULT_OK}, {8796, Activity.RESULT_CANCELED}, {17, Activity.RESULT_OK}}) {
            System.out.println("activity result: request " + result[0] + ", result " + result[1]);
            activity.startActivityForResult(video, result[0]);
            shadowOf(activity).receiveResult(video, result[1], new Intent().putExtra("ENGAGEMENT_STATUS", "ENGAGED"));
        }
        System.out.println("the game received " + Game.calls.size() + " calls");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                System.out.println(name + java.util.Arrays.toString(args) + " = " + method.invoke(target, args));
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
