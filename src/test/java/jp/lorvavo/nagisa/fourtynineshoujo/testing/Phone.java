package jp.lorvavo.nagisa.fourtynineshoujo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.lorvavo.nagisa.fourtynineshoujo.common.SoundManager;
import twitter.server.TwitterApiServer;

/**
 * Base of the tests: stands in for the phone's parts that Robolectric lacks (sound, surfaces, the
 * passing of time on the main thread and on render threads) and ends every render thread after
 * each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Phone {

	protected Context app;

	/**
	 * The replacement of Twitter's server, on this machine; twitter4j is pointed at it before any
	 * test can read twitter4j's settings.
	 */
	protected static TwitterApiServer twitter;

	@Before
	public void setUpPhone() {
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		if (twitter == null) {
			try {
				twitter = new TwitterApiServer(0);
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
			twitter.setTwitter4jProperties();
		}
	}

	@After
	public void endSurfaces() {
		List<PhoneSurfaceShadow> live;
		synchronized (PhoneSurfaceShadow.LIVE) {
			live = new ArrayList<PhoneSurfaceShadow>(PhoneSurfaceShadow.LIVE);
		}
		for (PhoneSurfaceShadow surface : live) {
			surface.destroy();
		}
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("nagisa_49th_girl", Context.MODE_PRIVATE);
	}

	/** Lets time pass on the main thread and the render threads until the condition holds. */
	protected static void runUntil(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pass(20);
		}
	}

	/** Lets ms pass, on the main thread's clock and in real time for the render threads. */
	protected static void pass(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Opens the screen that activity started last, checking it is of the given type. */
	protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
		}
		return open(type, next);
	}

	/** The phone leaves a screen: it pauses, its window hides, it stops. */
	protected static void leave(ActivityController<?> controller) {
		controller.pause();
		controller.get().getWindow().getDecorView().dispatchWindowVisibilityChanged(View.GONE);
		controller.stop();
	}

	/** The phone comes back to a screen left with leave. */
	protected static void back(ActivityController<?> controller) {
		controller.restart().start();
		controller.get().getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		controller.resume();
		pass(20);
	}

	/** The raw resource of the BGM playing now, or 0. */
	protected static int playingBgm() throws Exception {
		Field field = SoundManager.class.getDeclaredField("mediaPlayer");
		field.setAccessible(true);
		MediaPlayer player = (MediaPlayer) field.get(SoundManager.getInstance());
		if (player == null || !SoundManager.getInstance().isBGMPlaying()) {
			return 0;
		}
		ShadowMediaPlayer shadow = Shadow.extract(player);
		return shadow.getSourceResId();
	}

	protected static PhoneSurfaceShadow surfaceOf(SurfaceView view) {
		return Shadow.extract(view);
	}

	/** Saves what the screen shows, its surfaces included, as a PNG. */
	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		// The window's background lies behind the surfaces, and the views over them.
		root.getBackground().draw(canvas);
		drawSurfaces(root, canvas);
		android.graphics.drawable.Drawable background = root.getBackground();
		root.setBackground(null);
		root.draw(canvas);
		root.setBackground(background);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void drawSurfaces(View view, Canvas canvas) {
		if (view instanceof SurfaceView) {
			Bitmap bitmap = surfaceOf((SurfaceView) view).getBitmap();
			if (bitmap != null) {
				int[] at = new int[2];
				view.getLocationInWindow(at);
				canvas.drawBitmap(bitmap, at[0], at[1], null);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				drawSurfaces(((ViewGroup) view).getChildAt(i), canvas);
			}
		}
	}
}
