/*
 * Keeps one list of support lifecycle callbacks, guarded by the list's own lock. Register appends
 * to the list. Each dispatch method takes a snapshot and calls every callback in order, with the
 * lock released.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.util.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Application that keeps activity lifecycle callbacks for the support activities.
 * LifecycleCallbacksSupportFragmentActivity reports each of its steps here, and every registered
 * callback is told in registration order.
 */
public class LifecycleCallbacksSupportApplication extends Application {

	public interface ActivityLifecycleCallbacksCompat {
		void onActivityCreated(Activity activity, Bundle savedInstanceState);

		void onActivityStarted(Activity activity);

		void onActivityResumed(Activity activity);

		void onActivityPaused(Activity activity);

		void onActivityStopped(Activity activity);

		void onActivitySaveInstanceState(Activity activity, Bundle outState);

		void onActivityDestroyed(Activity activity);
	}

	/**
	 * Duplicates are kept, so a callback registered twice is called twice for each step.
	 */
	private final List<ActivityLifecycleCallbacksCompat> callbacks = new ArrayList<ActivityLifecycleCallbacksCompat>();

	public void registerSupportActivityLifecycleCallbacks(ActivityLifecycleCallbacksCompat callback) {
		synchronized (callbacks) {
			callbacks.add(callback);
		}
	}

	/**
	 * A copy is walked, so a callback may register another without breaking the loop.
	 */
	private ActivityLifecycleCallbacksCompat[] collectCallbacks() {
		synchronized (callbacks) {
			// The array is sized to the list while the lock is held, so the copy has exactly the
			// callbacks registered at that moment.
			return callbacks.toArray(new ActivityLifecycleCallbacksCompat[callbacks.size()]);
		}
	}

	/**
	 * Package-private, called by LifecycleCallbacksSupportFragmentActivity in this package. The
	 * lock is not held while callbacks run, so a slow callback does not block registration.
	 */
	void dispatchActivityCreated(Activity activity, Bundle savedInstanceState) {
		for (ActivityLifecycleCallbacksCompat callback : collectCallbacks()) {
			callback.onActivityCreated(activity, savedInstanceState);
		}
	}

	void dispatchActivityStarted(Activity activity) {
		for (ActivityLifecycleCallbacksCompat callback : collectCallbacks()) {
			callback.onActivityStarted(activity);
		}
	}

	void dispatchActivityResumed(Activity activity) {
		for (ActivityLifecycleCallbacksCompat callback : collectCallbacks()) {
			callback.onActivityResumed(activity);
		}
	}

	void dispatchActivityPaused(Activity activity) {
		for (ActivityLifecycleCallbacksCompat callback : collectCallbacks()) {
			callback.onActivityPaused(activity);
		}
	}

	void dispatchActivityStopped(Activity activity) {
		for (ActivityLifecycleCallbacksCompat callback : collectCallbacks()) {
			callback.onActivityStopped(activity);
		}
	}

	void dispatchActivitySaveInstanceState(Activity activity, Bundle outState) {
		for (ActivityLifecycleCallbacksCompat callback : collectCallbacks()) {
			callback.onActivitySaveInstanceState(activity, outState);
		}
	}

	void dispatchActivityDestroyed(Activity activity) {
		for (ActivityLifecycleCallbacksCompat callback : collectCallbacks()) {
			callback.onActivityDestroyed(activity);
		}
	}
}
