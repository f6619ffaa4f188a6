/*
 * Computes the screen rect for the fan with a given sequence number. The fans sit in four rows on
 * a road band at the bottom of the background: row 1 holds numbers 1–6, and rows 2 and 3 hold five
 * each. Sizes are in density-independent units scaled by the display density. Column spacing is
 * one sixth of the screen width.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.model;

import android.content.Context;
import android.graphics.Rect;

public class FanPosition {

	private static final int WIDTH = 30;
	private static final int HEIGHT = 50;
	private static final int ROAD_HEIGHT = 298;

	private static Rect calculatePosition(Context context, int backgroundBottom, int row, int column) {
		int size = context.getResources().getDisplayMetrics().widthPixels;
		float rate = context.getResources().getDisplayMetrics().density;
		int fanWidth = (int)(FanPosition.WIDTH * rate);
		int fanHeight = (int)(FanPosition.HEIGHT * rate);
		int roadHeight = (int)(FanPosition.ROAD_HEIGHT * rate);

		// Example: at 1080 pixels wide and density 3, fanWidth is 90 and interval1 is 180. That
		// gives leftMargin 0 and fanMargin 45, so column 1 starts at x=45 and column 2 at x=225.
		int interval1 = (int)((size + 0.0) / 6);
		int leftMargin = (size - interval1 * 6) / 2;
		int fanMargin = (int)((interval1 - fanWidth + 0.0) / 2);
		int offsetLeft = leftMargin + fanMargin + ((column - 1) * interval1);

		// Rows are a quarter of the road height apart, measured down from the road's top. With
		// roadHeight 894, interval2 is 223.
		int interval2 = (int)((roadHeight + 0.0) / 4);
		int roadTop = backgroundBottom - roadHeight;
		int offsetTop = roadTop + ((row - 1) * interval2);

		// Rows 2 to 4 are shifted right by part of a column, and rows 2 and 4 are lifted by a
		// third of a fan's height. This staggers them against the row in front. In the example,
		// row 2 column 1 moves from x=45 to (int)(45+94.7)=139.
		if (row == 2) {
			offsetLeft = (int)(offsetLeft + interval1 / 1.9f);
			offsetTop -= fanHeight / 3;
		} else if (row == 3) {
			offsetLeft = (int)(offsetLeft + interval1 / 3f);
		} else if (row == 4) {
			offsetLeft = (int)(offsetLeft + interval1 / 2f);
			offsetTop -= fanHeight / 3;
		}

		return new Rect(offsetLeft, offsetTop, offsetLeft + fanWidth, offsetTop + fanHeight);
	}

	public static Rect getOtakuPosition(Context context, int sequence, int backgroundBottom) {
		if (1 <= sequence && sequence <= 6) {
			return calculatePosition(context, backgroundBottom, 1, sequence);
		} else if (6 < sequence && sequence <= 11) {
			return calculatePosition(context, backgroundBottom, 2, sequence - 6);
		} else if (11 < sequence && sequence <= 16) {
			return calculatePosition(context, backgroundBottom, 3, sequence - 11);
		} else {
			// Every other sequence lands here, including 0 and negatives. Sequence 17 maps to
			// column 1, and values above 22 give columns past the sixth.
			return calculatePosition(context, backgroundBottom, 4, sequence - 16);
		}
	}
}
