/*
 * Moves a RectF along straight legs from start to next, measured in count units. movePoint, called
 * once per frame, places the rect at count/max of the way along the leg and adds interval to
 * count. When count reaches max, onMoveEnd chooses the next leg. By default it picks a random
 * point on a background edge, on a side different from the last one. Subclasses must call initArea
 * and initLine before the first movePoint. The random walk also needs a background rect and
 * setMaxDistance.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.model;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Random;

import jp.lorvavo.nagisa.fourtynineshoujo.common.GameTime;

public abstract class Mover {
	private enum NextSide {
		TOP,
		BOTTOM,
		LEFT,
		RIGHT
	}

	protected long interval = GameTime.FRAME_TIME;
	protected RectF background;
	protected RectF mover;
	private float maxDistance;
	private NextSide nextSide;
	/**
	 * The random index 0–3 maps to a side through this array.
	 */
	private NextSide[] sides = {NextSide.TOP, NextSide.LEFT, NextSide.BOTTOM, NextSide.RIGHT};
	/**
	 * -1 lets the first random pick choose any side.
	 */
	private int nextSideInt = -1;
	private PointF start, next;
	private long totalCount = 0;
	/**
	 * This default applies until an initLine overload that takes a time, or a later leg, sets the
	 * duration.
	 */
	private long max = 100;
	private long count;

	protected Mover(long interval) {
		this.interval = interval;
	}

	protected abstract RectF getMover();

	protected void initArea(RectF current) {
		mover = current;
	}

	protected void initArea(RectF current, RectF area) {
		mover = current;
		background = area;
	}

	/**
	 * This overload leaves max and count unchanged, so the current duration and progress carry
	 * over.
	 */
	protected void initLine(PointF start, PointF next) {
		this.start = start;
		this.next = next;
	}

	protected void initLine(PointF start, PointF next, long time) {
		this.start = start;
		this.next = next;
		max = time;
		count = 0;
	}

	protected void setMaxDistance(float maxDistance) {
		this.maxDistance = maxDistance;
	}

	protected void moveToNextRandomLine() {
		Random random = getRandom();
		int randomInt;

		// Retries until the side differs from the previous one, so two legs in a row never end on
		// the same side.
		while (true) {
			randomInt = random.nextInt(4);
			if (nextSideInt != randomInt) {
				nextSideInt = randomInt;
				break;
			}
		}
		nextSide = sides[nextSideInt];

		PointF edgeStart = null, edgeEnd = null;
		switch (nextSide) {
			case TOP:
				edgeStart = new PointF(background.left, background.top);
				// Edge points are inset by the mover's width or height, so the whole rect stays
				// inside the background.
				edgeEnd = new PointF(background.right - mover.width(), background.top);
				break;
			case BOTTOM:
				edgeStart = new PointF(background.left, background.bottom - mover.height());
				edgeEnd = new PointF(background.right - mover.width(), background.bottom - mover.height());
				break;
			case LEFT:
				edgeStart = new PointF(background.left, background.top);
				edgeEnd = new PointF(background.left, background.bottom - mover.height());
				break;
			case RIGHT:
				edgeStart = new PointF(background.right - mover.width(), background.top);
				edgeEnd = new PointF(background.right - mover.width(), background.bottom - mover.height());
				break;
		}

		float r = random.nextFloat();
		// The new leg starts from the previous target, not from the rect's current position.
		start = next;
		// r=0 gives edgeEnd and r=1 gives edgeStart; any r in between is a point along that edge.
		next = new PointF(edgeStart.x * r + edgeEnd.x * (1 - r), edgeStart.y * r + edgeEnd.y * (1 - r));
		float dist = distance(start, next);

		count = 0;
		// Duration scales with length. A leg half of maxDistance long gets half of
		// MAX_DISTANCE_WALK_TIME.
		max = Math.round(dist / maxDistance * GameTime.MAX_DISTANCE_WALK_TIME);
	}

	protected void moveToNextLine(PointF next, long time) {
		// Unlike the random leg, this starts from the rect's current top-left.
		this.start = new PointF(mover.left, mover.top);
		this.next = next;
		max = time;
		count = 0;
	}

	protected void movePoint() {
		// Example: with max 400 and interval 100, successive calls place the rect at fractions 0,
		// 0.25, 0.5 and 0.75. On the fourth call count reaches 400, so onMoveEnd runs and the rect
		// is not moved that frame.
		float time = (count % max) / (max + 0.0f);

		float newX = (1 - time) * start.x + next.x * time;
		float newY = (1 - time) * start.y + next.y * time;

		count += interval;
		totalCount += interval;

		if (count >= max) {
			onMoveEnd();
		} else {
			mover.set(newX, newY, newX + mover.width(), newY + mover.height());
		}
	}

	/**
	 * Lets a subclass carry elapsed time into a new leg. totalCount is advanced too.
	 */
	protected void addCount(int count) {
		this.count += count;
		this.totalCount += count;
	}

	protected void onMoveEnd() {
		moveToNextRandomLine();
	}

	protected float distance(PointF p1, PointF p2) {
		return (float)Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
	}

	protected PointF getDividingPoint(PointF start, PointF end, float r) {
		// r=0 gives start and r=1 gives end.
		return new PointF(start.x * (1 - r) + end.x * r, start.y * (1 - r) + end.y * r);
	}

	protected Random getRandom() {
		// Builds a new generator on every call, seeded from the clock plus free memory.
		return new Random(System.currentTimeMillis() + Runtime.getRuntime().freeMemory());
	}

	protected long getTotalCount() {
		return totalCount;
	}

	protected void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}
}
