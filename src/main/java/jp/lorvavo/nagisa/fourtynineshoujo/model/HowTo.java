/*
 * Holds the resource ids for how-to page number n: the drawable howto_<n> and the string
 * how_to_text_<n>. Both are resolved once, in the constructor. getIdentifier returns 0 for a
 * missing name, so a getter returns 0 when that page's resource is absent.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.model;

import android.content.Context;

public class HowTo {
	private int picId, guideText;

	private final static String TYPE_DRAWABLE = "drawable";
	private final static String TYPE_STRING = "string";

	private final static String RESOURCE_HOW_TO_PIC = "howto_%d";
	private final static String RESOURCE_HOW_TO_TEXT = "how_to_text_%d";

	private void setHowTo(Context context, int no) {
		picId = getResourceId(context, TYPE_DRAWABLE, RESOURCE_HOW_TO_PIC, no);
		guideText = getResourceId(context, TYPE_STRING, RESOURCE_HOW_TO_TEXT, no);
	}

	private int getResourceId(Context context, String type, String name, int no) {
		String pkgName = context.getPackageName();
		return context.getResources().getIdentifier(String.format(name, no), type, pkgName);
	}

	public int getPicId() {
		return picId;
	}

	public int getGuideText() {
		return guideText;
	}

	public HowTo(Context context, int no) {
		setHowTo(context, no);
	}
}
