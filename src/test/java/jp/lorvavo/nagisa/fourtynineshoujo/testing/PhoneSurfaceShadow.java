/*
 * Stands in for SurfaceView under Robolectric. A non-null bitmap means the surface exists.
 * update() is the only place a surface is created, and it creates or destroys one from attached
 * and windowVisible. Creating one adds the shadow to LIVE and fires surfaceCreated and then
 * surfaceChanged. destroy() fires surfaceDestroyed, clears the bitmap and leaves LIVE.
 * Phone.endSurfaces calls destroy() after each test.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.testing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The phone's part of a SurfaceView: its holder draws into a Bitmap of the view's size, and the
 * surface is created once the view is attached and laid out, destroyed when it is detached or its
 * window is hidden, as a phone does.
 */
@Implements(SurfaceView.class)
public class PhoneSurfaceShadow extends ShadowSurfaceView {

	/** Surfaces alive now, so a test can end their render threads. */
	static final List<PhoneSurfaceShadow> LIVE = new ArrayList<PhoneSurfaceShadow>();

	@RealObject
	private SurfaceView view;
	/**
	 * A copy-on-write set lets callbacks be added while a loop is walking it, and it drops
	 * duplicates.
	 */
	private final Set<SurfaceHolder.Callback> callbacks = new CopyOnWriteArraySet<SurfaceHolder.Callback>();
	/**
	 * Volatile because render threads read it through lockCanvas while the main thread sets or
	 * clears it.
	 */
	private volatile Bitmap bitmap;
	private boolean attached;
	private boolean windowVisible = true;

	private final SurfaceHolder holder = new SurfaceHolder() {
		public void addCallback(Callback callback) { callbacks.add(callback); }
		public void removeCallback(Callback callback) { callbacks.remove(callback); }
		public boolean isCreating() { return false; }
		public void setType(int type) {}
		public void setFixedSize(int width, int height) {}
		public void setSizeFromLayout() {}
		public void setFormat(int format) {}
		public void setKeepScreenOn(boolean screenOn) {}
		public Canvas lockCanvas() { return lockCanvas(null); }
		// Returns null while there is no surface. Otherwise the canvas draws straight into the
		// bitmap, so what is drawn shows at once and unlockCanvasAndPost has nothing to do.
		public Canvas lockCanvas(Rect dirty) {
			Bitmap b = bitmap;
			return b == null ? null : new Canvas(b);
		}
		public void unlockCanvasAndPost(Canvas canvas) {}
		public Rect getSurfaceFrame() {
			Bitmap b = bitmap;
			return b == null ? new Rect() : new Rect(0, 0, b.getWidth(), b.getHeight());
		}
		public Surface getSurface() { return null; }
	};

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	protected void onAttachedToWindow() {
		attached = true;
		// Posted so that update runs after layout has given the view its size.
		view.post(this::update);
	}

	@Implementation
	protected void onDetachedFromWindow() {
		attached = false;
		update();
	}

	@Implementation
	protected void onWindowVisibilityChanged(int visibility) {
		windowVisible = visibility == View.VISIBLE;
		update();
	}

	/** What the surface shows now, or null while there is none. */
	public Bitmap getBitmap() {
		return bitmap;
	}

	private void update() {
		// The bitmap == null test makes repeated calls harmless, so a surface is never created
		// twice.
		if (attached && windowVisible && bitmap == null) {
			// A view not yet laid out (width or height 0) gets the display's size instead.
			int width = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
			int height = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			synchronized (LIVE) {
				LIVE.add(this);
			}
			for (SurfaceHolder.Callback callback : callbacks) {
				callback.surfaceCreated(holder);
			}
			for (SurfaceHolder.Callback callback : callbacks) {
				callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
			}
		} else if ((!attached || !windowVisible) && bitmap != null) {
			destroy();
		}
	}

	/**
	 * Callbacks run before the bitmap is cleared, so lockCanvas keeps giving a canvas until every
	 * surfaceDestroyed has returned.
	 */
	void destroy() {
		for (SurfaceHolder.Callback callback : callbacks) {
			callback.surfaceDestroyed(holder);
		}
		bitmap = null;
		synchronized (LIVE) {
			LIVE.remove(this);
		}
	}
}
