/*
 * Process-wide singleton that owns the app's audio: one SoundPool for the current screen's SEs and
 * one looping MediaPlayer for BGM. loadSE rebuilds the pool on a background thread and gates
 * playback with isSELoad, while soundIdMap maps raw resource ids to pool ids. BGM plays at
 * maxBGMVol and can be faded by fadeHandler in 0.1 steps every 100 ms. Every play call rereads the
 * sound setting from preferences, defaulting to on.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.util.common.SharedPreferencesCompat;

/**
 * サウンドを管理するクラス
 */
public class SoundManager {

	private static final int MESSAGE_FADEIN = 16;
	private static final int MESSAGE_FADEOUT = 17;

	/**
	 * BGM
	 */
	public static final int BGM_OPENING = R.raw.opening;
	public static final int BGM_AKUSYU = R.raw.akusyu;
	public static final int BGM_AKIHABARA = R.raw.akihabara;

	/**
	 * SE
	 */
	public static final int SE_COIN = R.raw.coin;
	public static final int SE_RUNNING = R.raw.running;
	public static final int SE_BUTTON = R.raw.button;
	public static final int SE_ALBUM_BUTTON = R.raw.syasinsyu_button;
	public static final int SE_SHINKA = R.raw.new_shinka;
	public static final int SE_SHINKA_END = R.raw.shinka_end;
	public static final int SE_OTAKU_GET = R.raw.swipe;

	/**
	 * Created lazily by getInstance without synchronization, so the first call must not race
	 * another thread.
	 */
	private static SoundManager soundManager;
	private SoundPool soundPool;
	private MediaPlayer mediaPlayer;
	/**
	 * Entries are never removed; a later load of the same resource overwrites its pool id.
	 */
	private Map<Integer, Integer> soundIdMap = new HashMap<Integer, Integer>();
	private float maxBGMVol = 0.3f;
	// Written by the loader thread and read on the main thread.
	private volatile List<Integer> akusyuVoice;
	private volatile List<Integer> naishinVoice;
	// BGMのフェードイン・アウト用
	private Handler fadeHandler;
	private float mCurrentVolume;
	
	private AtomicBoolean isSELoad = new AtomicBoolean(false);

	/**
	 * インスタンスの取得
	 * 
	 * @return SoundManager
	 */
	public static SoundManager getInstance() {

		if (soundManager == null) {
			soundManager = new SoundManager();
		}
		return soundManager;
	}

	private SoundManager() {
		mCurrentVolume = maxBGMVol;
		// No Looper is passed, so fade messages run on the thread that creates the singleton.
		fadeHandler = new Handler() {
			
			private static final int INTERVAL = 100;

			public void handleMessage(Message msg) {
				if (mediaPlayer == null) return;
				
				// BGMのフェードイン
				if (msg.what == MESSAGE_FADEIN) {
					// Each step adds 0.1 and reschedules while the level is below maxBGMVol; from
					// 0 that takes about three steps before the level is clamped to 0.3 and the
					// chain ends. A player that is not playing also ends the chain.
					if (mediaPlayer.isPlaying()) {
						mCurrentVolume += 0.1f;

						if (mCurrentVolume < maxBGMVol) {
							fadeHandler.sendEmptyMessageDelayed(MESSAGE_FADEIN, INTERVAL);
						} else {
							mCurrentVolume = maxBGMVol;
						}
						mediaPlayer.setVolume(mCurrentVolume, mCurrentVolume);
					}
				}
				// BGMのフェードアウト
				else if (msg.what == MESSAGE_FADEOUT) {
					try{
						if(mediaPlayer.isPlaying()) {
							mCurrentVolume -= 0.1f;
							
							// From 0.3 the level drops by 0.1 every 100 ms until it is no longer
							// positive, then it is held at 0 while the player keeps running.
							if (mCurrentVolume > 0) {
								fadeHandler.sendEmptyMessageDelayed(MESSAGE_FADEOUT, INTERVAL);
							} else {
								mCurrentVolume = 0;
							}
							mediaPlayer.setVolume(mCurrentVolume, mCurrentVolume);
						}
					}catch(IllegalStateException e) {}
				}
			}
		};
	}

