/*
 * Runs a game stage on a SurfaceView: a render thread redraws the background, fans, coins and idol
 * every frame, while touches and handler messages drive the game. The surface callbacks load
 * bitmaps, place fans from counts stored in shared preferences and start the render loop. On
 * destruction they stop the loop and recycle every bitmap. A touched fan is held in `remove` while
 * messages from the sprite objects take it through handshake, exit with a coin and deletion,
 * updating stored counts and the idol's money. Reaching the stage's money threshold starts the
 * evolution sequence, whose end moves to the next stage or to the ending.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.stage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.common.GameTime;
import jp.lorvavo.nagisa.fourtynineshoujo.common.PreferenceKey;
import jp.lorvavo.nagisa.fourtynineshoujo.common.SoundManager;
import jp.lorvavo.nagisa.fourtynineshoujo.model.BitmapIndex;
import jp.lorvavo.nagisa.fourtynineshoujo.model.Idle;
import jp.lorvavo.nagisa.fourtynineshoujo.model.Money;
import jp.lorvavo.nagisa.fourtynineshoujo.model.SiteFan;
import jp.lorvavo.nagisa.fourtynineshoujo.model.SiteIdle;
import jp.lorvavo.nagisa.fourtynineshoujo.util.common.SharedPreferencesCompat;

/**
 * Serves both as the surface callback and as the Runnable that the render thread started in
 * surfaceChanged executes.
 */
public class MainSurfaceLogic implements SurfaceHolder.Callback, Runnable {
	private SurfaceHolder holder;
	private Context context;
	/**
	 * Written by surfaceDestroyed and finish, read by the render loop in run; volatile makes the
	 * write visible to that thread.
	 */
	private volatile boolean isAlive;
	/**
	 * Null whenever no render loop is running; surfaceChanged starts one only when this is null,
	 * and surfaceDestroyed resets it after joining.
	 */
	private Thread thread;
	private Handler handler;
	private Handler activityHandler;
	
	private SharedPreferences preferences;
	private Idle idle;
	
	private int displayWidth;
	private int displayHeight;	
	private float density;
	/**
	 * Fans are placed inside this rectangle, and `exit` is the rectangle handed to a fan when it
	 * leaves.
	 */
	private RectF area;
	private RectF exit;
	
	private SiteIdle siteIdle;
	private final List<SiteFan> siteFans;
	/**
	 * Holds the one fan being removed; while it is non-null, removeOtaku ignores touches, and
	 * deleteOtaku clears it at the end of the sequence.
	 */
	private AtomicReference<SiteFan> remove;
	
	private final List<Money> moneyList;
	
	/**
	 * The same map instance is handed to SiteIdle and to every SiteFan, so entries replaced here
	 * are what they see.
	 */
	private final Map<BitmapIndex, Bitmap> bitmapHashMap;	
	
	private SoundManager soundManager;
	
