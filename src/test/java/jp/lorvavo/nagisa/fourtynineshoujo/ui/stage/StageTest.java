/*
 * Plays the main stage. Each test writes the stage number, total captured, regular fans and
 * 50-fans into preferences, opens MainActivity and waits until that many fans walk. The walking
 * fans sit in MainSurfaceLogic's private siteFans list, so the helpers read it by reflection and
 * copy it under the list's own lock. A tap is a touch at a fan's center. The tests then wait on
 * preferences, the gauge text and dialogs to see payment, leaving, fifty fans merging into one
 * 50-fan, evolution and the ending.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.common.SoundManager;
import jp.lorvavo.nagisa.fourtynineshoujo.model.Mover;
import jp.lorvavo.nagisa.fourtynineshoujo.model.SiteFan;
import jp.lorvavo.nagisa.fourtynineshoujo.testing.Phone;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.album.AlbumActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.settings.SettingActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.share.ShareTwitterActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.story.EndingActivity;

public class StageTest extends Phone {

	/**
	 * The declaring class is passed separately because a field can sit on a superclass, as mover
	 * sits on Mover for a SiteFan.
	 */
	private static Object field(Object object, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	private static MainSurfaceLogic logic(MainActivity main) throws Exception {
		return (MainSurfaceLogic) field(main, MainActivity.class, "logic");
	}

	@SuppressWarnings("unchecked")
	private static List<SiteFan> fans(MainActivity main) throws Exception {
		List<SiteFan> fans = (List<SiteFan>) field(logic(main), MainSurfaceLogic.class, "siteFans");
		// Copied under the list's lock, so the test reads a snapshot while the stage may change
		// the list.
		synchronized (fans) {
			return new ArrayList<SiteFan>(fans);
		}
	}

	private static RectF where(SiteFan fan) throws Exception {
		// Copied so the fan's later moves don't shift the rectangle the test holds.
		return new RectF((RectF) field(fan, Mover.class, "mover"));
	}

	private ActivityController<MainActivity> stage(int stage, int captured, int fans, int fans50) {
		return stage(stage, captured, fans, fans50, fans + fans50);
	}

	/**
	 * walking differs from fans plus fans50 when the stage merges fans: 52 regular fans walk as 3,
	 * one 50-fan and 2 regular.
	 */
	private ActivityController<MainActivity> stage(int stage, int captured, int fans, int fans50, int walking) {
		prefs().edit().putInt("current_stage", stage).putInt("num_total_captured", captured)
				.putInt("num_fan_on_stage", fans).putInt("num_50fan_on_stage", fans50).commit();
		ActivityController<MainActivity> main = open(MainActivity.class, new Intent(app, MainActivity.class));
		runUntil("the fans", 5000, () -> {
			try {
				return fans(main.get()).size() == walking;
			} catch (Exception e) {
				// The wait's predicate can't throw checked exceptions, so reflection errors are
				// rethrown unchecked.
				throw new RuntimeException(e);
			}
		});
		return main;
	}

	/** Taps the first fan on the stage and returns it. */
	private static SiteFan tapFan(MainActivity main) throws Exception {
		SiteFan fan = fans(main).get(0);
		RectF at = where(fan);
		long now = SystemClock.uptimeMillis();
		// A lone ACTION_DOWN at the fan's center serves as the tap.
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0);
		main.findViewById(R.id.main_surface).dispatchTouchEvent(down);
		return fan;
	}

	private static String gage(MainActivity main) {
		return ((TextView) main.findViewById(R.id.main_idle_gage_text)).getText().toString();
	}

	@Test
	public void aTappedFanShakesHandsPaysAndLeavesThroughTheExit() throws Exception {
		MainActivity main = stage(1, 0, 2, 0).get();
		assertEquals("0 / 10円", gage(main));
		SiteFan fan = tapFan(main);
		RectF from = where(fan);
		// A regular fan pays 2, so 0 / 10 becomes 2 / 10, captured goes to 1, and the stored fans
		// drop from 2 to 1.
		runUntil("the fan to leave", 5000, () -> prefs().getInt("num_fan_on_stage", -1) == 1);
		assertEquals(1, prefs().getInt("num_total_captured", 0));
		assertEquals("2 / 10円", gage(main));
		runUntil("the fan to be gone", 5000, () -> {
			try {
				return !fans(main).contains(fan);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Its last step drawn lies on the way from where it stood to the exit's corner (136, 57).
		RectF left = where(fan);
		// This is the share of the fan's travel along the line from its start to the exit corner,
		// where 0 is where it stood and 1 is the exit. Starting at (36, 57) and last drawn at
		// (116, 57) gives 80 × 100 / 100² = 0.8, which is above the 0.7 bound.
		float way = ((left.left - from.left) * (136 - from.left) + (left.top - from.top) * (57 - from.top))
				/ ((136 - from.left) * (136 - from.left) + (57 - from.top) * (57 - from.top));
		assertTrue("left at " + left, way > 0.7f);
		assertEquals(1, fans(main).size());
		// One capture doesn't evolve stage 1.
		assertEquals(1, prefs().getInt("current_stage", 0));
	}

	@Test
	public void a50FanGives100() throws Exception {
		MainActivity main = stage(6, 0, 0, 1).get();
		assertTrue(fans(main).get(0).is50mode());
		tapFan(main);
		runUntil("the 50-fan's handshake", 5000, () -> prefs().getInt("num_50fan_on_stage", -1) == 0);
		// A 50-fan counts as 50 captured, and the gauge shows 100, twice that, just as one regular
		// fan shows 2.
		assertEquals(50, prefs().getInt("num_total_captured", 0));
		assertEquals("100 / 150円", gage(main));
	}

	@Test
	public void fiftyRegularFansBecomeOne50Fan() throws Exception {
		MainActivity main = stage(1, 0, 52, 0, 3).get();
		assertEquals(1, prefs().getInt("num_50fan_on_stage", 0));
		assertEquals(2, prefs().getInt("num_fan_on_stage", 0));
		assertEquals(1, fans(main).stream().filter(SiteFan::is50mode).count());
	}

	@Test
	public void reachingTheThresholdEvolvesTheIdolAndOffersToShareHer() throws Exception {
		// With 4 captured the gauge shows 8 / 10; the tap's 2 fills it and starts evolution to
		// stage 2, whose gauge restarts at 0 / 20.
		MainActivity main = stage(1, 4, 1, 0).get();
		tapFan(main);
		runUntil("the evolution to start", 5000, () -> {
			try {
				return logic(main).getIdol().isDrawDarkLayer();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		main.findViewById(R.id.main_nav_album).performClick();
		// While the evolution runs, the album button starts nothing.
		assertNull(shadowOf(main).getNextStartedActivity());

		runUntil("the share offer", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(2, prefs().getInt("current_stage", 0));
		assertEquals(app.getString(R.string.stage2_name),
				((TextView) main.findViewById(R.id.main_idle_name)).getText().toString());
		assertEquals("0 / 20円", gage(main));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pass(20);
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(ShareTwitterActivity.class.getName(), share.getComponent().getClassName());
		assertTrue(share.getBooleanExtra("point_present", false));
		// The offer shares to Twitter as a stage offer, with the new stage number as the picture
		// id.
		assertEquals(2, share.getIntExtra("share_picture_id", 0));

		main.findViewById(R.id.main_nav_album).performClick();
		follow(main, AlbumActivity.class);
	}

	@Test
	public void anEvolutionAfterTheSoundWasTurnedOffInSettings() throws Exception {
		ActivityController<MainActivity> main = stage(1, 4, 1, 0);
		main.get().findViewById(R.id.main_nav_setting).performClick();
		ActivityController<SettingActivity> settings = follow(main.get(), SettingActivity.class);
		leave(main);
		settings.get().findViewById(R.id.setting_sound).performClick();
		// As on a phone, a player released by the sound button throws when it is asked anything.
		MediaPlayer released = (MediaPlayer) field(SoundManager.getInstance(), SoundManager.class, "mediaPlayer");
		// The button may leave no player. If one remains, it is set to act like a real player in
		// that state, so the evolution that follows must still reach stage 2 and keep the music
		// off.
		if (released != null) {
			((ShadowMediaPlayer) Shadow.extract(released)).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		}
		settings.get().findViewById(R.id.setting_back).performClick();
		settings.pause();
		back(main);
		settings.stop().destroy();

		tapFan(main.get());
		runUntil("the share offer", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(2, prefs().getInt("current_stage", 0));
		assertEquals(0, playingBgm());
	}

	@Test
	public void theLastEvolutionLeadsToTheEndingAndBackToTheStage() throws Exception {
		prefs().edit().putBoolean("is_cleared", false).commit();
		// 249 captured on stage 10 leaves one tap to the last evolution. Instead of offering a
		// share, it finishes the stage and starts the ending with the idol's rectangle.
		MainActivity main = stage(10, 249, 1, 0).get();
		tapFan(main);
		runUntil("the ending", 10000, () -> main.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Intent ending = shadowOf(main).getNextStartedActivity();
		assertTrue(ending.getParcelableExtra("idol_rect") instanceof RectF);
		ActivityController<EndingActivity> end = open(EndingActivity.class, ending);
		// Once the ending is open, progress is back to stage 1 with 0 captured, and is_cleared is
		// set.
		assertEquals(1, prefs().getInt("current_stage", 0));
		assertEquals(0, prefs().getInt("num_total_captured", -1));
		assertTrue(prefs().getBoolean("is_cleared", false));
		// The ending finishes by itself within 40 seconds and leads back to the stage.
		runUntil("the ending to scroll by", 40000, () -> end.get().isFinishing());
		follow(end.get(), MainActivity.class);
	}
}
