package jp.lorvavo.nagisa.fourtynineshoujo.util.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LineShare {

	private static final String PACKAGE_NAME = "jp.naver.line.android";
	private static final String TYPE_TEXT = "text";
	private static final String TYPE_IMAGE = "image";

	public static void sendTextMessage(Activity activity, int requestCode, String message) {
		sendLineMessage(activity, requestCode, TYPE_TEXT, encode(message));
	}

	public static void sendImageMessage(Activity activity, int requestCode, String path) {
		sendLineMessage(activity, requestCode, TYPE_IMAGE, encode(path));
	}

	private static void sendLineMessage(Activity activity, int requestCode, String type, String text) {
		if (isLineInstalled(activity)) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(String.format("line://msg/%s/%s", type, text)));
			activity.startActivityForResult(intent, requestCode);
		}
	}

	private static String encode(String message) {
		String encodeMessage = null;
		try {
			// Every Java platform must support UTF-8, so the catch branch only satisfies the
			// checked exception.
			encodeMessage = URLEncoder.encode(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encodeMessage;
	}

	public static boolean isLineInstalled(final Context context) {
		boolean isInstalled = false;

		PackageManager pm = context.getPackageManager();

		try {
			// Only checks that the package exists: flag 0 asks for no extra data, and a missing
			// package throws NameNotFoundException.
			pm.getApplicationInfo(PACKAGE_NAME, 0);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}

		return isInstalled;
	}
}
