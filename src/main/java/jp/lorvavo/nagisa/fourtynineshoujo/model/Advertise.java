/*
 * Builds one purchasable item from numbered app resources. For a number n, the constructor looks
 * up the drawable billing<n>_icon, the string billing<n>_name and the integer billing<n>_otaku,
 * and stores the product id beside them. The value field starts null and changes only through
 * setValue.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.model;

import android.content.Context;
import android.content.res.Resources;

import java.util.Comparator;

public class Advertise {

	public static class AdvertiseComparator implements Comparator<Advertise> {
		@Override
		public int compare(Advertise lhs, Advertise rhs) {
			// Sorts items by ascending resource number. The subtraction is correct only while the
			// difference of the two numbers fits in an int.
			return lhs.resourceNo - rhs.resourceNo;
		}
	}

	private final String title;
	private final int num;
	private String value;
	private int resourceNo;
	private final int resourceId;
	private final String productId;

	public Advertise(Context context, int resourceNo, String productId) {
		String packageName = context.getPackageName();
		Resources resources = context.getResources();

		this.resourceNo = resourceNo;
		// getIdentifier returns 0 when no such resource exists. A missing icon just leaves
		// resourceId at 0, but a missing name or integer makes getString or getInteger throw
		// Resources.NotFoundException.
		this.resourceId = resources.getIdentifier(
				String.format("billing%d_icon", resourceNo),
				"drawable", packageName);
		this.title = resources.getString(resources.getIdentifier(
				String.format("billing%d_name", resourceNo),
				"string", packageName));
		this.num = resources.getInteger(resources.getIdentifier(
				String.format("billing%d_otaku", resourceNo),
				"integer", packageName));
		this.productId = productId;
	}

	public String getTitle() {
		return title;
	}

	public int getNum() {
		return num;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getResourceId() {
		return resourceId;
	}

	public String getProductId() {
		return productId;
	}
}
