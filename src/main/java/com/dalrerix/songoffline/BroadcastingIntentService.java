/*
 * Base of the cache's IntentServices. onCreate sets up the local broadcaster that subclasses send
 * through. onDestroy raises cancelled, which subclasses poll on the worker thread. result builds a
 * broadcast that carries the start intent's extras.
 */
package com.dalrerix.songoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * IntentService of the audio cache that sends its results as local broadcasts and notes when it
 * is stopped, so that work still running on its worker thread can stop too.
 */
abstract class BroadcastingIntentService extends IntentService {
	// set in onDestroy, read on the worker thread
	protected volatile boolean cancelled = false;
	protected LocalBroadcastManager broadcaster;

	BroadcastingIntentService(String name) {
		super(name);
	}

	/**
	 * Makes a broadcast intent that carries the extras of the start intent.
	 */
	static Intent result(Intent intent, String action) {
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras(Intent) copies only the extras, not the action or data, so receivers match on
		// the new action yet still see every start extra.
		result.putExtras(intent);
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Set before super.onDestroy, so a worker loop that polls it stops at its next check.
		cancelled = true;
		super.onDestroy();
	}
}
