/*
 * An idol sprite that walks with alternating leg frames, walks over to a marked fan to shake
 * hands, and plays an evolution sequence over a darkening overlay. Each stage hands off through
 * handler messages. After the walk to the fan, onMoveEnd posts MESSAGE_HANDSHAKE and a delayed
 * MESSAGE_OTAKU_EXIT. After startBackgroundDark, each drawDarkLayer call deepens the overlay until
 * it is full, then posts a delayed MESSAGE_START_SHINKA. After startShinka, getMover drives
 * changeShinkaImage until MAIN_SHINKA_TIME and then posts a delayed MESSAGE_END_SHINKA. endShinka
 * and endFinalShinka set the resting state. The mover rectangle is resized to the current bitmap
 * whenever the pose changes.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;

import java.util.Map;

import jp.lorvavo.nagisa.fourtynineshoujo.common.GameTime;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.stage.MainSurfaceLogic;

public class SiteIdle extends Mover {
	
	private Status status = Status.RIGHT;
	private Map<BitmapIndex, Bitmap> bitmapMap;
	
	private Handler handler;

	private int dark = 0;
	/**
	 * The overlay alpha at full darkness is 255 × 0.8 = 204.
	 */
	private float maxDarkParcentage = 0.8f;
	
	private static enum Status {
		LEFT, RIGHT, AKUSHU_LEFT, AKUSHU_RIGHT, 
		BEFORE_SHINKA, WAIT_SHINKA, SHINKA, AFTER_SHINKA, MOVE_TO_OTAKU, AFTER_FINAL_SHINKA, 
	}

	private RectF otaku;
	private boolean isAkusyuLeft;

	/**
	 * shinkaTime counts since the last frame flash, totalShinkaTime counts since evolution began,
	 * and spanIndex points into MAIN_SHINKA_IMAGE_SWAP_SPAN.
	 */
	int shinkaTime = 0;
	int totalShinkaTime = 0;
	int spanIndex = 0;

	boolean isNextImage = false;
	
	public SiteIdle(Handler handler, RectF current, RectF area, long interval, 
			Map<BitmapIndex, Bitmap> bitmapMap) {
		super(interval);
		
		this.bitmapMap = bitmapMap;
		this.handler = handler;
		
		initArea(current, area);
		PointF currentPoint = new PointF(current.left,current.top);
		initLine(currentPoint, currentPoint);
		float maxDistance = distance(new PointF(area.left, area.top), new PointF(area.right, area.bottom));
		setMaxDistance(maxDistance);
	}
	
	public synchronized void setBitmapMap(Map<BitmapIndex, Bitmap> bitmapMap) {
		this.bitmapMap = bitmapMap;
	}

	@Override
	public RectF getMover() {
		
		// The copy is taken before movePoint, so the returned rectangle is the position before
		// this frame's step.
		final RectF rectF = new RectF(mover);
		
		if (status == Status.LEFT || status == Status.RIGHT) {
			swapImage();
		}
		
		if (status == Status.AKUSHU_LEFT || status == Status.AKUSHU_RIGHT || 
				status == Status.BEFORE_SHINKA || status == Status.WAIT_SHINKA|| 
				status == Status.SHINKA || status == Status.AFTER_SHINKA || status == Status.AFTER_FINAL_SHINKA) {
			// NOP
			
		} else {
			movePoint();
		}
		
		// During evolution only the returned copy is resized to the bitmap. Because this happens
		// before changeShinkaImage, the size matches the previous frame's image choice.
		if (status == Status.SHINKA || status == Status.AFTER_SHINKA) {
			final Bitmap bitmap = getBitmap();
			rectF.right = rectF.left + bitmap.getWidth();
			rectF.bottom = rectF.top + bitmap.getHeight();
		}
		
		if (status == Status.SHINKA) {
			changeShinkaImage();
		}
		
		return rectF;
	}
	
	private void changeShinkaImage() {
		// isNextImage stays true for one frame only, right after each span is reached. For
		// example, with spans [100, 200] and an interval of 50, it flashes on the 2nd call;
		// shinkaTime restarts at 50 and flashes again on the 5th call. After the spans run out, no
		// more flashes occur.
		totalShinkaTime += interval;
		shinkaTime += interval;
		if (isNextImage) {
			isNextImage = false;
		}
		if (spanIndex < GameTime.MAIN_SHINKA_IMAGE_SWAP_SPAN.length 
				&& shinkaTime >= GameTime.MAIN_SHINKA_IMAGE_SWAP_SPAN[spanIndex]) {
			isNextImage = true;
			spanIndex++;
			shinkaTime = (int) interval;
		}
		
		if (totalShinkaTime >= GameTime.MAIN_SHINKA_TIME) {
			status = Status.AFTER_SHINKA;
			// notify once that the evolution animation is over
			if (!handler.hasMessages(MainSurfaceLogic.MESSAGE_END_SHINKA)) {
				handler.sendEmptyMessageDelayed(MainSurfaceLogic.MESSAGE_END_SHINKA, 500);
			}
		}
	}

	private void swapImage() {
		
		// The first half of each 2 × SWAP_LEG_TIME period shows the right leg, the second half the
		// left.
		final long div = GameTime.SWAP_LEG_TIME * 2;
		if (getTotalCount() % div < div / 2) {
			status = Status.RIGHT;
		} else {
			status = Status.LEFT;
		}
	}
	
	public Bitmap getBitmap() {
		Bitmap bitmap;
		
		switch(status) {
		case LEFT:
			bitmap = bitmapMap.get(BitmapIndex.IDLE_LEFT);
			break;
		case AKUSHU_LEFT:
			bitmap = bitmapMap.get(BitmapIndex.IDLE_AKUSHU_LEFT);
			break;
		case AKUSHU_RIGHT:
			bitmap = bitmapMap.get(BitmapIndex.IDLE_AKUSHU_RIGHT);
			break;
		case SHINKA:
			bitmap = isNextImage ? 
					bitmapMap.get(BitmapIndex.SHINKA_IDLE_LEFT) :
					bitmapMap.get(BitmapIndex.IDLE_LEFT);
			break;
		case AFTER_SHINKA:
			bitmap = bitmapMap.get(BitmapIndex.SHINKA_IDLE_LEFT);
			break;
		case RIGHT:
		default:
			bitmap = bitmapMap.get(BitmapIndex.IDLE_RIGHT);
			break;
		}
		return bitmap;
	}
	
	/**
	 * Returns the full source rectangle of the bitmap for the current status.
	 */
	public Rect getFromRect() {
		final Bitmap bm = getBitmap();
		return new Rect(0, 0, bm.getWidth(), bm.getHeight());
	}

	public void removeMarkedOtaku(SiteFan fan) {
		// Calling fan.getMover() here also advances that fan one frame, as SiteFan.getMover does.
		otaku = fan.getMover();
		status = Status.MOVE_TO_OTAKU;
		
		final float nextLeft;
		// The idol stops beside the fan, on whichever side it approaches from. For example, a fan
		// spanning 100–140 left of an idol at 200 gives a target of 140; a fan at 300 right of an
		// idol 60 wide gives 240.
		if (otaku.left < mover.left) {
			nextLeft = otaku.right;
			isAkusyuLeft = true;
		} else {
			nextLeft = otaku.left - mover.width();
			isAkusyuLeft = false;
		}

		// The target top is raised by half the idol's height relative to the fan's top.
		final PointF nextPos = new PointF(nextLeft, otaku.top - mover.height() / 2);
		moveToNextLine(nextPos, GameTime.MAIN_IDLE_WALK_TO_OTAKU);
	}

	protected void onMoveEnd() {
		
		if (status == Status.MOVE_TO_OTAKU) {
			// arrived next to the marked fan
			handler.sendEmptyMessage(MainSurfaceLogic.MESSAGE_HANDSHAKE);
			// The walking width is read before mover is reset to the handshake bitmap. On the
			// right side the shift is (3 × fan width − idol width) / 2, e.g. (120 − 60) / 2 = 30.
			if (isAkusyuLeft) {
				status = Status.AKUSHU_LEFT;
				final Bitmap bitmap = bitmapMap.get(BitmapIndex.IDLE_AKUSHU_LEFT);
				mover.set(mover.left - otaku.width(), mover.top, 
						mover.left - otaku.width() + bitmap.getWidth(), 
						mover.top + bitmap.getHeight());
			} else {
				status = Status.AKUSHU_RIGHT;
				final Bitmap bitmap = bitmapMap.get(BitmapIndex.IDLE_AKUSHU_RIGHT);
				mover.set(mover.left + (otaku.width() * 3 - mover.width()) / 2, mover.top, 
						mover.left + (otaku.width() * 3 - mover.width()) / 2 + bitmap.getWidth(), 
						mover.top + bitmap.getHeight());
			}
			// handshake finishes after a short delay
			handler.sendEmptyMessageDelayed(MainSurfaceLogic.MESSAGE_OTAKU_EXIT, GameTime.MAIN_IDLE_HANDSHAKE);
		} else {
			super.onMoveEnd();
		}
	}
	
	public void startMove() {
		status = Status.RIGHT;
		final Bitmap bitmap = getBitmap();
		// If the walking bitmap is missing, the resize is skipped, but movement still starts.
		try {
			mover.set(mover.left, mover.top, mover.left + bitmap.getWidth(), mover.top + bitmap.getHeight());
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		moveToNextRandomLine();
	}

	/**
	 * Only the total time and span index are reset, and the mover is resized to the IDLE_LEFT
	 * frame.
	 */
	public void endShinka() {
		status = Status.LEFT;
		totalShinkaTime = 0;
		spanIndex = 0;
		final Bitmap bm = getBitmap();
		mover.set(mover.left, mover.top, mover.left + bm.getWidth(), mover.top + bm.getHeight());
	}

	public void startBackgroundDark() {
		// dark is reset so the overlay fades in from fully transparent.
		status = Status.BEFORE_SHINKA;
		dark = 0;
	}
	
	public void startShinka() {
		status = Status.SHINKA;
	}
	
	public boolean isDrawDarkLayer() {
		// AFTER_SHINKA is not listed, so the overlay disappears once evolution ends.
		return status == Status.BEFORE_SHINKA 
				|| status == Status.SHINKA 
				|| status == Status.WAIT_SHINKA;
	}

	public void drawDarkLayer(Canvas canvas) {
		
		dark += interval;
		// dark grows by interval per call and caps at MAIN_TO_DARK_TIME; WAIT_SHINKA is entered
		// once, so MESSAGE_START_SHINKA is sent once.
		if (dark >= GameTime.MAIN_TO_DARK_TIME) {
			dark = GameTime.MAIN_TO_DARK_TIME;
			if (status == Status.BEFORE_SHINKA) {
				status = Status.WAIT_SHINKA;
				// background fully darkened; evolution starts after a pause
				handler.sendEmptyMessageDelayed(MainSurfaceLogic.MESSAGE_START_SHINKA, GameTime.MAIN_WAIT_SHINKA_TIME);
			}
		}
		// The alpha scales linearly with dark. For example, halfway to MAIN_TO_DARK_TIME gives 0.5
		// × 255 × 0.8 = 102.
		int parcentage = (int) (((dark + 0.0) / GameTime.MAIN_TO_DARK_TIME) * 255 * maxDarkParcentage);
		canvas.drawARGB(parcentage, 0, 0, 0);
	}

	/**
	 * AFTER_FINAL_SHINKA falls to the default branch of getBitmap, so the mover takes the
	 * IDLE_RIGHT size. getMover keeps it from moving.
	 */
	public void endFinalShinka() {
		status = Status.AFTER_FINAL_SHINKA;
		final Bitmap bm = getBitmap();
		mover.set(mover.left, mover.top, mover.left + bm.getWidth(), mover.top + bm.getHeight());
	}

}
