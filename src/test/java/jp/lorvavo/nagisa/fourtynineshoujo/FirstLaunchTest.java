/*
 * Robolectric tests of the launch path. The launcher intent must open StoryActivity. On a first
 * boot the story leads to the how-to pages and then to the stage; on later boots the how-to is
 * skipped. A push message, whether in the start intent or as a broadcast, must appear in
 * MainActivity's log.
 */
package jp.lorvavo.nagisa.fourtynineshoujo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import jp.lorvavo.nagisa.fourtynineshoujo.testing.Phone;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.howto.HowToUseActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.stage.MainActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.story.StoryActivity;

public class FirstLaunchTest extends Phone {

	private ActivityController<StoryActivity> launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails if the manifest's launcher activity is anything other than the story.
		assertEquals(StoryActivity.class.getName(), launcher.getComponent().getClassName());
		return open(StoryActivity.class, launcher);
	}

	@Test
	public void firstLaunchRunsStoryThenHowToThenStage() throws Exception {
		ActivityController<StoryActivity> story = launch();
		assertEquals(R.raw.opening, playingBgm());

		story.get().findViewById(R.id.opening_skip).performClick();
		assertTrue(story.get().isFinishing());
		HowToUseActivity howTo = follow(story.get(), HowToUseActivity.class).get();

		ViewPager pager = (ViewPager) howTo.findViewById(R.id.pager);
		assertEquals(6, pager.getAdapter().getCount());
		// Jumps straight to the last of the six pages (index 5), with no animation. The 20 ms pass
		// lets the pager lay out its pages.
		pager.setCurrentItem(5, false);
		pass(20);
		View close = null;
		// The pager keeps several pages as children. Exactly one of them may show its close
		// button, and the check inside the loop fails on a second one.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.findViewById(R.id.close).getVisibility() == View.VISIBLE) {
				assertTrue(close == null);
				close = page.findViewById(R.id.close);
			}
		}
		close.performClick();
		// The default true means a missing key counts as a first boot, so closing the pages must
		// write false.
		assertFalse(prefs().getBoolean("is_first_boot", true));
		assertTrue(howTo.isFinishing());

		MainActivity main = follow(howTo, MainActivity.class).get();
		// 100 ms gives the surface logic time to post its first status message, which fills in the
		// stage 1 name.
		pass(100);
		assertEquals(app.getString(R.string.stage1_name),
				((TextView) main.findViewById(R.id.main_idle_name)).getText().toString());
		assertEquals(R.raw.akusyu, playingBgm());
	}

	@Test
	public void laterLaunchGoesFromStoryStraightToStage() {
		// Committed before launch, so the story already reads a later boot.
		prefs().edit().putBoolean("is_first_boot", false).commit();
		ActivityController<StoryActivity> story = launch();
		story.get().findViewById(R.id.opening_skip).performClick();
		follow(story.get(), MainActivity.class);
	}

	@Test
	public void pushMessagesReachTheScreenInFront() {
		Intent withEvent = new Intent(app, MainActivity.class).putExtra("PUSH_RECEIVE_EVENT", "{\"hello\":1}");
		ActivityController<MainActivity> main = open(MainActivity.class, withEvent);
		assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
				.anyMatch(log -> log.msg.equals("push message is {\"hello\":1}")));
		// After the push is handled, the activity's intent no longer carries the extra.
		assertFalse(main.get().getIntent().hasExtra("PUSH_RECEIVE_EVENT"));

		app.sendBroadcast(new Intent(app.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE")
				.putExtra("pw_data_json_string", "{\"news\":2}"));
		// The broadcast only reaches its receiver when the main looper runs.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
				.anyMatch(log -> log.msg.equals("push message is {\"news\":2}")));
	}
}
