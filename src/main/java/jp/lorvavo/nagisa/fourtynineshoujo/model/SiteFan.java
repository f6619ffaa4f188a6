/*
 * A moving fan sprite whose drawn frame is chosen from a shared bitmap map by a small status
 * machine plus the is50mode flag. Each frame getMover either walks the sprite, runs a periodic
 * crouch cycle (kusshinMoving) once the count inherited from Mover reaches nextKusshin, or holds
 * still while waiting for removal or during the idol's evolution. Outside code switches the status
 * through the setStatus methods. In LEAVING the fan walks to an exit and, on arrival, posts
 * MESSAGE_DELETE_OTAKU to the handler. getBitmap and getFromRect read the current status, so they
 * show whatever the latest getMover call decided.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.model;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;

import java.util.Map;
import java.util.Random;

import jp.lorvavo.nagisa.fourtynineshoujo.common.GameTime;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.stage.MainSurfaceLogic;

public class SiteFan extends Mover {
	
	private Status status = Status.DEFAULT;
	private boolean is50mode = false;
	
	private Map<BitmapIndex, Bitmap> bitmapHashMap;
	
	private Handler handler;
	
	private long nextKusshin;
	
	private static enum Status {
		DEFAULT, KUSSHIN, WAIT_REMOVE, REMOVING, LEAVING, IDOL_SHINKA, 
	}
	
	public SiteFan(RectF current, RectF area, long interval, 
			Handler handler, Map<BitmapIndex, Bitmap> bitmapMap) {
		super(interval);
		
		this.bitmapHashMap = bitmapMap;
		this.handler = handler;
		
		initArea(current, area);
		PointF currentPoint = new PointF(current.left,current.top);
		initLine(currentPoint, currentPoint);
		// The maximum travel distance is the diagonal of the allowed area.
		float maxDistance = distance(new PointF(area.left, area.top), new PointF(area.right, area.bottom));
		setMaxDistance(maxDistance);
		
		// The first crouch threshold is the minimum time plus a random number of 100-unit steps
		// below NEXT_KUSSHIN_ADD_TIME.
		nextKusshin = GameTime.NEXT_KUSSHIN_MIN_TIME + getRandom().nextInt(GameTime.NEXT_KUSSHIN_ADD_TIME) * 100;
	}

	public void setIs50mode(boolean is50mode) {
		this.is50mode = is50mode;
	}

	public boolean isDrawBitmap() {
		return status != Status.REMOVING;
	}
	
	public RectF getMover() {
		
		if (status == Status.WAIT_REMOVE || status == Status.REMOVING 
				|| status == Status.IDOL_SHINKA) {
			// NOP
			
		} else if (status == Status.DEFAULT || status == Status.KUSSHIN) {
			
			// While the count is below the threshold the fan walks; once past it, movePoint is no
			// longer called and kusshinMoving advances the count itself.
			if (getTotalCount() >= nextKusshin) {
				kusshinMoving();
				
			} else {
				movePoint();
			}
			
		} else {
			movePoint();
		}
		return mover;
	}
	
	public PointF getPosition() {
		return new PointF(mover.left, mover.top);
	}

	/**
	 * The crouch phase lasts 3000 counts past nextKusshin and toggles the pose every
	 * SWAP_KUSSHIN_TIME; e.g. with a swap time of 200, div is 400, so counts 0–199 of each 400
	 * crouch and 200–399 stand.
	 */
	private void kusshinMoving() {
		
		final long div = GameTime.SWAP_KUSSHIN_TIME * 2;
		setTotalCount(getTotalCount() + interval);
		
		// When the phase ends, the count resets to 0 so walking resumes, and a new threshold is
		// drawn.
		if (getTotalCount() > nextKusshin + 3000) {
			status = Status.DEFAULT;
			setTotalCount(0);
			nextKusshin = GameTime.NEXT_KUSSHIN_MIN_TIME + new Random(System.currentTimeMillis() 
					+ Runtime.getRuntime().freeMemory()).nextInt(GameTime.NEXT_KUSSHIN_ADD_TIME) * 100;
			
		} else if (getTotalCount() % div < div / 2) {
			status = Status.KUSSHIN;
			
		} else {
			status = Status.DEFAULT;
		}
	}
	
	public Bitmap getBitmap() {
		Bitmap bitmap;
		
		switch (status) {
		case KUSSHIN:
			bitmap = is50mode ? bitmapHashMap.get(BitmapIndex.FAN_50_KUSSHIN) 
					: bitmapHashMap.get(BitmapIndex.FAN_KUSSHIN);
			break;
			
		case LEAVING:
			// Unlike the crouch cycle the period is not doubled, so each leg frame shows for half
			// of SWAP_LEG_TIME.
			final long div = GameTime.SWAP_LEG_TIME;
			if (getTotalCount() % div < div / 2) {
				bitmap = bitmapHashMap.get(BitmapIndex.FAN_OUTGOING_LEFT);
			} else {
				bitmap = bitmapHashMap.get(BitmapIndex.FAN_OUTGOING_RIGHT);
			}
			break;
			
		default:
			bitmap = is50mode ? bitmapHashMap.get(BitmapIndex.FAN_50_STANDING) 
					: bitmapHashMap.get(BitmapIndex.FAN_STANDING);
			break;
		}
		return bitmap;
	}
	
	/**
	 * The source rectangle covers the whole bitmap for the current status and mode.
	 */
	public Rect getFromRect() {
		final Bitmap bm = getBitmap();
		return new Rect(0, 0, bm.getWidth(), bm.getHeight());
	}

	public void setStatusWaitRemove() {
		status = Status.WAIT_REMOVE;
	}
	
	public void setStatusRemoving() {
		status = Status.REMOVING;
	}

	public void setStatusLeaving(RectF exit) {
		status = Status.LEAVING;
		final PointF next = new PointF(exit.left, exit.top);
		// The exit's top-left corner becomes the new line end, reached over MAIN_OTAKU_EXIT.
		moveToNextLine(next, GameTime.MAIN_OTAKU_EXIT);
	}

	public void setStatusIdleShinka() {
		status = Status.IDOL_SHINKA;
	}

	public void setStatusDefault() {
		status = Status.DEFAULT;
	}

	public boolean is50mode() {
		return is50mode;
	}
	
	protected void onMoveEnd() {
		
		if (status == Status.LEAVING) {
			// the fan has reached the exit
			handler.sendEmptyMessage(MainSurfaceLogic.MESSAGE_DELETE_OTAKU);
		} else {
			// Any other status leaves end-of-move handling to Mover.
			super.onMoveEnd();
		}
	}

}
