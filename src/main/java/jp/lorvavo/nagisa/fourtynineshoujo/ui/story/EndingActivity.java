/*
 * Plays the ending story and first resets saved progress, so the next game starts at stage one
 * with zeroed counters and the cleared flag set to true. StorySurfaceLogic draws the ending
 * background and text, plus an idol image placed at the rect passed in the "idol_rect" extra. When
 * the text animation ends, the callback opens MainActivity and closes this screen. Back presses
 * are swallowed, so the sequence can only end through that callback.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.story;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceView;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.common.PreferenceKey;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.common.BaseFragmentActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.stage.MainActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.util.common.SharedPreferencesCompat;

public class EndingActivity extends BaseFragmentActivity {

	/**
	 * Kept for the activity's lifetime; it registers itself on the surface holder and drives all
	 * drawing.
	 */
	StorySurfaceLogic logic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_story);

		SharedPreferences pref = SharedPreferencesCompat.getSharedPreferences(this, PreferenceKey.PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putInt(PreferenceKey.CURRENT_STAGE, 1);
		edit.putInt(PreferenceKey.NUM_TOTAL_CAPTURED, 0);
		edit.putInt(PreferenceKey.NUM_FAN_ON_STAGE, 0);
		edit.putInt(PreferenceKey.NUM_50FAN_ON_STAGE, 0);
		edit.putBoolean(PreferenceKey.IS_CLEARED, true);

		// commit writes synchronously, so the reset is stored before the ending starts playing.
		edit.commit();

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.opening_surface);
		logic = new StorySurfaceLogic(this, surfaceView, callback, R.drawable.ending_background, R.drawable.ending_text);

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras, because getExtras is dereferenced directly; if
		// it has no "idol_rect", target is null and drawIdle centres the image instead.
		RectF target = extras.getParcelable("idol_rect");

		logic.setEndingMode(target);
	}

	@Override
	protected void onResume() {
		super.onResume();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(0, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back; every other key returns false and so is not handled here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return false;
	}

	private StorySurfaceLogic.Callback callback = new StorySurfaceLogic.Callback() {
		@Override
		public void onFinish() {
			Intent intent = new Intent(EndingActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	};
}
