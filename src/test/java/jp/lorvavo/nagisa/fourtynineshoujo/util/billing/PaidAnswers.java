package jp.lorvavo.nagisa.fourtynineshoujo.util.billing;

import java.util.Collection;

/** Builds what a store answering paid gives, for tests only; the stand-in stays unpaid. */
public class PaidAnswers {

	public static Purchase purchase(String sku) {
		return new Purchase(sku);
	}

	public static Inventory inventory(Collection<String> skus, Collection<String> owned) {
		Inventory inventory = new Inventory();
		for (String sku : skus) {
			inventory.addSkuDetails(new SkuDetails(sku, "\u00a5100"));
		}
		for (String sku : owned) {
			inventory.addPurchase(new Purchase(sku));
		}
		return inventory;
	}
}
