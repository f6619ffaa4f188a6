// Stand-in for the store's billing helper. It answers unpaid and does no network work:
// no store service is bound, nothing is bought, and there is no way to make it answer paid.
package jp.lorvavo.nagisa.fourtynineshoujo.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class IabHelper {
	private static final String TAG = "IabHelper";

	/** Kept as given; it is never checked against anything. */
	private final String base64PublicKey;

	/** Request code of the last flow launched, or null if none was launched. */
	private Integer purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		this.base64PublicKey = base64PublicKey;
	}

	/**
	 * Answers later on the main thread, as a store service answers once it is bound, so the
	 * caller finishes setting up its screen first.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Log.d(TAG, "startSetup, no store service bound");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onIabSetupFinished(new IabResult(0, "Setup successful (stand-in)."));
				}
			}
		});
	}

	/** Answers on the calling thread: details for each sku queried, never a purchase. */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				inventory.addSkuDetails(new SkuDetails(sku, "\u00a5100"));
			}
		}
		if (listener != null) {
			listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful (stand-in)."), inventory);
		}
	}

	/** Ends at once, not bought: the listener gets a failure and no purchase. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		Log.d(TAG, "launchPurchaseFlow " + sku + ", not bought");
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		if (purchaseListener != null) {
			purchaseListener.onIabPurchaseFinished(new IabResult(1, "User canceled (stand-in, nothing bought)."), null);
		}
	}

	/** True only for the request code of the flow this helper launched. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return purchaseRequestCode != null && purchaseRequestCode == requestCode;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		if (listener != null) {
			listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume (stand-in)."));
		}
	}

	public void dispose() {
		purchaseListener = null;
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
