/*
 * Drives the Akihabara screen. It reads the fans from the logic's "fans" list by reflection,
 * checks each seat against otaku_position_<i>, taps fans to send them to the stage, and moves the
 * fake clock forward to check that a free seat is refilled every 9 s. Seats missed while away are
 * made up from last_captured_time. The last part checks that the captured fans walk on
 * MainActivity's stage.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.akihabara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.model.AkibaFan;
import jp.lorvavo.nagisa.fourtynineshoujo.model.SiteFan;
import jp.lorvavo.nagisa.fourtynineshoujo.testing.Phone;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.stage.MainActivity;

@SuppressWarnings("unchecked")
public class AkihabaraTest extends Phone {

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The last fan that sat in seat. */
	private static AkibaFan fan(AkihabaraActivity akiba, int seat) throws Exception {
		// A fan's position is its seat plus 1. Later entries win, so a refilled seat gives the new
		// fan and not the one that left.
		List<AkibaFan> fans = (List<AkibaFan>) field(field(akiba, "logic"), "fans");
		AkibaFan found = null;
		// The list is locked because the logic's own thread may change it while this reads.
		synchronized (fans) {
			for (AkibaFan fan : fans) {
				found = fan.getPosition() == seat + 1 ? fan : found;
			}
		}
		return found;
	}

	/** Seats without a fan, the same on the screen and in otaku_position_<i>. */
	private String free(AkihabaraActivity akiba) throws Exception {
		List<Integer> free = new ArrayList<Integer>();
		for (int i = 0; i < 20; i++) {
			// A fan marked removed counts as a free seat. A stored true means taken, and a missing
			// key also counts as taken.
			boolean empty = fan(akiba, i) == null || fan(akiba, i).isRemove();
			assertEquals("seat " + i, empty, !prefs().getBoolean("otaku_position_" + i, true));
			if (empty) {
				free.add(i);
			}
		}
		return free.toString();
	}

	private static void tap(AkihabaraActivity akiba, Rect at) {
		View view = akiba.findViewById(R.id.outside_surfaceview);
		// Sends a down and then an up at the centre of the fan's rect.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.centerX(), at.centerY(), 0));
		}
	}

	private static void tap(AkihabaraActivity akiba, int... seats) throws Exception {
		for (int seat : seats) {
			tap(akiba, fan(akiba, seat).getRect());
		}
	}

	/** Whether the surface shows a fan at the centre of rect (fans bob only 5 dp). */
	private boolean drawn(AkihabaraActivity akiba, Rect rect) {
		// The surface pixel at the rect's centre is compared with pixel (15, 25) of the fan
		// picture. Only an equal pixel counts as drawn.
		return surfaceOf(akiba.findViewById(R.id.outside_surfaceview)).getBitmap().getPixel(rect.centerX(), rect.centerY())
				== BitmapFactory.decodeResource(app.getResources(), R.drawable.akihabara_otaku).getPixel(15, 25);
	}

	/** Runs the main thread's fake clock, which the 9 s additions follow, up to uptime. */
	private static void clockTo(long uptime) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptime - SystemClock.uptimeMillis()));
	}

	@Test
	public void fansCaughtInAkihabaraWalkOnTheStage() throws Exception {
		// before and after bracket the moment the surface came, since the exact instant is not
		// known.
		long before = SystemClock.uptimeMillis();
		ActivityController<AkihabaraActivity> controller = open(AkihabaraActivity.class, new Intent(app, AkihabaraActivity.class));
		AkihabaraActivity akiba = controller.get();
		pass(20);
		long after = SystemClock.uptimeMillis();
		assertEquals(R.raw.akihabara, playingBgm());
		assertEquals("[]", free(akiba));
		Rect seven = fan(akiba, 7).getRect();
		runUntil("the fans drawn", 5000, () -> drawn(akiba, seven));

		tap(akiba, 12, 7);
		// Two taps, two fans on the stage. Seats 7 and 12 are now free.
		assertEquals(2, prefs().getInt("num_fan_on_stage", 0));
		assertEquals("[7, 12]", free(akiba));
		runUntil("its way to the exit", 5000, fan(akiba, 7)::isFinish);
		pass(100);
		assertEquals(false, drawn(akiba, seven));
		// Tapping where fan 7 stood, now empty, leaves the count at 2.
		tap(akiba, seven);
		assertEquals(2, prefs().getInt("num_fan_on_stage", 0));

		// 9 s after the surface came, the lowest free seat is filled again.
		clockTo(before + 8900);
		// At before+8900 less than 9 s has passed since the surface came, so nothing is filled. By
		// after+9000 it has, and the lower free seat, 7, is filled first.
		assertEquals("[7, 12]", free(akiba));
		clockTo(after + 9000);
		assertEquals("[12]", free(akiba));
		runUntil("the new fan drawn", 5000, () -> drawn(akiba, seven));

		// A screen over part of it pauses it and leaves its surface; the additions go on.
		controller.pause().resume();
		// A further 9 s fills seat 12.
		clockTo(SystemClock.uptimeMillis() + 9000);
		assertEquals("[]", free(akiba));

		akiba.findViewById(R.id.akihabara_back).performClick();
		assertEquals(true, akiba.isFinishing());
		MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class)).get();
		pass(20);
		List<SiteFan> stage = (List<SiteFan>) field(field(main, "logic"), "siteFans");
		assertEquals(2, stage.size());
		String at = stage.get(0).getPosition() + " " + stage.get(1).getPosition();
		pass(300);
		// The two captured fans must change position within 300 ms, so they are walking.
		assertNotEquals(at, stage.get(0).getPosition() + " " + stage.get(1).getPosition());
	}

	@Test
	public void comingBackThirtySecondsLaterFillsTheSeatsMissed() throws Exception {
		ActivityController<AkihabaraActivity> controller = open(AkihabaraActivity.class,
				new Intent(app, AkihabaraActivity.class));
		AkihabaraActivity akiba = controller.get();
		pass(20);
		tap(akiba, 17, 5, 0, 9);
		// Leaving the screen stops the BGM. The next 20 s on the fake clock fill nothing, so all
		// four seats stay free.
		leave(controller);
		assertEquals(0, playingBgm());
		clockTo(SystemClock.uptimeMillis() + 20000);
		assertEquals("[0, 5, 9, 17]", free(akiba));

		// 30 s by the wall clock that last_captured_time keeps: three additions of 9 s are made up.
		prefs().edit().putLong("last_captured_time", System.currentTimeMillis() - 30000).commit();
		long before = SystemClock.uptimeMillis();
		back(controller);
		long after = SystemClock.uptimeMillis();
		assertEquals(R.raw.akihabara, playingBgm());
		assertEquals("[17]", free(akiba));
		Rect nine = fan(akiba, 9).getRect();
		runUntil("the fans made up drawn", 5000, () -> drawn(akiba, nine));

		// The rest of the fourth 9 s, 6 s, brings the fourth.
		clockTo(before + 5000);
		assertEquals("[17]", free(akiba));
		clockTo(after + 6000);
		assertEquals("[]", free(akiba));
		assertEquals(4, prefs().getInt("num_fan_on_stage", 0));
	}
}
