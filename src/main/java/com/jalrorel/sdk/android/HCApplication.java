package com.jalrorel.sdk.android;

import android.os.Bundle;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's main activity base: keeps the running activity and hands its onCreate on to the
 * extensions' activity listeners.
 */
public class HCApplication extends LoaderActivity {

	private static HCApplication instance = null;

	/**
	 * Static and never emptied, so a recreated activity calls every registered listener's onCreate
	 * again.
	 */
	private static final List<AbstractActivityEventListener> listeners = new ArrayList<>();

	public static HCApplication getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the loop, so a listener created inside a callback is called through
		// addListener.
		instance = this;
		// Iterating over a copy keeps listeners added meanwhile from causing a
		// ConcurrentModificationException.
		for (AbstractActivityEventListener listener : new ArrayList<>(listeners)) {
			listener.onCreate(savedInstanceState);
		}
	}

	/**
	 * A listener created after the activity exists gets its onCreate at once, on the UI thread.
	 */
	static void addListener(final AbstractActivityEventListener listener) {
		listeners.add(listener);
		if (instance != null) {
			instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A late listener gets a null bundle. If already on the UI thread,
					// runOnUiThread calls it at once.
					listener.onCreate(null);
				}
			});
		}
	}
}
