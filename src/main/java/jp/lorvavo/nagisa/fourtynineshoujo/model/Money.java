/*
 * The animation runs only while the status is MOVING. getMover advances one frame through
 * Mover.movePoint only in that state, so startMove must be called before anything moves. mover and
 * moneyRect are the same RectF, so each frame also updates moneyRect. Its left edge never changes,
 * so the x used by getNextPoint stays fixed.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.model;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;

import jp.lorvavo.nagisa.fourtynineshoujo.common.GameTime;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.stage.MainSurfaceLogic;

/**
 * Bobs the money rect between top-20 and top+20 in legs of 80 count units each. After the first
 * leg it makes MAX more legs, then ends and sends MESSAGE_DELETE_END_MOVING_MONEY.
 */
public class Money extends Mover {
	private final static int MAX = 3;

	private enum Status {
		WAIT,
		MOVING,
		END
	}

	private Handler handler;
	RectF moneyRect;
	final float width;
	final float height;
	private Status status = Status.WAIT;
	boolean isMoveToBottom = false;
	int max;
	int min;
	int moveCount;

	public Money(Handler handler, RectF moneyRect, long interval) {
		super(interval);
		this.handler = handler;
		this.moneyRect = moneyRect;
		this.width = moneyRect.width();
		this.height = moneyRect.height();
		// max lies 20 pixels lower on screen than the starting top and min lies 20 pixels higher.
		// The names refer to the y value, not the height.
		this.max = (int)(moneyRect.top + 20);
		this.min = (int)(moneyRect.top - 20);
		this.isMoveToBottom = false;

		initArea(moneyRect);
		// With isMoveToBottom still false, the first leg runs from top+20 up to top-20. Flipping
		// the flag afterward makes the next leg head back down to max.
		initLine(new PointF(moneyRect.left, max), getNextPoint(), GameTime.MONEY_TIME_UNIT);
		isMoveToBottom = !isMoveToBottom;
	}

	@Override
	public RectF getMover() {
		if (status == Status.MOVING) movePoint();
		return mover;
	}

	public Rect getFromRect() {
		// Gives a source rect at the origin with the money's current size.
		return new Rect(0, 0, (int)mover.width(), (int)mover.height());
	}

	@Override
	protected void onMoveEnd() {
		if (moveCount < MAX) {
			moveCount++;
			PointF next = getNextPoint();
			isMoveToBottom = !isMoveToBottom;
			moveToNextLine(next, GameTime.MONEY_TIME_UNIT);
			// moveToNextLine resets count to 0. Adding one interval makes the new leg count the
			// frame that ended the previous one.
			addCount((int)interval);
		} else {
			// moveCount reaches MAX after three extra legs, so four legs run in all. The message
			// is sent once, at the switch to END.
			this.status = Status.END;
			// notify that the money animation has finished
			handler.sendEmptyMessage(MainSurfaceLogic.MESSAGE_DELETE_END_MOVING_MONEY);
		}
	}

	public boolean isFinished() {
		return status == Status.END;
	}

	public boolean isNotStart() {
		return status == Status.WAIT;
	}

	public boolean isDraw() {
		return status == Status.MOVING;
	}

	public void startMove() {
		status = Status.MOVING;
	}

	private PointF getNextPoint() {
		return isMoveToBottom ? new PointF(moneyRect.left, max) : new PointF(moneyRect.left, min);
	}
}
