/*
 * Animates one fan leaving the scene, frame by frame, through the states WAIT, MOVING and END.
 * setStart must run first, because it sets the path, the step size and the starting size. After
 * that, each getEndingRect call does three things: it resizes the rect, returns the next position
 * and advances t. While t is below zero the fan rises in place. After that it follows a quadratic
 * curve from its risen position to the end rect's top-left and shrinks as it goes.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.model;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class AkibaFan {
	private enum EXIT_STATUS {
		WAIT,
		MOVING,
		END
	}

	private int position;
	private Rect rect;
	private boolean isRemove = false;
	private EXIT_STATUS status = EXIT_STATUS.WAIT;
	private PointF start, end, control;
	private float growTime, timeDelta;
	private float t;
	private int width, height, area;

	public AkibaFan(int position, Rect rect) {
		this.position = position;
		this.rect = rect;
	}

	public RectF getRectF() {
		return new RectF(rect);
	}

	public int getPosition() {
		return position;
	}

	public Rect getRect() {
		return rect;
	}

	public void setRemove(boolean isRemove) {
		this.isRemove = isRemove;
	}

	public boolean isRemove() {
		return this.isRemove;
	}

	public boolean isFinish() {
		return status == EXIT_STATUS.END;
	}

	/**
	 * Evaluates a quadratic Bézier curve: tp² times start, plus 2·t·tp times control, plus t²
	 * times end. At t=0 it returns start and at t=1 it returns end.
	 */
	private PointF getCurvePoint(float t, PointF start, PointF end, PointF control ) {
		float tp = 1.0f - t;
		return new PointF(
				start.x * tp * tp + 2.0f * control.x * t * tp + end.x * t * t,
				start.y * tp * tp + 2.0f * control.y * t * tp + end.y * t * t
		);
	}

	private void calculateNextSize(float t) {
		if (t < 0) {
			height += 6;
		} else if (t < growTime){
			height -= 8;
			width -= 2;
		} else {
			height -= 1;
			width -= 1;
		}
	}

	/**
	 * The control point shares rect.top and takes the integer midpoint of the two left edges.
	 * Width and height are reset to the rect's size on every call.
	 */
	public void setStart(int time, int interval, Rect end) {
		this.start = new PointF(rect.left, rect.top);
		this.end = new PointF(end.left, end.top);
		this.control = new PointF((end.left + rect.left) / 2, rect.top);

		// Example: with time 900 and interval 30, timeDelta is 1/30 and growTime is 0.2. t starts
		// at -0.2, so about 6 frames rise before the curve, and about 30 more frames reach t ≥ 1.
		timeDelta = interval / (time + 0.0f);

		// Only the first call moves the fan out of WAIT and sets t. A later call changes the path
		// and the speed but keeps the current progress.
		if (status == EXIT_STATUS.WAIT) {
			growTime = 180.0f / time;
			t = 0 - growTime;
			status = EXIT_STATUS.MOVING;
		}

		width = rect.width();
		height = rect.height();
		area = width * height;
	}

	public Rect getEndingRect() {
		PointF pointF;

		calculateNextSize(t);

		// The rising branch keeps the bottom-right corner at the original rect's. Because height
		// grows while width stays the same, the top moves up. start and control are re-aimed at
		// that point so the curve begins where the rise ended.
		if (t > 0) { // after rising up, follow the curve
			pointF = getCurvePoint(t, start, end, control);
		} else { // rising up
			pointF = new PointF(
					rect.left + (rect.right - rect.left - width),
					rect.top + (rect.bottom - rect.top - height)
			);
			start = pointF;
			control = new PointF((end.x + rect.left) / 2f, rect.top);
		}
		t += timeDelta;

		if (t >= 1.0f) {
			this.status = EXIT_STATUS.END;
		}

		return new Rect((int)pointF.x, (int)pointF.y, (int)pointF.x + width, (int)pointF.y + height);
	}
}
