/*
 * Plays the opening story on a surface and then sends the player on: to HowToUseActivity while the
 * first-boot flag is unset or true, otherwise to MainActivity. The same callback runs when
 * StorySurfaceLogic finishes its text animation and when the skip button is pressed. In both cases
 * this activity finishes after launching the next screen.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.story;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.common.PreferenceKey;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.common.BaseFragmentActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.howto.HowToUseActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.stage.MainActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.util.common.SharedPreferencesCompat;

public class StoryActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_story);
		
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.opening_surface);
		final StorySurfaceLogic logic = new StorySurfaceLogic(this, surfaceView, callback, R.drawable.opening_background, R.drawable.opening_text);
		ImageButton skip = (ImageButton)findViewById(R.id.opening_skip);
		// EndingActivity uses the same layout but never shows this button, so only the opening can
		// be skipped.
		skip.setVisibility(View.VISIBLE);
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops and joins the render thread before navigating, so drawing has ended by the
				// time the callback launches the next screen.
				logic.forceFinish();
				callback.onFinish();
			}
		});
	}

	private StorySurfaceLogic.Callback callback = new StorySurfaceLogic.Callback() {
		@Override
		public void onFinish() {
			SharedPreferences pref = SharedPreferencesCompat.getSharedPreferences(StoryActivity.this, PreferenceKey.PREFERENCE_NAME,
					Context.MODE_PRIVATE);
			Intent intent;
			// A missing key defaults to true, so a fresh install goes to the how-to screen first.
			if (pref.getBoolean(PreferenceKey.IS_FIRST_BOOT, true)) {
				intent = new Intent(StoryActivity.this, HowToUseActivity.class);
			} else {
				intent = new Intent(StoryActivity.this, MainActivity.class);
			}
			// CLEAR_TOP: if the target activity is already in the task, the activities above it
			// are removed instead of a second copy being stacked.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	};
}
