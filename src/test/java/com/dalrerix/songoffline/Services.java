/*
 * Lets Robolectric tests run the services an app service starts, wait on loopers and record local
 * broadcasts. Tests call reset first, then make Recorders, run services with run or runStarted,
 * and wait with finish, idleMain or await. A Recorder registers on the LocalBroadcastManager
 * instance current when it is made, so it must come after reset.
 */
package com.dalrerix.songoffline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the services that a service starts: in Robolectric startService and
 * startForegroundService only record the intent.
 */
final class Services {
	/**
	 * Forgets what earlier tests of the same sandbox left in static fields.
	 */
	static void reset() {
		// Clearing the singleton drops receivers registered by earlier tests; the next getInstance
		// makes a fresh one.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
	}

	/**
	 * Runs each recorded service, and those that they start, until none is left.
	 */
	static void runStarted() {
		Intent intent;
		// A service run here may start more services, which join the same queue, so the loop ends
		// only once nothing is left.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			run(intent);
		}
	}

	/**
	 * Starts a service with an intent as Android does and waits for an IntentService's work.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Service> ServiceController<T> run(Intent intent) {
		try {
			// The intent must name its component; the class is loaded from that name.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
			finish(controller.get());
			return controller;
		} catch (ClassNotFoundException ex) {
			// A missing class fails the test rather than being declared.
			throw new AssertionError(ex);
		}
	}

	/**
	 * Waits for an IntentService's queued work and for the broadcasts that it sends.
	 */
	static void finish(Service service) {
		if (service instanceof IntentService) {
			// An IntentService handles intents on its own looper, read from its private field;
			// idling it runs the queued work, and idling the main looper afterwards delivers the
			// broadcasts that work posted.
			Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
			shadowOf(looper).idle();
		}
		idleMain();
	}

	static void idleMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles the main looper until a condition holds, for at most five seconds.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks every 10 ms, idling the main looper each time so posted broadcasts reach
		// receivers, and fails with "timed out" after 5000 ms.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idleMain();
		}
	}

	/**
	 * Records the local broadcasts of some actions.
	 */
	static final class Recorder extends BroadcastReceiver {
		final List<Intent> intents = new ArrayList<>();

		Recorder(String... actions) {
			IntentFilter filter = new IntentFilter();
			// The default category lets the filter match broadcasts that carry it.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			for (String action : actions) {
				filter.addAction(action);
			}
			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			intents.add(intent);
		}

		/**
		 * Gets the last broadcast of an action.
		 */
		Intent last(String action) {
			// Scanning the whole list makes the latest match win; null when none came.
			Intent found = null;
			for (Intent intent : intents) {
				if (action.equals(intent.getAction())) {
					found = intent;
				}
			}
			return found;
		}
	}
}
