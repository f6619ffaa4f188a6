/*
 * Shows the settings screen: onCreate inflates the layout, routes clicks on all six buttons to one
 * SettingActivityLogic, then sets the sound button's image from the stored sound flag.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.common.PreferenceKey;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.common.BaseFragmentActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.util.common.SharedPreferencesCompat;

public class SettingActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		SettingActivityLogic logic = new SettingActivityLogic(this);
		// SettingActivityLogicにclickリスナを実装
		View[] buttons = new View[]{
			findViewById(R.id.setting_back),//戻る
			findViewById(R.id.setting_how_to_play),//遊び方
			findViewById(R.id.setting_review),//レビューを書く
			findViewById(R.id.setting_share),//応援する
			findViewById(R.id.setting_sound),//サウンド
			findViewById(R.id.setting_story)//略歴
		};
		// Every id in the array must exist in activity_setting, since a null from findViewById
		// would throw here.
		for (View button : buttons) {
			button.setOnClickListener(logic);
		}

		//サウンドの設定の読み込み
		SharedPreferences preference = SharedPreferencesCompat.getSharedPreferences(this, PreferenceKey.PREFERENCE_NAME, Context.MODE_PRIVATE);
		// A missing SOUND key counts as on, the same default toggleSoundSetting uses, so both read
		// the same state on first launch.
		logic.setSoundSettingText(this, preference.getBoolean(PreferenceKey.SOUND, true));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
