/*
 * Runs the Akihabara stage screen, wiring its surface, back button and ad views, and handing
 * drawing and game state to AkihabaraSurfaceLogic. A main-thread Handler re-posts
 * MESSAGE_ADD_OTAKU to add otaku on a timer, and touches on the surface ask the logic to remove an
 * otaku at the touch point. The lifecycle drives both: onStart and onRestart give the logic the
 * context and handler again, onResume loads icon ads and starts the timer, onPause cancels it, and
 * onStop and onDestroy stop the ads.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.akihabara;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.appvador.ad.AdView;
import com.directtap.DirectTap;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatIconAdLoader;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatIconView;
import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.common.GameTime;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.common.BaseFragmentActivity;

/**
 * 秋葉原ステージ
 */
public class AkihabaraActivity extends BaseFragmentActivity {
    /**
     * The message code is shared with AkihabaraSurfaceLogic, which removes and re-posts it with
     * the delay left in the current cycle.
     */
    public static final int MESSAGE_ADD_OTAKU = 1;

    /** 9秒ごとにオタクを追加するハンドラ */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_ADD_OTAKU) {
                logic.addOtaku();
                // Re-posting from inside the handler makes additions repeat every 9 s until
                // removeMessages cancels them. onPause cancels them, onResume posts again, and
                // surfaceCreated posts again with the time left in the current cycle.
                sendEmptyMessageDelayed(MESSAGE_ADD_OTAKU, GameTime.ADD_OTAKU_INTERVAL);
            } else {
                // Any other message code gets the default handling and does not restart the cycle.
                super.handleMessage(msg);
            }
        }
    };

    /** 本Activityで実現されるロジック */
    private AkihabaraSurfaceLogic logic;

    /**
     * One loader feeds both icon views attached at the end of onCreate; onResume loads it and
     * onStop stops it.
     */
    GameFeatIconAdLoader gameFeatIconLoader;

	private AdView adView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outside);
        gameFeatIconLoader = new GameFeatIconAdLoader();
        gameFeatIconLoader.setRefreshInterval(20);
        

        adView = new AdView(this, "YOUR_APPVADOR_AD_ID", true);
        adView.adStart();
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.appvador);
        rl.addView(adView);

        SurfaceView sv = (SurfaceView)findViewById(R.id.outside_surfaceview);
        
        //戻るボタンを設置
        Button backButton = (Button)findViewById(R.id.akihabara_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AkihabaraActivity.this.finish();
            }
        });
        Button gameFeatButton = (Button)findViewById(R.id.gamefeat);
        gameFeatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GameFeatAppController.show(AkihabaraActivity.this);
			}
		});
        // The constructor registers the logic as the surface holder's callback, so it must exist
        // before the surface is created and before the touch listener below can reach it.
        logic = new AkihabaraSurfaceLogic(this, handler, sv);
        sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Coordinates are cut to int. Returning true consumes every touch event, so each
                // move event also runs a hit test.
                logic.removeOtaku((int) motionEvent.getX(), (int) motionEvent.getY());
                return true;
            }
        });
        ((GameFeatIconView) findViewById(R.id.gf_icon1)).addLoader(gameFeatIconLoader);
        ((GameFeatIconView) findViewById(R.id.gf_icon2)).addLoader(gameFeatIconLoader);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // surfaceDestroyed sets the logic's context and handler to null, so they are passed again
        // on restart. onRestart is followed by onStart, which passes the same pair.
        logic.onActivityRestart(this, handler);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // On the first start this only sets the values the constructor already holds.
        logic.onActivityRestart(this, handler);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        new Thread(new Runnable() {
            // The icon ad load runs on a separate thread.
            public void run() {gameFeatIconLoader.loadAd(AkihabaraActivity.this);}
        }).start();
        DirectTap.Icon.load(this);
        // onPause dropped the pending addition; a surface created after this posts it anew.
        handler.sendEmptyMessageDelayed(MESSAGE_ADD_OTAKU, GameTime.ADD_OTAKU_INTERVAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the pending addition until onResume. Missed time is made up from last_captured_time
        // on the next surfaceCreated.
        handler.removeMessages(MESSAGE_ADD_OTAKU);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the load started in onResume.
        gameFeatIconLoader.stopAd();
    }

    @Override
    protected void onDestroy() {
        // The banner is stopped and released before the superclass teardown.
        adView.stop();
        adView = null;
        super.onDestroy();
    }
    
}
