/*
 * Custom view that draws a row of page markers, one bitmap per page, showing the marker at the
 * current position with its active image.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import jp.lorvavo.nagisa.fourtynineshoujo.R;

public class GalleryPageIndicator extends View {
	/**
	 * Sizes are in dp and are multiplied by the screen density to get pixels.
	 */
	static final private int WIDTH = 16;
	static final private int HEIGHT = 14;
	static final private int SPACE = 5;
	
	private int mSize;
	private int mPosition;
	private float density;

	public GalleryPageIndicator(Context context) {
		this(context, null);
	}

	public GalleryPageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GalleryPageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		WindowManager windowManger = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		windowManger.getDefaultDisplay().getMetrics(dm);
		// Read once at construction and used by both onDraw and onMeasure.
		density = dm.density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Each marker starts (WIDTH + SPACE) dp after the previous one, so with density 2, marker
		// 3 is drawn at x = 3 × 21 × 2 = 126 px. A position outside 0..mSize-1 leaves every marker
		// inactive.
		for (int i = 0; i < mSize; i++) {
			if (i == mPosition){
				canvas.drawBitmap(getIndicatorActive(), i * (WIDTH + SPACE) * density, 0, null);
			} else {
				canvas.drawBitmap(getIndicatorInActive(), i * (WIDTH + SPACE) * density, 0, null);	
			}
		}
	}

	/**
	 * The measure specs are ignored; for 4 pages at density 2 the view asks for 168 × 28 px,
	 * including the trailing SPACE.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//デフォルトの大きさをbitmapの大きさにする
		setMeasuredDimension((int)(mSize * (WIDTH + SPACE) * density), (int)(density * HEIGHT));
	}

	/**
	 * Takes effect at the next measure and draw; this setter does not trigger either.
	 */
	public void setSize(int size) {
		mSize = size;
	}
	
	public void setPosition(int position) {
		mPosition = position;
	}
	
	private Bitmap getIndicatorActive(){
		return BitmapFactory.decodeResource(getResources(), R.drawable.album_gallery_hurt_on);
	}
	
	private Bitmap getIndicatorInActive(){
		return BitmapFactory.decodeResource(getResources(), R.drawable.album_gallery_hurt_off);
	}
}
