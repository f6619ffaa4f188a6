/*
 * Animates a story screen on a SurfaceView: a background scaled to the display width, an idol
 * image in ending mode, and a text bitmap whose per-frame position comes from OpeningText. Surface
 * callbacks drive the lifecycle. surfaceCreated paints one frame at once, surfaceChanged starts a
 * render thread running run(), and surfaceDestroyed or forceFinish clears isAlive and joins that
 * thread. The loop redraws about every GameTime.FRAME_TIME ms until OpeningText reports finished,
 * then calls Callback.onFinish on the render thread.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.story;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.common.GameTime;
import jp.lorvavo.nagisa.fourtynineshoujo.model.OpeningText;

public class StorySurfaceLogic implements SurfaceHolder.Callback, Runnable {

	/**
	 * volatile because forceFinish writes it on the UI thread while the render loop reads it.
	 */
	volatile boolean isAlive = true;
	boolean isEnding = false;
	private Context context;

	private Thread thread;
	private SurfaceHolder holder;

	// OpeningText
	private int displayWidth;
	private int displayHeight;
	private Bitmap background;
	private Bitmap text;
	private OpeningText openingText;

	private Callback callback;

	public StorySurfaceLogic(Context context, SurfaceView view, Callback callback,int backgroundResId,int textResId) {
		this.context = context;
		holder = view.getHolder();
		holder.addCallback(this);
		background = BitmapFactory.decodeResource(context.getResources(), backgroundResId);
		text = BitmapFactory.decodeResource(context.getResources(), textResId);
		displayWidth = context.getResources().getDisplayMetrics().widthPixels;
		displayHeight = context.getResources().getDisplayMetrics().heightPixels;

		// The background is fitted to the display width, and the text is scaled by the same
		// factor. Example: display 1080, background 720 gives ratio 1.5, so a 600 px text becomes
		// 900 px wide with a left margin of (1080-900)/2 = 90.
		float ratio = (displayWidth + 0.f) / this.background.getWidth();
		int textMarginLeft = (displayWidth - (int)(text.getWidth() * ratio)) / 2;
		// OpeningText gets the starting text rect (centred horizontally, top at 0), the
		// full-screen rect and the value 33.
		openingText = new OpeningText(new Rect(textMarginLeft, 0, (int)(text.getWidth() * ratio) + textMarginLeft, (int)(text.getHeight() * ratio)),
				new Rect(0, 0, displayWidth, displayHeight), 33);
		this.callback = callback;
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// Paints one frame right away so the surface isn't blank before the thread starts; here
		// the text is drawn before the idol, while run() draws the text on top.
		Canvas c = surfaceHolder.lockCanvas();
		Paint paint = new Paint();
		drawBackground(c, paint);
		drawText(c, paint);
		drawIdle(c, paint);

		surfaceHolder.unlockCanvasAndPost(c);
	}

	RectF target;

	/**
	 * Draws only in ending mode, and decodes the bitmap again on every call. Without a supplied
	 * rect it keeps a centred one sized to the bitmap: a 1080x1920 display and a 200x300 image
	 * give (440, 810, 640, 1110).
	 */
	public void drawIdle(Canvas c, Paint paint) {
		// ending mode
		if (isEnding) {
			Bitmap idle = BitmapFactory.decodeResource(context.getResources(), R.drawable.stage11_right);
			if (target == null) {
				target = new RectF(displayWidth / 2 - idle.getWidth() / 2, displayHeight / 2 - idle.getHeight() / 2,
						displayWidth / 2 + idle.getWidth() / 2, displayHeight / 2 + idle.getHeight() / 2);
			}
			c.drawBitmap(idle, new Rect(0, 0, idle.getWidth(), idle.getHeight()), target, paint);
		}
	}

	/**
	 * Call this before the surface is created, or the first frame drawn by surfaceCreated lacks
	 * the idol.
	 */
	public void setEndingMode(RectF target) {
		isEnding = true;
		this.target = target;
	}


	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		// surfaceChanged can fire more than once; the null check keeps it to a single render
		// thread.
		if (thread == null) {
			isAlive = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		forceFinish();
	}

	/**
	 * Blocks the caller until run() leaves its loop, which can take up to one sleep interval; once
	 * thread is null, a repeat call only clears the flag.
	 */
	public void forceFinish() {
		isAlive = false;

		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Clearing the reference lets a later surfaceChanged start a fresh thread.
			thread = null;
		}
	}

	@Override
	public void run() {
		// 30fpsくらい
		final long interval = GameTime.FRAME_TIME;

		while (isAlive) {

			Paint paint = new Paint();

			Canvas c = holder.lockCanvas();
			// lockCanvas returns null while the surface isn't ready, so the loop waits one
			// interval and tries again without drawing.
			if (c == null) {
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			drawBackground(c, paint);
			drawIdle(c, paint);
			drawText(c, paint);

			holder.unlockCanvasAndPost(c);
			// Checked after posting so the final text position is shown; clearing isAlive ends the
			// loop after this iteration's sleep.
			if(openingText.isFinished()){
				isAlive = false;
				callback.onFinish();
			}
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void drawBackground(Canvas c, Paint paint) {
		Rect src = new Rect(0, 0, background.getWidth(), background.getHeight());
		// The height keeps the background's aspect ratio at display width; for example, 720x1280
		// on a 1080-wide display gives 1080x1920, which may differ from the screen height.
		Rect dst = new Rect(0, 0, displayWidth, (int) ((background.getHeight() + 0.0)
				/ background.getWidth() * displayWidth));
		c.drawBitmap(background, src, dst, paint);
	}

	private void drawText(Canvas c, Paint paint) {
		Rect src = new Rect(0, 0, text.getWidth(), text.getHeight());
		Rect dst = openingText.getCurrentPosition();
		c.drawBitmap(text, src, dst, paint);
	}

	/**
	 * Implemented by both story activities; onFinish runs on the render thread when the animation
	 * ends by itself.
	 */
	interface Callback {
		public void onFinish();
	}
}
