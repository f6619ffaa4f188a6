// Stand-in for the store's billing helper; the helper answers unpaid. It does no network work.
package jp.lorvavo.nagisa.fourtynineshoujo.util.billing;

public class SkuDetails {
	private final String sku;
	private final String price;

	SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}
}
