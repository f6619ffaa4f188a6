/*
 * Runs the stage screen. It builds MainSurfaceLogic over the SurfaceView, passes it each
 * touch-down, and gets its messages back through a Handler. Those messages fill in the name and
 * money gauge, open the ending, offer sharing after an evolution, or switch isShinka, which the
 * four navigation buttons check on each click. logic is made in onCreate and finished in onPause.
 * startEnding reads the idol's mover from logic before this activity finishes.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.stage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.model.Idle;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.akihabara.AkihabaraActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.album.AlbumActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.common.BaseFragmentActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.pr.AdvertiseActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.settings.SettingActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.share.ShareFacebookActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.share.ShareTwitterActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.story.EndingActivity;

/**
 * The stage: fans walk on MainSurfaceLogic's surface, a tap sends the idol to shake hands, and the
 * status bar shows her name and her money against the next evolution.
 */
public class MainActivity extends BaseFragmentActivity {

	/**
	 * Set only in onCreate. The touch listener and message 2 both use it, so neither may run
	 * before onCreate.
	 */
	private MainSurfaceLogic logic;

	/**
	 * True from message 4 to message 5, while the idol evolves; the nav buttons stay on the stage
	 * then.
	 */
	private boolean isShinka = false;

	/**
	 * Takes MainSurfaceLogic's messages: 1 status, 2 game cleared, 3 evolved, 4 and 5 bracket the
	 * evolution.
	 */
	private Handler handler = new Handler() {
		// The Handler was built without a Looper, so it belongs to the thread that constructed the
		// activity and runs there. For messages 1 and 3, msg.obj must be an Idle, or the cast
		// throws.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showStatus((Idle) msg.obj);
				break;
			case 2:
				startEnding();
				break;
			case 3:
				showShareDialog((Idle) msg.obj);
				break;
			case 4:
				isShinka = true;
				break;
			case 5:
				isShinka = false;
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.main_surface);
		// The handler is passed in so the logic can post the status, clear and evolution messages
		// listed above back to this activity.
		logic = new MainSurfaceLogic(this, handler, surfaceView);
		surfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the touch-down acts. Both calls get the same point, with the idol checked
				// before the fans.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					logic.onTouchIdol(event.getX(), event.getY());
					logic.removeOtaku(event.getX(), event.getY());
				}
				// Returning true for every action keeps this view receiving the rest of each
				// gesture.
				return true;
			}
		});

		setNavigation(R.id.main_nav_akihabara, AkihabaraActivity.class);
		setNavigation(R.id.main_nav_album, AlbumActivity.class);
		setNavigation(R.id.main_nav_pr, AdvertiseActivity.class);
		setNavigation(R.id.main_nav_setting, SettingActivity.class);
	}

	/**
	 * isShinka is read when the button is clicked, not when the listener is set, so later messages
	 * 4 and 5 still take effect.
	 */
	private void setNavigation(int buttonId, final Class<?> target) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isShinka) {
					startActivity(new Intent(MainActivity.this, target));
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The surface logic is stopped each time the activity leaves the foreground.
		logic.finish();
	}

	private void showStatus(Idle idle) {
		// The gauge's maximum is the integer resource named by the idol's money id. It is set
		// before the progress, because a ProgressBar clamps progress to its current maximum. For
		// example, with 30 money against a maximum of 100, the bar shows 30/100 and the text gets
		// the arguments 30 and 100, then the unit string.
		int max = getResources().getInteger(idle.getMoneyId());
		((TextView) findViewById(R.id.main_idle_name)).setText(idle.getNameId());
		ProgressBar gage = (ProgressBar) findViewById(R.id.main_idle_gage);
		gage.setMax(max);
		gage.setProgress(idle.getCurrentMoney());
		((TextView) findViewById(R.id.main_idle_gage_text)).setText(
				getString(R.string.main_gage, idle.getCurrentMoney(), max) + getString(R.string.main_gage_unit));
	}

	private void startEnding() {
		Intent intent = new Intent(this, EndingActivity.class);
		// The idol's mover goes to the ending as "idol_rect". It is read from logic before
		// finish() ends this screen.
		intent.putExtra("idol_rect", logic.getIdol().getMover());
		startActivity(intent);
		// Finishing drops the stage from the back stack, so going back from the ending does not
		// return here.
		finish();
	}

	/**
	 * Offers to share the evolved idol; a share earns a point, and the picture sent is the new
	 * stage's.
	 */
	private void showShareDialog(final Idle idle) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The close button leaves target null, so it only dismisses the dialog.
				Class<?> target = null;
				if (which == DialogInterface.BUTTON_POSITIVE) {
					target = ShareTwitterActivity.class;
				} else if (which == DialogInterface.BUTTON_NEUTRAL) {
					target = ShareFacebookActivity.class;
				}
				dialog.dismiss();
				if (target != null) {
					Intent intent = new Intent(MainActivity.this, target);
					intent.putExtra("share_message", getString(R.string.share_text_exceeded));
					intent.putExtra("point_present", true);
					// The picture is chosen by the idle's stage number, the same extra the album
					// sends.
					intent.putExtra("share_picture_id", idle.getStage());
					startActivity(intent);
				}
			}
		};
		new AlertDialog.Builder(this)
				.setTitle(R.string.share_shinka_dialog_title)
				.setMessage(R.string.share_shinka_dialog_message)
				.setPositiveButton(R.string.button_label_twitter, listener)
				.setNeutralButton(R.string.button_label_facebook, listener)
				.setNegativeButton(R.string.button_label_close, listener)
				.show();
	}
}