	/**
	 * 指定のアクティビティ向けのSEを読み込みます。
	 * 
	 * @param where 指定したらSEを読み込むかを決定する列挙値
	 * @param context コンテキスト
	 * @throws IOException 読み込み失敗時の例外
	 */
	public void loadSE(final Where where, final Context context) throws IOException {
		
		// Cleared before the thread starts, so playSoundEffect stays silent until the new pool is
		// filled and mapped.
		this.isSELoad.set(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Integer> loadList = new ArrayList<Integer>();
				
				switch(where) {
				case AKIHABARA :
					loadAkihabaraSE(loadList);
					break;
				case STAGE :
					loadStageSE(loadList);
					break;
				case ALBUM :
					loadAlbumSE(loadList);
					break;
				case PR :
					loadPRSE(loadList);
					break;
				case SETTING :
					loadSettingsSE(loadList);
					break;
				default :
					break;
				}

				// The stream count equals the number of sounds: 22 for STAGE (10 + 7 voices and 5
				// SEs), 2 for AKIHABARA and ALBUM, 1 for PR and SETTING, and 0 for STORY, which
				// adds nothing.
				soundPool = new SoundPool(loadList.size(), AudioManager.STREAM_MUSIC, 1);
				
				for(int fileName : loadList) {
					int soundId = soundPool.load(context, fileName, 1);
					soundIdMap.put(fileName, soundId);
				}
				
				// Set only after every id is in soundIdMap.
				isSELoad.set(true);
			}
		}).start();
	}
	
	private void loadAkihabaraSE(List<Integer> loadList) {
		loadList.add(SE_BUTTON);
		loadList.add(SE_OTAKU_GET);
	}

	private void loadStageSE(List<Integer> loadList) {

		// Rebuilt on each load, so repeated loads do not duplicate entries: 10 akusyuVoice and 7
		// naishinVoice entries. They are filled here and only then handed to the fields, so the main
		// thread never sees an empty list.
		List<Integer> akusyuVoice = new ArrayList<Integer>();
		List<Integer> naishinVoice = new ArrayList<Integer>();
		akusyuVoice.add(R.raw.aha);
		akusyuVoice.add(R.raw.aiatakattayo);
		akusyuVoice.add(R.raw.arigatou);
		akusyuVoice.add(R.raw.bishobisho);
		akusyuVoice.add(R.raw.daisukidayo);
		akusyuVoice.add(R.raw.domodomo);
		akusyuVoice.add(R.raw.ehe);
		akusyuVoice.add(R.raw.goshujinsama);
		akusyuVoice.add(R.raw.matakondone);
		akusyuVoice.add(R.raw.suggokuookiino);
		naishinVoice.add(R.raw.haa);
		naishinVoice.add(R.raw.hentai);
		naishinVoice.add(R.raw.kanbenshiteyo);
		naishinVoice.add(R.raw.kussaa);
		naishinVoice.add(R.raw.mattakumou);
		naishinVoice.add(R.raw.shitsukoinaa);
		naishinVoice.add(R.raw.tsukaretyatta);
		
		this.akusyuVoice = akusyuVoice;
		this.naishinVoice = naishinVoice;
		loadList.addAll(akusyuVoice);
		loadList.addAll(naishinVoice);
		loadList.add(SE_RUNNING);
		loadList.add(SE_COIN);
		loadList.add(SE_BUTTON);
		loadList.add(SE_SHINKA);
		loadList.add(SE_SHINKA_END);
	}
	
	private void loadAlbumSE(List<Integer> loadList) {
		loadList.add(SE_ALBUM_BUTTON);
		loadList.add(SE_BUTTON);
	}
	
	private void loadPRSE(List<Integer> loadList) {
		loadList.add(SE_BUTTON);
	}
	
	private void loadSettingsSE(List<Integer> loadList) {
		loadList.add(SE_BUTTON);
	}
	/**
	 * すべてのＳＥをメモリ上から解放します。
	 */
	public void releaseSounds() {
		if (soundPool != null){
			soundPool.release();
		}
	}

	/**
	 * SEを再生します。
	 * 
	 * @param context
	 *            該当するアクティビティ
	 * @param resId
	 *            音ファイルのID
	 */
	public void playSoundEffect(Context context, int resId) {
		playSoundEffect(context, resId, 1.0f);
	}


	public void playSoundEffect(Context context, int resId, float speed) {

		// Silent while a load is in progress or before the first one.
		if (!isSELoad.get()) return;

		// Fixed SE volume for both channels; play uses priority 1 and loop 0, so each effect
		// sounds once at the given rate.
		float speaker_volume = 0.99f;

		// resId must be a key put by an earlier loadSE; an absent key makes the unboxing to int
		// throw NullPointerException.
		int soundId = soundIdMap.get(resId);

		if ( isSoundON(context) == true ) {
			// ONの場合には再生する
			soundPool.play(soundId, speaker_volume, speaker_volume,
					1, 0, speed);
		}
	}
	
	public void playRandomHandShakeSE(Context context) {
		// The voice lists stay null until a STAGE load, so these calls do nothing before then.
		if (akusyuVoice == null) return;
		float speed = 1.0f;
		// Reseeded from the clock on every call, then one of the 10 handshake voices is picked
		// uniformly.
		Random r = new Random(System.currentTimeMillis());
		int pos = r.nextInt(akusyuVoice.size());
		this.playSoundEffect(context, akusyuVoice.get(pos), speed);
	}
	
	public void playRandomNaishinSE(Context context) {
		if (naishinVoice == null) return;
		float speed = 1.0f;
		Random r = new Random(System.currentTimeMillis());
		int pos = r.nextInt(naishinVoice.size());
		this.playSoundEffect(context, naishinVoice.get(pos), speed);
	}

	/**
	 * BGMを再生します。
	 * 
	 * @param context
	 *            該当するアクティビティ
	 * @param resId
	 *            音ファイルのID
	 */
	public void playBGM(final Context context, final int resId) {
		// Any playing track is stopped first, so at most one BGM plays.
		if (mediaPlayer != null){
			stopBGM();
		}

		// With sound off nothing plays, and mediaPlayer keeps what stopBGM left.
		if( isSoundON(context) == true ){
			// ONなら再生
			mediaPlayer = MediaPlayer.create(context, resId);
			mediaPlayer.setLooping(true);
			mediaPlayer.setVolume(maxBGMVol, maxBGMVol);
			mediaPlayer.start();
		}
	}

	/**
	 * BGMが再生中か判定します。
	 * 
	 * @return 再生中ならtrue
	 */
	public boolean isBGMPlaying() {
		boolean result = false;
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				result = true;
			}
		}catch(IllegalStateException e) {
			result = false;
		}

		return result;
	}

	/**
	 * BGMを停止します。
	 */
	public void stopBGM() {
		try {
			if (mediaPlayer != null) {
				// Only a playing player is stopped and released; one that is not playing stays in
				// the field.
				if(mediaPlayer.isPlaying()){
					mediaPlayer.stop();
					mediaPlayer.release();
					// A released player cannot be asked anything, so it is not kept.
					mediaPlayer = null;
				}
			}
		}catch(IllegalStateException e) {}
	}

	/**
	 * BGMのフェードインを開始します。
	 */
	public void fadeInBGM() {
		// Skipped when a fade-in step is already queued, so two chains cannot step the volume
		// twice per interval.
		if (!fadeHandler.hasMessages(MESSAGE_FADEIN)) {
			fadeHandler.sendEmptyMessage(MESSAGE_FADEIN);
		}
	}

	/**
	 * BGMのフェードアウトを開始します。
	 */
	public void fadeOutBGM() {
		if (!fadeHandler.hasMessages(MESSAGE_FADEOUT)) {
			fadeHandler.sendEmptyMessage(MESSAGE_FADEOUT);
		}
	}

	/**
	 * サウンドの設定がONの時、trueを返します。
	 * 
	 * @param context
	 * @return 音が鳴る時、true
	 */
	private boolean isSoundON(Context context) {
		// Read on each call, so a settings change applies to the next play; a missing key counts
		// as on.
		SharedPreferences preference = SharedPreferencesCompat.getSharedPreferences(context, PreferenceKey.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return preference.getBoolean(PreferenceKey.SOUND, true);
	}

	/**
	 * STORY has no case in loadSE's switch, so it yields an empty pool.
	 */
	public enum Where {
		AKIHABARA, STAGE, ALBUM, PR, SETTING, STORY
	}
}
