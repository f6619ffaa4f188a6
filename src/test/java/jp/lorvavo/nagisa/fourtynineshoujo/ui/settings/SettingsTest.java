/*
 * Drives the settings screen: its sound toggle against the stage's music, the buttons that start
 * other screens, and the share menu's Twitter and LINE entries. The sound test goes stage,
 * settings, stage, settings. This checks the stored "sound" flag, the button image and playingBgm
 * across a return to the stage and again on a fresh settings screen.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.DialogFragment;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.net.URLDecoder;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.testing.Phone;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.howto.HowToUseActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.share.ShareTwitterActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.stage.MainActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.story.StoryActivity;

public class SettingsTest extends Phone {

	/**
	 * Tells the two button images apart by the drawable resource each was created from.
	 */
	private static int soundImage(SettingActivity settings) {
		return shadowOf(((ImageButton) settings.findViewById(R.id.setting_sound)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void soundButtonSilencesTheStageAndBringsTheBgmBack() throws Exception {
		ActivityController<MainActivity> stage = open(MainActivity.class, null);
		assertEquals(R.raw.akusyu, playingBgm());
		stage.get().findViewById(R.id.main_nav_setting).performClick();
		ActivityController<SettingActivity> settings = follow(stage.get(), SettingActivity.class);
		leave(stage);

		// Turning sound off shows the setting_text_sound_on image and stops the akusyu track.
		// Turning it back on below shows setting_text_sound_off and restarts the track.
		settings.get().findViewById(R.id.setting_sound).performClick();
		assertFalse(prefs().getBoolean("sound", true));
		assertEquals(R.drawable.setting_text_sound_on, soundImage(settings.get()));
		assertEquals(0, playingBgm());
		settings.get().findViewById(R.id.setting_back).performClick();
		assertTrue(settings.get().isFinishing());
		// Settings is paused before the stage comes back, and only then stopped and destroyed,
		// which is the order Android uses when returning from a finishing screen. The music must
		// stay off through the stage's resume.
		settings.pause();
		back(stage);
		settings.stop().destroy();
		assertEquals(0, playingBgm());

		stage.get().findViewById(R.id.main_nav_setting).performClick();
		settings = follow(stage.get(), SettingActivity.class);
		// The new settings screen shows the off image at once, so its state comes from the stored
		// flag.
		assertEquals(R.drawable.setting_text_sound_on, soundImage(settings.get()));
		settings.get().findViewById(R.id.setting_sound).performClick();
		assertTrue(prefs().getBoolean("sound", false));
		assertEquals(R.drawable.setting_text_sound_off, soundImage(settings.get()));
		assertEquals(R.raw.akusyu, playingBgm());
	}

	@Test
	public void otherButtonsLeadWhereTheySay() {
		SettingActivity settings = open(SettingActivity.class, null).get();
		settings.findViewById(R.id.setting_how_to_play).performClick();
		follow(settings, HowToUseActivity.class);
		settings.findViewById(R.id.setting_review).performClick();
		Intent review = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		assertEquals(app.getString(R.string.setting_write_review_uri), review.getDataString());
		// Review opens a view intent but leaves settings open, unlike story below, which finishes
		// it.
		assertFalse(settings.isFinishing());
		settings.findViewById(R.id.setting_story).performClick();
		follow(settings, StoryActivity.class);
		assertTrue(settings.isFinishing());
	}

	/**
	 * Returns the activity started by the share menu entry at that position, or null if none was
	 * started; entry 0 is LINE and entry 1 is Twitter.
	 */
	private static Intent share(SettingActivity settings, int entry) {
		settings.findViewById(R.id.setting_share).performClick();
		pass(20);
		DialogFragment menu = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("dialog");
		((AlertDialog) menu.getDialog()).getListView().performItemClick(null, entry, entry);
		pass(20);
		return shadowOf(settings).getNextStartedActivity();
	}

	@Test
	public void shareMenuSendsTheSettingTextToTwitterAndLine() throws Exception {
		SettingActivity settings = open(SettingActivity.class, null).get();
		String text = app.getString(R.string.share_text_setting);
		Intent twitter = share(settings, 1);
		assertEquals(ShareTwitterActivity.class.getName(), twitter.getComponent().getClassName());
		assertEquals(text, twitter.getStringExtra("share_message"));
		// The default of true makes this check fail if the extra is missing.
		assertFalse(twitter.getBooleanExtra("point_present", true));

		// With no LINE package installed, entry 0 starts nothing. Once a package named
		// jp.naver.line.android is installed, it opens a line URI carrying the share text.
		assertNull(share(settings, 0));
		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		shadowOf(app.getPackageManager()).installPackage(line);
		assertEquals("line://msg/text/" + text, URLDecoder.decode(share(settings, 0).getDataString(), "UTF-8"));
	}
}
