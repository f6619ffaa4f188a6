/*
 * Builds the album screen: it reads stage progress from private preferences, fills a Gallery with
 * one entry per stage (an unlocked idol or a question-mark placeholder), and keeps a page
 * indicator in step with the selection. The left and right buttons move the selection one step
 * with animation. A selection listener, attached half a second after creation, plays a click sound
 * and moves the indicator. A further button logs an analytics event and opens a store listing.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.album;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;

import java.util.ArrayList;
import java.util.List;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.common.PreferenceKey;
import jp.lorvavo.nagisa.fourtynineshoujo.common.SoundManager;
import jp.lorvavo.nagisa.fourtynineshoujo.model.Idle;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.common.BaseFragmentActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.util.common.SharedPreferencesCompat;
import jp.lorvavo.nagisa.fourtynineshoujo.view.GalleryPageIndicator;

/**
 * アルバム初期表示Activity.
 * アイドルの衣装すべてを表示する
 * 
 */
public class AlbumActivity extends BaseFragmentActivity {
	/** Handler. */
	private Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		
		//戻るボタン
		Button backButton = (Button) findViewById(R.id.album_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final Gallery gallery = (Gallery) findViewById(R.id.album_gallery);
		List<Idle> idles = new ArrayList<Idle>();
		SharedPreferences sharedPreferences = SharedPreferencesCompat.getSharedPreferences(this, PreferenceKey.PREFERENCE_NAME, MODE_PRIVATE);
		// When nothing is saved, progress defaults to stage 1 and not cleared.
		int currentStage = sharedPreferences.getInt(PreferenceKey.CURRENT_STAGE, 1);
		boolean isCleared = sharedPreferences.getBoolean(PreferenceKey.IS_CLEARED, false);
		// Runs to 11 or to the current stage, whichever is higher, so the album always has at
		// least 11 entries. With stage 3 and not cleared, entries 1–3 are idols and 4–11 are
		// placeholders. Once cleared, every entry is an idol.
		for(int i = 1; i <= 11 || i <= currentStage; i++) {
			//未開放のアイドルはクエスチョンマークで表示
			if(i <= currentStage || isCleared) {
				idles.add(new Idle(this, i));
			}else {
				idles.add(Idle.question);
			}
		}
		AlbumAdapter adapter = new AlbumAdapter(this, idles);
		gallery.setAdapter(adapter);
		final GalleryPageIndicator indicator = (GalleryPageIndicator) findViewById(R.id.album_indicator);
		// The indicator is sized to the gallery's entry count, so every position the listener
		// reports lies within its range.
		indicator.setSize(gallery.getCount());
		
		//選択リスナーは少し遅らせて登録する.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Attached after the 500 ms delay, which keeps the gallery's initial selection,
				// made during its first layout, from playing the click sound when the screen
				// opens.
				gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						//スクロール時にクリック音をならす
						SoundManager soundManager = SoundManager.getInstance();
						soundManager.playSoundEffect(AlbumActivity.this, R.raw.syasinsyu_button);
						indicator.setPosition(position);
						// Asks the indicator to lay out and redraw at the new position.
						indicator.requestLayout();
						indicator.invalidate();
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				
			}
		}, 500);
		
		//左右移動ボタン
		Button toLeft = (Button) findViewById(R.id.album_toleft);
		Button toRight = (Button) findViewById(R.id.album_toright);
		toLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = gallery.getSelectedItemPosition();
				// At the first entry the button does nothing; otherwise the move is animated.
				if(position != 0) {
					gallery.setSelection(position-1, true);
				}
			}
		});
		toRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = gallery.getSelectedItemPosition();
				// The same guard at the last entry, index count − 1.
				if(position != gallery.getCount()-1) {
					gallery.setSelection(position+1, true);
				}
			}
		});		
		Button viewSecond =(Button)findViewById(R.id.album_bt_view_second);
		viewSecond.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Logs the lead event first, then opens the store listing through a market:
					// URI.
					sendAnalyticsEvent(BaseFragmentActivity.CATEGORY_LEAD,
							BaseFragmentActivity.ACTION_LEAD_NEW_VERSION
							, "com.example.firstgame", 0L);
					String SG_URI = "market://details?id=com.example.secondgame";
					Uri uri = Uri.parse(SG_URI);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
		});
	}
}