	public MainSurfaceLogic(Context context, Handler activityHandler, SurfaceView view) {
		isAlive = true;
		remove = new AtomicReference<SiteFan>();
		// Sized so that every BitmapIndex entry fits under HashMap's default 0.75 load factor
		// without a rehash.
		bitmapHashMap = new HashMap<BitmapIndex, Bitmap>(BitmapIndex.values().length * 4 / 3);
		// Created on the constructing thread, whose looper then runs the game-flow steps that
		// SiteIdle, SiteFan and Money report with the MESSAGE_ codes.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);				
				switch(msg.what) {
				case MESSAGE_HANDSHAKE:
					handShake();
					break;
				case MESSAGE_OTAKU_EXIT:
					otakuExit();
					break;
				case MESSAGE_DELETE_OTAKU:
					deleteOtaku();
					break;
				case MESSAGE_START_SHINKA:
					startShinka();
					break;
				case MESSAGE_END_SHINKA:
					endShinka();
					break;
				case MESSAGE_DELETE_END_MOVING_MONEY:
					deleteMoney();
					break;
				default:
					dispatchMessage(msg);
					break;
				}
			}
		};
		
		this.holder = view.getHolder();
		this.holder.addCallback(this);
		this.context = context;
		this.activityHandler = activityHandler;
		this.preferences = SharedPreferencesCompat.getSharedPreferences(context, PreferenceKey.PREFERENCE_NAME, Context.MODE_PRIVATE);		
		this.idle = new Idle(context, preferences.getInt(PreferenceKey.CURRENT_STAGE, 1));
		// Money starts at twice the stored capture count, matching the 2 per fan added in
		// handShake; for example, 15 captured gives 30.
		this.idle.setCurrentMoney(preferences.getInt(PreferenceKey.NUM_TOTAL_CAPTURED, 0) * 2);
		// Must run before the lines below read BACKGROUND and IDLE_RIGHT from the map.
		initBitmaps();
		
		//  display-size
		displayWidth = context.getResources().getDisplayMetrics().widthPixels;
		displayHeight = context.getResources().getDisplayMetrics().heightPixels;
		density = context.getResources().getDisplayMetrics().density;		
		//  area-size & exit
		Bitmap tmp = bitmapHashMap.get(BitmapIndex.BACKGROUND);
		// Ratio of screen width to background width; a 1080 pixel screen with a 540 pixel
		// background gives 2. The area top and exit box are background positions scaled by it, but
		// the bottom margin is not.
		final float zoom = (float)((double)displayWidth / tmp.getWidth());		
		area = new RectF(0, 124 * density * zoom, displayWidth, displayHeight - 128 * density);
		exit = new RectF(136 * density * zoom, 57 * density * zoom, 185 * density * zoom, 108 * density * zoom);
		
		//  IDOL
		Bitmap bitmap = bitmapHashMap.get(BitmapIndex.IDLE_RIGHT);
		// Centres the idol on the screen using integer halves of its bitmap size.
		RectF mover = new RectF(
				displayWidth / 2 - bitmap.getWidth() / 2,
				displayHeight / 2 - bitmap.getHeight() / 2,
				displayWidth / 2 + bitmap.getWidth() / 2,
				displayHeight / 2 + bitmap.getHeight() / 2);
		siteIdle = new SiteIdle(handler, mover, area, GameTime.FRAME_TIME, bitmapHashMap);
		siteFans = new ArrayList<SiteFan>();
		
		moneyList = new ArrayList<Money>();
		
		// What code 1 passes the idol's state to the activity; the same message is sent again
		// after every money or stage change.
		Message msg = Message.obtain(activityHandler, 1, this.idle);
		activityHandler.sendMessage(msg);
		
		this.soundManager = SoundManager.getInstance();
	}
	
	private void initBitmaps() {
		// Decodes only while the map is empty, which is at construction and after surfaceDestroyed
		// has cleared it.
		if(bitmapHashMap.size() == 0) {
			bitmapHashMap.put(BitmapIndex.BACKGROUND, BitmapFactory.decodeResource(context.getResources(), R.drawable.main_background));
			bitmapHashMap.put(BitmapIndex.MONEY, BitmapFactory.decodeResource(context.getResources(), R.drawable.main_money));			
			bitmapHashMap.put(BitmapIndex.FAN_KUSSHIN, BitmapFactory.decodeResource(context.getResources(), R.drawable.main_otaku_kusshin));
			bitmapHashMap.put(BitmapIndex.FAN_STANDING, BitmapFactory.decodeResource(context.getResources(), R.drawable.main_otaku_tachi));
			bitmapHashMap.put(BitmapIndex.FAN_50_KUSSHIN, BitmapFactory.decodeResource(context.getResources(), R.drawable.main_otaku_50_kusshin));
			bitmapHashMap.put(BitmapIndex.FAN_50_STANDING, BitmapFactory.decodeResource(context.getResources(), R.drawable.main_otaku_50_tachi));		
			bitmapHashMap.put(BitmapIndex.FAN_OUTGOING_LEFT, BitmapFactory.decodeResource(context.getResources(), R.drawable.main_otaku_ushiro1));		
			bitmapHashMap.put(BitmapIndex.FAN_OUTGOING_RIGHT, BitmapFactory.decodeResource(context.getResources(), R.drawable.main_otaku_ushiro2));		
			setIdleImages();
		}
	}
	
	private void initFans() {
		siteFans.clear();
		Random r = new Random(System.currentTimeMillis() + Runtime.getRuntime().freeMemory());
		// Runs before the counts are read, so any conversion to 50-fans is already stored.
		checkOver50();
		
		Bitmap standing = bitmapHashMap.get(BitmapIndex.FAN_STANDING);
		Bitmap standing50 = bitmapHashMap.get(BitmapIndex.FAN_50_STANDING);

		// Fans with index below the regular count are regular and the rest are 50-fans; with 3
		// regular and 2 50-fans, indexes 3 and 4 are 50-fans.
		int numFan = preferences.getInt(PreferenceKey.NUM_50FAN_ON_STAGE, 0) + preferences.getInt(PreferenceKey.NUM_FAN_ON_STAGE, 0);
		int numNot50Fan = preferences.getInt(PreferenceKey.NUM_FAN_ON_STAGE, 0);
		for(int i = 0; i < numFan; i++) {
			boolean is50mode = false;
			if(numNot50Fan - i <= 0)
				is50mode = true;
			
			final int width = is50mode ? standing50.getWidth() : standing.getWidth();
			final int height = is50mode ? standing50.getHeight() : standing.getHeight();
			// Chooses a top offset that keeps the fan's full height inside the area; nextInt
			// throws IllegalArgumentException if the area is not taller than the fan.
			int topY = r.nextInt((int)(area.bottom - area.top - height));
			int startX = r.nextInt((int)(area.right - width));
			RectF mover = new RectF(startX, topY + area.top, startX + width, topY + area.top + height);
			SiteFan fan = new SiteFan(mover, area, GameTime.FRAME_TIME, handler, bitmapHashMap);
			fan.setIs50mode(is50mode);
			siteFans.add(fan);
		}
	}
	
	/**
	 * Converts every 50 regular fans on stage into one 50-fan.
	 */
	private void checkOver50() {
		// With 123 regular fans, 2 are added to the stored 50-fan count and 23 regular fans
		// remain; each put is committed separately.
		int num = preferences.getInt(PreferenceKey.NUM_FAN_ON_STAGE, 0);
		if(num >= 50) {
			int newNum50 = num / 50;
			int newNumNot50 = num % 50;
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(PreferenceKey.NUM_50FAN_ON_STAGE, preferences.getInt(PreferenceKey.NUM_50FAN_ON_STAGE, 0) + newNum50).commit();
			editor.putInt(PreferenceKey.NUM_FAN_ON_STAGE, newNumNot50).commit();
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Bitmaps were recycled and cleared on the last destruction, so they are reloaded and
		// handed to the idol again. A pending removal and all coins are dropped.
		initBitmaps();
		siteIdle.setBitmapMap(bitmapHashMap);
		remove.set(null);
		synchronized(moneyList) {
			moneyList.clear();
		}
		
		// Draws the background once so the surface is not blank before the render loop begins.
		Canvas canvas = holder.lockCanvas();
		Paint paint = new Paint();
		drawBackground(canvas, paint);
		holder.unlockCanvasAndPost(canvas);

		initFans();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// surfaceChanged can fire several times; only the first call after a destruction starts a
		// render thread.
		if(thread == null) {			
			isAlive = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops the loop and waits for the thread to exit, so that the bitmaps recycled below are
		// no longer being drawn.
		isAlive = false;
		
		try {
			if(thread != null) {
				thread.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		thread = null;
		
		for(BitmapIndex key : bitmapHashMap.keySet()) {
			Bitmap bitmap = bitmapHashMap.get(key);
			if(bitmap != null) {
				if(!bitmap.isRecycled()) {
					bitmap.recycle();
				}						
			}
		}
		bitmapHashMap.clear();
	}

	@Override
	public void run() {
		while(isAlive) {
			Paint paint = new Paint();
			Canvas canvas = holder.lockCanvas();
			// lockCanvas returns null while the surface cannot be drawn; the loop waits one frame
			// and tries again.
			if(canvas == null) {
				try {
					Thread.sleep(GameTime.FRAME_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			
			// The drawing order puts fans over the background, coins over fans, and the idol with
			// its dark layer on top.
			drawBackground(canvas, paint);
			drawFan(canvas, paint);
			drawMoney(canvas, paint);
			drawIdle(canvas, paint);
			holder.unlockCanvasAndPost(canvas);
			
			try {
				Thread.sleep(GameTime.FRAME_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void drawBackground(Canvas canvas, Paint paint) {
		Bitmap bitmap = bitmapHashMap.get(BitmapIndex.BACKGROUND);
		Rect from = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Scales the background to the full display width while keeping its aspect ratio; 540 by
		// 960 on a 1080 wide screen gives a height of 1920.
		Rect to = new Rect(0, 0, displayWidth, (int)((double)bitmap.getHeight() / bitmap.getWidth() * displayWidth));
		canvas.drawBitmap(bitmap, from, to, paint);
	}
	
	private void drawFan(Canvas canvas, Paint paint) {
		synchronized(siteFans) {
			for(SiteFan fan : siteFans) {
				if(fan.isDrawBitmap()) {
					canvas.drawBitmap(fan.getBitmap(), fan.getFromRect(), fan.getMover(), paint);
				}
			}
		}
	}
	
	private void drawMoney(Canvas canvas, Paint paint) {
		synchronized(moneyList) {
			for(Money m : moneyList) {
				if(m.isDraw()) {					
					canvas.drawBitmap(bitmapHashMap.get(BitmapIndex.MONEY), m.getFromRect(), m.getMover(), paint);
				}
			}
		}
	}
	
	private void drawIdle(Canvas canvas, Paint paint) {
		if(siteIdle.isDrawDarkLayer()) {
			siteIdle.drawDarkLayer(canvas);
		}
		// endShinka swaps and recycles the idol images on the UI thread, so they are drawn under
		// refreshHashImage's lock.
		synchronized(this) {
			canvas.drawBitmap(siteIdle.getBitmap(), siteIdle.getFromRect(), siteIdle.getMover(), paint);
		}
	}
	
	public void onTouchIdol(float x, float y) {
		// The voice only plays when the touch falls inside the idol's rectangle and no dark layer
		// is shown.
		if(!siteIdle.isDrawDarkLayer()) {
			if(siteIdle.getMover().contains(x, y)) {
				soundManager.playRandomNaishinSE(context);
			}
		}
	}	
	
	public void removeOtaku(float x, float y) {
		if(remove.get() != null) {
			return;
		}
		//  No touch while the dark layer is shown
		if(siteIdle.isDrawDarkLayer())
			return;

		synchronized(siteFans) {
			// The first fan in list order whose rectangle contains the touch is selected; a touch
			// on no fan leaves `remove` null and does nothing.
			for(SiteFan fan : siteFans) {
				if(fan.getMover().contains(x, y)) {
					remove.set(fan);
					break;
				}
			}
			
			if(remove.get() == null){
				return;
			}
			remove.get().setStatusWaitRemove();
			siteIdle.removeMarkedOtaku(remove.get());
		}
	}
	
	public SiteIdle getIdol() {
		return siteIdle;
	}
	
	public static final int MESSAGE_HANDSHAKE = 1;
	public static final int MESSAGE_OTAKU_EXIT = 2;
	public static final int MESSAGE_DELETE_OTAKU = 3;
	public static final int MESSAGE_START_SHINKA = 4;
	public static final int MESSAGE_END_SHINKA = 5;
	public static final int MESSAGE_DELETE_END_MOVING_MONEY = 6;
	
	/**
	 * Handles MESSAGE_HANDSHAKE. A 50-fan lowers the stored 50-fan count by 1 and adds 50 captures
	 * and 100 money; a regular fan lowers its count by 1 and adds 1 capture and 2 money.
	 */
	private void handShake() {
		if(remove.get() != null) {
			soundManager.playRandomHandShakeSE(context);
			remove.get().setStatusRemoving();
			SharedPreferences.Editor editor = preferences.edit();
			if(remove.get().is50mode()) {				
				editor.putInt(PreferenceKey.NUM_50FAN_ON_STAGE, preferences.getInt(PreferenceKey.NUM_50FAN_ON_STAGE, 0) - 1).commit();
				editor.putInt(PreferenceKey.NUM_TOTAL_CAPTURED, preferences.getInt(PreferenceKey.NUM_TOTAL_CAPTURED, 0) + 50).commit();
			} else {
				editor.putInt(PreferenceKey.NUM_FAN_ON_STAGE, preferences.getInt(PreferenceKey.NUM_FAN_ON_STAGE, 0) - 1).commit();
				editor.putInt(PreferenceKey.NUM_TOTAL_CAPTURED, preferences.getInt(PreferenceKey.NUM_TOTAL_CAPTURED, 0) + 1).commit();
			}
			
			int plusMoney = 2;
			if(remove.get().is50mode()) {
				plusMoney = 100;
			}
			this.idle.setCurrentMoney(this.idle.getCurrentMoney() + plusMoney);
			Message msg = Message.obtain(activityHandler, 1, this.idle);
			activityHandler.sendMessage(msg);
		}		
	}
	
	/**
	 * Handles MESSAGE_OTAKU_EXIT. The fan walks to the exit, the idol starts moving, and a coin
	 * the size of the money bitmap appears at the fan's position.
	 */
	private void otakuExit() {
		if(remove.get() != null) {
			final SiteFan fan = remove.get();
			final PointF pos = fan.getPosition();
			fan.setStatusLeaving(exit);
			soundManager.playSoundEffect(context, R.raw.running);
			
			siteIdle.startMove();
			Bitmap bitmap = bitmapHashMap.get(BitmapIndex.MONEY);
			synchronized(moneyList) {
				moneyList.add(new Money(
						this.handler,
						new RectF(
								pos.x, 
								pos.y, 
								pos.x + bitmap.getWidth(), 
								pos.y + bitmap.getHeight()),
						GameTime.FRAME_TIME));
			}
		}
	}
	
	/**
	 * Handles MESSAGE_DELETE_OTAKU. The fan is removed and every coin that has not started moving
	 * is started with a coin sound, then `remove` is cleared so touches work again.
	 */
	private void deleteOtaku() {
		if(remove.get() != null) {
			synchronized(siteFans) {
				siteFans.remove(remove.get());
			}
			synchronized(moneyList) {
				for(Money m : moneyList) {
					if(m.isNotStart()) {
						soundManager.playSoundEffect(context, R.raw.coin);
						m.startMove();
					}
				}
			}
			
			remove.set(null);			
			// The threshold is the integer resource the idol names for its current stage; if money
			// is below it, the stage continues.
			if(idle.getCurrentMoney() < context.getResources().getInteger(idle.getMoneyId())) {
				return;
			}
			//  Start shinka!
			this.activityHandler.sendEmptyMessage(4);
			siteIdle.startBackgroundDark();
			soundManager.fadeOutBGM();
			
			synchronized(siteFans) {
				for(SiteFan fan : siteFans) {
					fan.setStatusIdleShinka();
				}
			}
		}
	}
	
	private void startShinka() {
		siteIdle.startShinka();
		// The sound is posted on this handler to play one second after the idol begins evolving.
		this.handler.postDelayed(new Runnable() {
			public void run() {
				soundManager.playSoundEffect(context, R.raw.new_shinka);
			}
		}, 1000L);
	}
	
	private void startEnding() {
		Message msg = Message.obtain(activityHandler, 2, this.idle);
		activityHandler.sendMessage(msg);
	}
	
	/**
	 * Handles MESSAGE_END_SHINKA. Leftover money carries over: 130 money against a threshold of
	 * 100 leaves 30 and stores 15 captures.
	 */
	private void endShinka() {
		this.activityHandler.sendEmptyMessage(5);
		
		//  Stage-allocation
		int oldCurrentMoney = this.idle.getCurrentMoney();
		// Read before setStage so that the threshold subtracted is the one for the stage just
		// finished.
		int oldMax = context.getResources().getInteger(idle.getMoneyId());
		this.idle.setCurrentMoney(oldCurrentMoney - oldMax);
		
		soundManager.fadeInBGM();
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(PreferenceKey.CURRENT_STAGE, preferences.getInt(PreferenceKey.CURRENT_STAGE, 1) + 1);
		editor.putInt(PreferenceKey.NUM_TOTAL_CAPTURED, (oldCurrentMoney - oldMax) / 2);
		editor.commit();
		// The stage must be set before setIdleImages below, because the image ids come from the
		// idol.
		idle.setStage(context, preferences.getInt(PreferenceKey.CURRENT_STAGE, 1));		
		Message msg = Message.obtain(activityHandler, 1, this.idle);
		activityHandler.sendMessage(msg);
		
		// What code 3 is sent only while the game is not cleared; a cleared game goes to
		// startEnding instead.
		if(!idle.isGameCleared()) {
			msg = Message.obtain(activityHandler, 3, this.idle);
			activityHandler.sendMessage(msg);
		}
		
		setIdleImages();
		siteIdle.setBitmapMap(bitmapHashMap);
		if(!idle.isGameCleared()) {
			//  Into nextShinka
			siteIdle.endShinka();		
			synchronized(siteFans) {
				for(SiteFan fan : siteFans) {
					fan.setStatusDefault();
				}
			}				
			return;
		}
		
		//  Ending
		startEnding();
		siteIdle.endFinalShinka();
	}
	
	/**
	 * Reloads the five idol images for the idol's current stage.
	 */
	private void setIdleImages() {
		refreshHashImage(BitmapIndex.IDLE_LEFT, idle.getLeftImageId());
		refreshHashImage(BitmapIndex.IDLE_RIGHT, idle.getRightImageId());
		refreshHashImage(BitmapIndex.IDLE_AKUSHU_LEFT, idle.getHandShakeLeftImageId());
		refreshHashImage(BitmapIndex.IDLE_AKUSHU_RIGHT, idle.getHandShakeRightImageId());
		refreshHashImage(BitmapIndex.SHINKA_IDLE_LEFT, idle.getNextLevelImageId());
	}
	
	// Synchronized against drawIdle on the render thread, which may be drawing the old bitmap.
	private synchronized void refreshHashImage(BitmapIndex key, int imageId) {
		Bitmap tmp = null;
		if(bitmapHashMap.containsKey(key)){
			tmp = bitmapHashMap.get(key);
		}
		bitmapHashMap.put(key, BitmapFactory.decodeResource(context.getResources(), imageId));					
		if(tmp != null){
			tmp.recycle();
		}		
	}
	
	/**
	 * Handles MESSAGE_DELETE_END_MOVING_MONEY by removing finished coins through the iterator,
	 * which allows removal while the list is being walked.
	 */
	private void deleteMoney() {
		synchronized(moneyList) {
			Iterator<Money> itr = moneyList.iterator();
			while(itr.hasNext()) {								
				if(itr.next().isFinished()) {
					itr.remove();
				}
			}
		}
	}
	
	/**
	 * Only stops the render loop; `thread` stays set, so surfaceChanged will not restart the loop
	 * until surfaceDestroyed resets it.
	 */
	public void finish() {
		this.isAlive = false;
	}
}
