// Stand-in for the store's billing helper; the helper answers unpaid. It does no network work.
package jp.lorvavo.nagisa.fourtynineshoujo.util.billing;

public class Purchase {
	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
