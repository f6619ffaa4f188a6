/*
 * Base activity that ties each screen to analytics and push messaging. On creation it records a
 * screen view named after the concrete class, registers two push broadcast receivers, starts the
 * push manager and logs any push event carried by the launch intent. Receivers are registered
 * again on resume and removed on pause, and analytics activity tracking runs from start to stop. A
 * push event arriving in an intent is logged and its extra stripped, so it is not handled again.
 * Subclasses log their own analytics events through sendAnalyticsEvent.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.support.v4.app.DialogFragment;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.util.lifecycle.LifecycleCallbacksSupportFragmentActivity;

public class BaseFragmentActivity extends LifecycleCallbacksSupportFragmentActivity {
	/**
	 * Category and action strings that subclasses pass to sendAnalyticsEvent.
	 */
	public static final String CATEGORY_LEAD = "LEAD";
	public static final String CATEGORY_BUY_ITEM = "buy";
	public static final String CATEGORY_UI_TWEET = "twitter";
	public static final String CATEGORY_UI_FACEBOOK = "facebook";


	public static final String ACTION_BUY_ITEM_LEVEL1 = "buy_item_level1";
	public static final String ACTION_BUY_ITEM_LEVEL2 = "buy_item_level2";
	public static final String ACTION_BUY_ITEM_LEVEL3 = "buy_item_level3";
	public static final String ACTION_LEAD_NEW_VERSION ="action_lead_old_version";

	public static final String ACTION_POST_FACEBOOK_FROM_ALBUM = "post_facebook_from_album";
	public static final String ACTION_TWEET_FROM_ALBUM = "twitter_tweet_from_album";

	public static final String ACTION_POST_LINE_FROM_ALBUM = "post_line_from_album";
	public static final String ACTION_POST_FACEBOOK_AFTER_SHINKA = "post_facebook_after_shinka";
	public static final String ACTION_TWEET_AFTER_SHINKA = "twitter_tweet_after_shinka";


	
	/**
	 * Receives registration broadcasts from the push library and hands each intent to the same
	 * check used for launch intents.
	 */
	private BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {
		@Override
		public void onRegisterActionReceive(Context context, Intent intent) {
			checkMessage(intent);
		}
	};

	/**
	 * Logs the JSON payload carried in each push message broadcast.
	 */
	private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
		@Override
		protected void onMessageReceive(Intent intent) {
			// JSONのデータ取得
			showMessage("push message is " + intent.getExtras().getString("pw_data_json_string"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		// The screen name is set before the app-view hit is built, so the hit is recorded under
		// the subclass's class name.
		easyTracker.set("&cd", getClass().getName());
		easyTracker.send(MapBuilder.createAppView().build());
		
		super.onCreate(savedInstanceState);
		registerReceivers();
		// The push manager starts after the receivers are registered. The launch intent is then
		// checked for a push event.
		PushManager manager = new PushManager(this, "YOUR_PUSHWOOSH_APP_ID", "YOUR_GCM_SENDER_ID");
		manager.onStartup(this);
		Intent intent = getIntent();
		checkMessage(intent);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with activityStop in onStop, which runs before super.onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
		EasyTracker.getInstance(this).activityStop(this);	
		super.onStop();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		registerReceivers();
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Receivers stay registered only from onCreate, or from each onResume, until the next
		// pause.
		unregisterReceivers();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// resetIntentValues clears extras through getIntent, so the new intent must be made
		// current first.
		setIntent(intent);
		
		checkMessage(intent);
		
		// Replaced with an empty intent, so a later getIntent no longer carries the handled push
		// data.
		setIntent(new Intent());
	}

	
	/**
	 * Inner, non-static fragment that builds its dialog from the outer activity, which is why the
	 * lint check is suppressed. Its OK button only dismisses the dialog.
	 */
	@SuppressLint("ValidFragment")
	class AlertDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseFragmentActivity.this);
            builder.setMessage(R.string.nagisa_ad_reward_finish);
            builder.setPositiveButton(R.string.common_button_label_ok, new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		dialog.dismiss();
            	}
            });
            AlertDialog dialog = builder.create();
            return dialog;
        }
	}
	
	//GAにイベントを送信する
	public void sendAnalyticsEvent(String category, String action, String label, Long value) {
		EasyTracker tracker = EasyTracker.getInstance(this);
		// Builds and sends one event hit with the given category, action, label and value.
		tracker.send(MapBuilder.createEvent(category,action, label, value).build());
	}

	private void checkMessage(Intent intent) {
		if (null != intent) {
			// Only the first matching extra, checked in this order, is logged per call.
			if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
				showMessage("push message is " + intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
			} else if (intent.hasExtra("REGISTER_EVENT")) {
				showMessage("register");
			} else if (intent.hasExtra("UNREGISTER_EVENT")) {
				showMessage("unregister");
			} else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
				showMessage("register error");
			} else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
				showMessage("unregister error");
			}

			// Clears the extra from getIntent(), not from the argument. In onNewIntent the two are
			// the same object, because the new intent was set current first.
			resetIntentValues();
		}
	}

	private void resetIntentValues() {
		Intent mainAppIntent = getIntent();

		// Removes one extra per call, checked in the same order as checkMessage. When both look at
		// the same intent, the extra just logged is the one removed.
		if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
			mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
		}

		setIntent(mainAppIntent);
	}

	private void showMessage(String message) {
		// Logs at info level, tagged with the concrete subclass's simple name.
		Log.i(getClass().getSimpleName(), message);
	}

	public void registerReceivers() {
		// onCreate and onResume both register, so a receiver registered already is taken off first.
		unregisterReceivers();
		// Action names are prefixed with the app's package name, so only broadcasts for this
		// package match.
		IntentFilter intentFilter = new IntentFilter(getPackageName()
				+ ".action.PUSH_MESSAGE_RECEIVE");

		registerReceiver(mReceiver, intentFilter);

		IntentFilter filter = new IntentFilter(getPackageName() + "."
				+ "com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION");
		registerReceiver(mBroadcastReceiver, filter);
	}

	public void unregisterReceivers() {
		// unregisterReceiver throws when the receiver is not registered. Swallowing that exception
		// lets this method run safely before the first registration and again after a pause.
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			// pass.
		}
	
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			//pass through
		}
	}
}
