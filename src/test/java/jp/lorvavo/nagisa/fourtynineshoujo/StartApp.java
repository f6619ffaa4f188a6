package jp.lorvavo.nagisa.fourtynineshoujo;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import jp.lorvavo.nagisa.fourtynineshoujo.testing.Phone;

/**
 * The start: launches the app as a phone would, through the manifest's launcher, lets it play for
 * a moment, then prints the screen in front and saves a screenshot to target/screenshot.png. Run
 * it with `mvn test -Dtest=StartApp`; the normal test run leaves it out.
 */
public class StartApp extends Phone {

	@Test
	public void start() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity front = Robolectric.buildActivity(type, launcher).setup().get();
		pass(1500);
		File shot = new File("target/screenshot.png");
		screenshot(front, shot);
		System.out.println("Screen in front: " + front.getClass().getSimpleName() + " (" + front.getTitle() + ")");
		System.out.println("Screenshot: " + shot.getAbsolutePath());
	}
}
