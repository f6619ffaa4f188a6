/*
 * Application subclass that, at process start, registers one LoadSound as a lifecycle listener so
 * that screen changes drive BGM and SE. It then calls
 * SharedPreferencesCompat.injectPrefencesDirIfNeeded on itself before any activity starts.
 */
package jp.lorvavo.nagisa.fourtynineshoujo;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatIconAdLoader;
import jp.lorvavo.nagisa.fourtynineshoujo.common.LoadSound;
import jp.lorvavo.nagisa.fourtynineshoujo.util.common.SharedPreferencesCompat;
import jp.lorvavo.nagisa.fourtynineshoujo.util.lifecycle.LifecycleCallbacksSupportApplication;

public class AppBase extends LifecycleCallbacksSupportApplication {
	
	GameFeatIconAdLoader gameFeatIconLoader;
	
	@Override
	public void onCreate() {
		super.onCreate();
		registerSupportActivityLifecycleCallbacks(new LoadSound());
		
		SharedPreferencesCompat.injectPrefencesDirIfNeeded(this);
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
