/*
 * Logs each activity result as ok or fail; for the rewarded video request it also logs the
 * engagement status extra and reports completion or error through s4eFyber, then always passes the
 * result to the superclass.
 */
package source.android;

import android.app.Activity;
import android.content.Intent;

import com.jalrorel.sdk.android.HCApplication;

public class SuperVideosActivity extends HCApplication {
	static final int REWARDED_VIDEO_REQUEST_CODE = 8796;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK) {
			System.out.println("SuperVideosActivity ok");
		} else {
			System.out.println("SuperVideosActivity fail");
		}

		if (requestCode == REWARDED_VIDEO_REQUEST_CODE) {
			System.out.println("SuperVideosActivity code ok");

			// A cancelled activity may return no result intent
			String engagementStatus = data != null ? data.getStringExtra("ENGAGEMENT_STATUS") : null;
			System.out.println(engagementStatus);

			// Any result code other than RESULT_OK, including a cancel, is reported as a request
			// error.
			if (resultCode == Activity.RESULT_OK) {
				s4eFyber.videoComplete();
			} else {
				s4eFyber.videoRequestError();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

}
