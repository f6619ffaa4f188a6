/*
 * Scrolls a text rect upward through the background over GameTime.OPENING_TEXT_TIME count units,
 * moving by interval on each getCurrentPosition call. It keeps its own count and interval and does
 * not use Mover's movePoint. isFinished turns true once count reaches the total.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.model;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import jp.lorvavo.nagisa.fourtynineshoujo.common.GameTime;

public class OpeningText extends Mover {
	private Rect text;
	private Rect background;
	private int interval;
	private int count;
	private PointF start;
	private PointF end;
	private boolean isFinished = false;

	public OpeningText(Rect text, Rect background, int interval) {
		super(interval);
		this.text = text;
		this.background = background;
		this.interval = interval;

		// The start y is background.height(), just below a background whose top is 0. The end y is
		// -text.height(), which puts the text fully above the top.
		this.start = new PointF(text.left, background.height());
		this.end = new PointF(text.left, -text.height());
		this.count = 0;
	}

	public Rect getCurrentPosition() {
		// Example: with a total of 10000 and interval 50, it takes 200 calls. The last call
		// returns the position at 199/200, computed before count was increased.
		float time = (count % GameTime.OPENING_TEXT_TIME) / (GameTime.OPENING_TEXT_TIME + 0.0f);

		PointF position = getDividingPoint(start, end, time);
		count += interval;

		if (count >= GameTime.OPENING_TEXT_TIME) {
			isFinished = true;
		}

		return new Rect(text.left, (int)position.y, text.right, (int)(position.y+text.height()));
	}

	public boolean isFinished() {
		return isFinished;
	}

	@Override
	protected RectF getMover() {
		return null;
	}
}
