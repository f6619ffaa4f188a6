// Stand-in for the ad SDK's icon view. It does no network work: it is an empty view that keeps its loader.
package jp.basicinc.gamefeat.android.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatIconAdLoader;

public class GameFeatIconView extends View {
	private GameFeatIconAdLoader loader;

	public GameFeatIconView(Context context) {
		super(context);
	}

	/** Used when the view is inflated from a layout. */
	public GameFeatIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addLoader(GameFeatIconAdLoader loader) {
		this.loader = loader;
		Log.d("GameFeatIconView", "addLoader");
	}
}
