package com.jalrorel.sdk.android;

import android.os.Bundle;

/**
 * Base of the extensions that follow the game's activity; a new listener registers with
 * HCApplication.
 */
public abstract class AbstractActivityEventListener {

	public AbstractActivityEventListener() {
		// Subclass fields are not set yet at this point, and the listener's onCreate can run
		// before they are.
		HCApplication.addListener(this);
	}

	public void onCreate(Bundle savedInstanceState) {
	}
}
