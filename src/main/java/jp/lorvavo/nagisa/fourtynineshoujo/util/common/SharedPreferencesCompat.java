package jp.lorvavo.nagisa.fourtynineshoujo.util.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Gives the app's preferences. The preferences folder is made once at start, so the first read
 * of any file in it finds the folder there.
 */
public class SharedPreferencesCompat {

	public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
		return context.getSharedPreferences(name, mode);
	}

	/**
	 * Makes the app's shared_prefs folder under its data folder if it is missing.
	 */
	public static void injectPrefencesDirIfNeeded(Application application) {
		File dir = new File(application.getApplicationInfo().dataDir, "shared_prefs");
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}
}
