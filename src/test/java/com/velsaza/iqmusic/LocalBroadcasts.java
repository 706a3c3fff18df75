/*
 * Collects the intents that an app service broadcasts locally under the given actions, in the
 * order they arrive, so a test can wait for an answer. A test calls reset before it constructs a
 * receiver. After that, find or await run the main looper so that pending broadcasts reach
 * onReceive, while runNext makes Robolectric build and start whichever service the app asked for.
 */
package com.velsaza.iqmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Collects the local broadcasts of some actions, and runs services as Android would. */
class LocalBroadcasts extends BroadcastReceiver {

	/**
	 * Every intent that onReceive got, oldest first; tests clear it between requests so that find
	 * sees only new answers.
	 */
	final List<Intent> received = new ArrayList<>();

	/** A new LocalBroadcastManager, so no receiver of an earlier test hears this one. */
	static void reset() throws Exception {
		// Must run before a new receiver registers, or the new receiver joins the old manager and
		// shares it with the receivers of earlier tests.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	LocalBroadcasts(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		// Lets broadcasts that carry the default category match as well; intents with no category
		// match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	Intent find(String action) {
		// LocalBroadcastManager delivers on the main looper, so idling it first hands every
		// pending broadcast to onReceive before the search.
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the first match, so the earliest of repeated actions wins; returns null if none
		// has arrived.
		for (Intent intent : received) if (action.equals(intent.getAction())) return intent;
		return null;
	}

	/** Runs the main looper until the action comes, while services work on their own threads. */
	Intent await(String action) throws InterruptedException {
		// Polls every 10 ms for up to 10000 ms, and each pass idles the looper through find.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			Intent intent = find(action);
			if (intent != null) return intent;
		}
		throw new AssertionError("no broadcast " + action + " in " + received);
	}

	/** Creates and starts the service that the app last asked for, as Android would. */
	static Intent runNext(Class<? extends Service> expected) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (!expected.getName().equals(intent.getComponent().getClassName())) throw new AssertionError(intent);
		// Creates the service and delivers the intent with flags 0 and startId 1.
		Robolectric.buildService(expected, intent).create().startCommand(0, 1);
		return intent;
	}
}
