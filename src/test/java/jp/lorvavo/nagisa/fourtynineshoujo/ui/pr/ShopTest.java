/*
 * Checks the shop screen. Each test stores a count under "num_50fan_on_stage", opens the shop,
 * lets its list build and clicks a row's buy button, then reads the count back. Without a config
 * the purchase never completes. With PaidStore installed as the IabHelper shadow, buy, query and
 * consume answer at once and share the static owned set, which emptyStore clears before each test
 * so no test sees another's purchases.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.pr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.testing.Phone;
import jp.lorvavo.nagisa.fourtynineshoujo.util.billing.IabHelper;
import jp.lorvavo.nagisa.fourtynineshoujo.util.billing.IabResult;
import jp.lorvavo.nagisa.fourtynineshoujo.util.billing.PaidAnswers;
import jp.lorvavo.nagisa.fourtynineshoujo.util.billing.Purchase;

public class ShopTest extends Phone {

	/** The store answering paid: a flow buys, a query lists what is owned, a consume spends it. */
	@Implements(IabHelper.class)
	public static class PaidStore {
		/**
		 * Static so tests can seed and read it. A SKU stays here from its purchase until its
		 * consume, so an empty set after a buy shows the shop consumed what it credited.
		 */
		static final Set<String> owned = new HashSet<String>();

		@Implementation
		protected void launchPurchaseFlow(Activity activity, String sku, int requestCode,
				IabHelper.OnIabPurchaseFinishedListener listener) {
			// Adding before the callback matters: if the shop consumes from inside the listener,
			// the removal must find the SKU, or it would stay owned and be credited again at the
			// next query.
			owned.add(sku);
			listener.onIabPurchaseFinished(new IabResult(0, "bought"), PaidAnswers.purchase(sku));
		}

		@Implementation
		protected void queryInventoryAsync(boolean details, List<String> skus,
				IabHelper.QueryInventoryFinishedListener listener) {
			// A SKU seeded before the shop opens is reported here as a purchase still owned, and
			// the last test relies on that.
			listener.onQueryInventoryFinished(new IabResult(0, "ok"), PaidAnswers.inventory(skus, owned));
		}

		@Implementation
		protected void consumeAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener listener) {
			owned.remove(purchase.getSku());
			listener.onConsumeFinished(purchase, new IabResult(0, "consumed"));
		}
	}

	@Before
	public void emptyStore() {
		PaidStore.owned.clear();
	}

	/**
	 * populateItems makes the ListView create its row views, which getChildAt and buy read.
	 */
	private AdvertiseActivity openShop(int fans) {
		prefs().edit().putInt("num_50fan_on_stage", fans).commit();
		AdvertiseActivity shop = open(AdvertiseActivity.class, null).get();
		pass(20);
		shadowOf((ListView) shop.findViewById(R.id.pr_list)).populateItems();
		return shop;
	}

	private static void buy(AdvertiseActivity shop, int row) {
		((ListView) shop.findViewById(R.id.pr_list)).getChildAt(row).findViewById(R.id.list_pr_buy).performClick();
		pass(20);
	}

	private int fans() {
		// The -1 default tells a count never written apart from zero.
		return prefs().getInt("num_50fan_on_stage", -1);
	}

	@Test
	public void listsThreeProductsAndAnUnpaidBuyChangesNothing() {
		AdvertiseActivity shop = openShop(2);
		ListView list = (ListView) shop.findViewById(R.id.pr_list);
		int[] names = {R.string.billing1_name, R.string.billing2_name, R.string.billing3_name};
		int[] counts = {R.integer.billing1_otaku, R.integer.billing2_otaku, R.integer.billing3_otaku};
		assertEquals(3, list.getChildCount());
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			assertEquals(app.getString(names[i]), text(row, R.id.list_pr_title));
			assertEquals(app.getString(R.string.pr_num, app.getResources().getInteger(counts[i]) * 50),
					text(row, R.id.list_pr_num));
		}

		// Unpaid, the seeded 2 stays as it is and no "purchased_dialog" fragment is added.
		buy(shop, 1);
		assertEquals(2, fans());
		assertNull(shop.getSupportFragmentManager().findFragmentByTag("purchased_dialog"));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	@Config(shadows = PaidStore.class)
	public void aPaidBuyCreditsItsFansAndTheDialogClosesTheShop() {
		AdvertiseActivity shop = openShop(2);
		buy(shop, 1);
		// Row 1 is the second product, so the seeded 2 grows by billing2_otaku.
		assertEquals(2 + app.getResources().getInteger(R.integer.billing2_otaku), fans());
		assertTrue(PaidStore.owned.isEmpty());

		DialogFragment done = (DialogFragment) shop.getSupportFragmentManager().findFragmentByTag("purchased_dialog");
		AlertDialog dialog = (AlertDialog) done.getDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pass(20);
		assertTrue(shop.isFinishing());
	}

	@Test
	@Config(shadows = PaidStore.class)
	public void aPurchaseStillOwnedIsCreditedOnceAtTheNextQuery() {
		PaidStore.owned.add("lonlydraft");
		openShop(3);
		int credited = 3 + app.getResources().getInteger(R.integer.billing3_otaku);
		assertEquals(credited, fans());
		assertTrue(PaidStore.owned.isEmpty());

		// Reopening keeps the count: "lonlydraft" was consumed when it was first credited, so this
		// query finds nothing more to credit.
		openShop(credited);
		assertEquals(credited, fans());
	}
}
