/*
 * Handles every click on the settings screen: onClick either finishes the activity, toggles sound,
 * shows the share dialog, or builds an Intent to open another screen or a review URI. Sound state
 * lives in shared preferences under PreferenceKey.SOUND, defaulting to on. toggleSoundSetting
 * flips it, redraws the button and starts or stops the background music to match.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.common.PreferenceKey;
import jp.lorvavo.nagisa.fourtynineshoujo.common.SoundManager;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.howto.HowToUseActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.story.StoryActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.util.common.SharedPreferencesCompat;
import jp.lorvavo.nagisa.fourtynineshoujo.util.share.ShareMenuDialogFragment;

public class SettingActivityLogic implements View.OnClickListener {

	/**
	 * Held weakly so a listener outliving the screen does not keep it alive; onClick returns early
	 * once it is cleared.
	 */
	private WeakReference<SettingActivity> reference;

	public SettingActivityLogic(SettingActivity activity) {
		reference = new WeakReference<SettingActivity>(activity);
	}

	public void toggleSoundSetting(SettingActivity activity) {
		// SharedPreferenceの設定
		SharedPreferences preference = SharedPreferencesCompat.getSharedPreferences(activity, PreferenceKey.PREFERENCE_NAME, Context.MODE_PRIVATE);
		// The button is redrawn from the negated stored value before the write, e.g. a stored true
		// passes false here.
		setSoundSettingText(activity, !preference.getBoolean(PreferenceKey.SOUND, true));
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean(PreferenceKey.SOUND, !preference.getBoolean(PreferenceKey.SOUND, true));
		editor.commit();

		// サウンドの設定に応じて，再生するかをする
		SoundManager soundManager = SoundManager.getInstance();
		// Read after commit, so this sees the new value: true plays R.raw.akusyu, false stops the
		// music.
		if(preference.getBoolean(PreferenceKey.SOUND, true)){
			soundManager.playBGM(activity, R.raw.akusyu);
		}else{
			soundManager.stopBGM();
		}
	}

	public void setSoundSettingText(SettingActivity activity,boolean isSoundON) {
		ImageButton sound = (ImageButton)activity.findViewById(R.id.setting_sound);
		// isSoundON true shows setting_text_sound_off and false shows setting_text_sound_on.
		sound.setImageResource(!isSoundON ? R.drawable.setting_text_sound_on : R.drawable.setting_text_sound_off);
		sound.requestLayout();
		sound.invalidate();
	}

	@Override
	public void onClick(View v) {
		SettingActivity activity = reference.get();//SettingActivityのインスタンス
		if(activity== null) return;

		// Cases fill target, URL or isFinish, and the code after the switch turns them into one
		// Intent; back and sound return at once, and share leaves all three unset, so nothing
		// starts.
		Class target=null;
		String URL=null;
		boolean isFinish=false;
		switch(v.getId()){
		case R.id.setting_back://戻る
			activity.finish();
			return;

		case R.id.setting_how_to_play://遊び方
			target= HowToUseActivity.class;
			break;

		case R.id.setting_review://レビュー
			URL=activity.getString(R.string.setting_write_review_uri);
			break;

		case R.id.setting_share://応援
			this.showShareMenuDialog();
			break;

		case R.id.setting_story://略歴
			target= StoryActivity.class;
			isFinish=true;
			break;

		case R.id.setting_sound:
			toggleSoundSetting(activity);
			return;
		}

		Intent intent = null;
		if(target!=null){
			intent = new Intent(activity, target);
			if (URL != null) intent.putExtra("data", URL);
		}else if(URL!=null){
			Uri uri=Uri.parse(URL);
			intent=new Intent(Intent.ACTION_VIEW,uri);
		}
		if(intent!=null){
			activity.startActivity(intent);
		}
		// Only the story case finishes here, after StoryActivity has been started.
		if(isFinish){
			activity.finish();
		}
	}

	protected void showShareMenuDialog(){
		// Not null-checked; onClick calls this only after confirming the activity is still alive.
		SettingActivity activity = reference.get();
		FragmentManager fragmentManager=activity.getSupportFragmentManager();
		ShareMenuDialogFragment dialog=new ShareMenuDialogFragment();
		dialog.show(fragmentManager, "dialog");
	}
}
