// Stand-in for the game's native side of the AdMob extension (a Robolectric shadow of the native
// method of s4eAdmobAds).
package gameside;

import com.jalrorel.game.s4eAdmobAds;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(s4eAdmobAds.class)
public class ShadowAdmobAds {

    @Implementation
    protected static void RewardedVideoEndedSuccessCallback(int widgetId) {
        Game.receive("RewardedVideoEndedSuccessCallback(" + widgetId + ")");
    }
}
