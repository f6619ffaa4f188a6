/*
 * Reads the list of installed applications from the package manager. It can return the full list
 * with metadata, the package names of non-system apps other than this app, or whether a given
 * package is among those names.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.util.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoUtils {

	public static List<ApplicationInfo> getUserAllApplicationsInfo(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		return pm.getInstalledApplications(PackageManager.GET_META_DATA);
	}

	public static List<String> getUserApplicationsName(Context ctx) {
		List<String> appList = new ArrayList<String>();
		PackageManager pm = ctx.getPackageManager();
		// インストールされているアプリケーション一覧を取得
		List<ApplicationInfo> appInfoList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo appInfo : appInfoList) {
			// システムアプリは除外
			if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)
				continue;
			// 自分自身は除外
			if (appInfo.packageName.equals(ctx.getPackageName()))
				continue;
			// パッケージ名をリストに格納
			appList.add(appInfo.packageName);
		}

		return appList;
	}

	/**
	 * packageNameがインストールされているか否か
	 */
	public static boolean isExistApplication(Context ctx, String packageName) {
		// This list leaves out system apps and this app, so asking about either always returns
		// false.
		List<String> list = getUserApplicationsName(ctx);
		for (String pkgName : list) {
			// packageName is the receiver here, so a null argument throws as soon as the list has
			// an entry.
			if (packageName.equals(pkgName)) {
				return true;
			}
		}
		return false;
	}

}
