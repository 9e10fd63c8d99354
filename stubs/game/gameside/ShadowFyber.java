// Stand-in for the game's native side of the rewarded-video result (a Robolectric shadow of the
// native methods of s4eFyber).
package gameside;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import source.android.s4eFyber;

@Implements(s4eFyber.class)
public class ShadowFyber {

    @Implementation
    protected static void videoComplete() {
        Game.receive("videoComplete()");
    }

    @Implementation
    protected static void videoRequestError() {
        Game.receive("videoRequestError()");
    }
}
