/*
 * Follows every activity's lifecycle to keep sound matched to the visible screen. Each resume
 * loads that screen's SEs and picks BGM from the current screen and the one named in
 * lastClassName, and each pause frees the SE pool. Counts of resumes, pauses and stops are
 * compared in checkStopApplication on the main-thread handler to decide when the app has left the
 * foreground and BGM must stop. stateMap drops repeated start and resume callbacks.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.common;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.akihabara.AkihabaraActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.album.AlbumActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.howto.HowToUseActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.pr.AdvertiseActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.settings.SettingActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.stage.MainActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.story.EndingActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.story.StoryActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.util.lifecycle.LifecycleCallbacksSupportApplication;

public final class LoadSound implements LifecycleCallbacksSupportApplication.ActivityLifecycleCallbacksCompat {

	private static final int MESSAGE_CHECK_STOP_APPRICATION = 1;
	
	private SoundManager soundManager = SoundManager.getInstance();
	private String lastClassName;
	private int resumed;
	private int paused;
	private int stopped;
	/**
	 * Built without a Looper, so it runs on the thread that creates LoadSound, which is the main
	 * thread in Application.onCreate; checks run after the current callback returns.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MESSAGE_CHECK_STOP_APPRICATION) {
				Activity activity = null;
				try {
					// A failed cast leaves activity null, which only skips the keyguard step.
					activity = (Activity) msg.obj;
				}catch(Exception e) {}
				checkStopApplication(activity);
			}
			super.handleMessage(msg);
		}};
	
	/**
	 * Keyed by simple class name, so two instances of one activity class share an entry.
	 */
	private Map<String, State> stateMap = 
			new HashMap<String, LoadSound.State>();
	
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		stateMap.put(activity.getClass().getSimpleName(), State.CREATE);
		this.log(activity, "created");
	}

	@Override
	public void onActivityStarted(Activity activity) {
		State state = stateMap.get(activity.getClass().getSimpleName());
		if(state != null && state.equals(State.RESUME)) {
			return;
		}
		stateMap.put(activity.getClass().getSimpleName(), State.START);
		this.log(activity, "started");
	}

	@Override
	public void onActivityResumed(Activity activity) {
		State state = stateMap.get(activity.getClass().getSimpleName());
		// A repeated resume returns before the counter moves, so resumed is not counted twice
		// against paused and stopped.
		if(state != null && state.equals(State.RESUME)) {
			return;
		}
		this.stateMap.put(activity.getClass().getSimpleName(), State.RESUME);
		// Cancels checks posted by an earlier pause, stop or destroy, since a screen is visible
		// again; a delayed pause-time check therefore cannot stop music across a screen switch.
		handler.removeMessages(MESSAGE_CHECK_STOP_APPRICATION);
		this.resumed++;
		this.loadSounds(activity);
		this.playBGM(activity);
		// Set after playBGM, so playBGM still sees the screen being left.
		this.lastClassName = activity.getClass().getSimpleName();
		this.log(activity, "resumed");
	}

	@Override
	public void onActivityPaused(Activity activity) {
		this.stateMap.put(activity.getClass().getSimpleName(), State.PAUSE);
		this.paused++;
		// Frees the pool on every pause; the next resume builds a new one through loadSounds.
		this.soundManager.releaseSounds();
		this.stopBGMIfNeeded(activity);
		
		// On API level 10 and below, a check is queued one second later, and a resume within that
		// second cancels it.
		if(Build.VERSION.SDK_INT <= 10) {
			Message msg = Message.obtain(handler, MESSAGE_CHECK_STOP_APPRICATION);
			msg.obj = activity;
			handler.sendMessageDelayed(msg, 1000);
		}
		
		this.log(activity, "paused");
	}

	@Override
	public void onActivityStopped(Activity activity) {
		this.stateMap.put(activity.getClass().getSimpleName(), State.PAUSE);
		this.stopped++;
		handler.sendEmptyMessage(MESSAGE_CHECK_STOP_APPRICATION);
		this.log(activity, "stopped");
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity,
			Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		this.stateMap.put(activity.getClass().getSimpleName(), State.DESTROY);
		handler.sendEmptyMessage(MESSAGE_CHECK_STOP_APPRICATION);
		this.log(activity, "destroyed");
	}
	
	public void checkStopApplication(Activity activity) {
		// Treats the app as backgrounded when resumes equal stops or pauses. Resume A, pause A,
		// stop A gives counts 1, 1, 1 and stops BGM. Switching from A to B gives resume A, pause
		// A, resume B, stop A, which is 2, 1, 1, so the music continues.
		if(this.resumed == this.stopped || resumed == paused) {
			lastClassName = null;
			forceStopBGM();
			if(activity != null
					&& Build.VERSION.SDK_INT <= 10) {
				KeyguardManager km = 
						(KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
				if(km.inKeyguardRestrictedInputMode()){
					activity.moveTaskToBack(true);
				}
			}
		}
	}
	
	/**
	 * Chooses the SE set by simple class name. Story asks for STORY, which SoundManager loads as
	 * an empty set, and screens not listed here load nothing after their pause released the pool.
	 */
	private void loadSounds(Activity activity) {
		String name = activity.getClass().getSimpleName();
		
		try {
			if(name.equals(StoryActivity.class.getSimpleName())) {
				this.soundManager.loadSE(SoundManager.Where.STORY, activity);
			}else if(name.equals(MainActivity.class.getSimpleName())) {
				this.soundManager.loadSE(SoundManager.Where.STAGE, activity);
			}else if(name.equals(AkihabaraActivity.class.getSimpleName())) {
				this.soundManager.loadSE(SoundManager.Where.AKIHABARA, activity);
			}else if(name.equals(SettingActivity.class.getSimpleName())) {
				this.soundManager.loadSE(SoundManager.Where.SETTING, activity);
			}else if(name.equals(AdvertiseActivity.class.getSimpleName())) {
				this.soundManager.loadSE(SoundManager.Where.PR, activity);
			}else if(name.equals(AlbumActivity.class.getSimpleName())) {
				this.soundManager.loadSE(SoundManager.Where.ALBUM, activity);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void playBGM(Activity activity) {
		String name = activity.getClass().getSimpleName();
		
		if(name.equals(StoryActivity.class.getSimpleName())) {
			this.soundManager.stopBGM();
			this.soundManager.playBGM(activity, SoundManager.BGM_OPENING);
			
		}
		// メインアクティビティ開始時、秋葉原・ストーリー・エンディングからの遷移ではBGMを再開する
		else if(name.equals(MainActivity.class.getSimpleName())) {
			
			// A null lastClassName, as at first launch or after checkStopApplication, starts the
			// handshake track; arriving from any other screen starts it only if nothing is
			// playing.
			if(lastClassName != null
					&& (lastClassName.equals(AkihabaraActivity.class.getSimpleName()) 
						|| lastClassName.equals(StoryActivity.class.getSimpleName())
						|| lastClassName.equals(EndingActivity.class.getSimpleName()))) {
				this.soundManager.stopBGM();
				this.soundManager.playBGM(activity, SoundManager.BGM_AKUSYU);
			}else if(lastClassName == null) {
				// 再開の時とか
				this.soundManager.playBGM(activity, SoundManager.BGM_AKUSYU);
			}else {
				if(!this.soundManager.isBGMPlaying()) {
					this.soundManager.playBGM(activity, SoundManager.BGM_AKUSYU);
				}
			}
		}else if(name.equals(AkihabaraActivity.class.getSimpleName())) {
			this.soundManager.stopBGM();
			this.soundManager.playBGM(activity, SoundManager.BGM_AKIHABARA);
		}else if(name.equals(SettingActivity.class.getSimpleName()) 
				|| name.equals(AdvertiseActivity.class.getSimpleName())
				|| name.equals(AlbumActivity.class.getSimpleName())) {
			// These screens keep the previous screen's track running and start one only when
			// lastClassName is null.
			if(lastClassName == null) {
				this.soundManager.playBGM(activity, SoundManager.BGM_AKUSYU);
			}
		}else if(name.equals(EndingActivity.class.getSimpleName())) {
			this.soundManager.stopBGM();
			this.soundManager.playBGM(activity, SoundManager.BGM_OPENING);
		}else if(name.equals(HowToUseActivity.class.getSimpleName())) {
			// How-to starts the handshake track only when entered from Story, whose pause already
			// stopped the opening track.
			if(lastClassName != null) {
				if(lastClassName.equals(StoryActivity.class.getSimpleName())) {
					this.soundManager.playBGM(activity, SoundManager.BGM_AKUSYU);
				}
			}
		}
	}
	
	/**
	 * Only Story and Akihabara stop their track on pause; their resume paths, and Main's after
	 * them, start a fresh track, while other screens keep music running across a switch.
	 */
	private void stopBGMIfNeeded(Activity activity) {
		String name = activity.getClass().getSimpleName();
		
		if(name.equals(StoryActivity.class.getSimpleName()) 
				|| name.equals(AkihabaraActivity.class.getSimpleName())) {
			this.soundManager.stopBGM();	
		}
	}
	
	private void forceStopBGM() {
		this.soundManager.stopBGM();			
	}
	
	private enum State {
		CREATE, START, RESUME, PAUSE, STOP, DESTROY
	}
	
	private void log(Activity activity, String state) {
		Log.d("LoadSound", activity.getClass().getSimpleName() + " " + state);
	}

}
