/*
 * Each override calls the framework step first and only then tells the application's callbacks.
 * Callbacks therefore see the activity after that step is done. The application object must be a
 * LifecycleCallbacksSupportApplication.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.util.lifecycle;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * FragmentActivity that reports each of its lifecycle steps to the callbacks registered on its
 * LifecycleCallbacksSupportApplication.
 */
public class LifecycleCallbacksSupportFragmentActivity extends FragmentActivity {

	private LifecycleCallbacksSupportApplication getSupportApplication() {
		// Throws ClassCastException if the manifest's application is any other class.
		return (LifecycleCallbacksSupportApplication) getApplication();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportApplication().dispatchActivityCreated(this, savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		getSupportApplication().dispatchActivityStarted(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getSupportApplication().dispatchActivityResumed(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getSupportApplication().dispatchActivityPaused(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getSupportApplication().dispatchActivityStopped(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getSupportApplication().dispatchActivitySaveInstanceState(this, outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getSupportApplication().dispatchActivityDestroyed(this);
	}
}
