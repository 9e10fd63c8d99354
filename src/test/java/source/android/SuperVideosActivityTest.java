/*
 * Checks that SuperVideosActivity passes rewarded-video results to the game's native calls. With
 * the video request code, RESULT_OK gives videoComplete and RESULT_CANCELED gives
 * videoRequestError. A result for any other request code gives nothing.
 */
package source.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import gameside.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SuperVideosActivityTest {

    @Test
    public void rewardedVideoResultReachesTheGame() {
        Activity activity = Robolectric.buildActivity(SuperVideosActivity.class).setup().get();
        Intent video = new Intent("rewarded.video");
        Game.calls.clear();

        deliver(activity, video, SuperVideosActivity.REWARDED_VIDEO_REQUEST_CODE, Activity.RESULT_OK, new Intent());
        deliver(activity, video, SuperVideosActivity.REWARDED_VIDEO_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        deliver(activity, video, 17, Activity.RESULT_OK, new Intent());

        assertEquals(List.of("videoComplete()", "videoRequestError()"), Game.calls);
    }

    private static void deliver(Activity activity, Intent video, int requestCode, int resultCode, Intent data) {
        activity.startActivityForResult(video, requestCode);
        // Robolectric's receiveResult needs a matching startActivityForResult for the intent, so
        // each delivery starts the intent again with its request code.
        shadowOf(activity).receiveResult(video, resultCode, data);
    }
}
