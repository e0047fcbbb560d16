/*
 * Listens for package install, update and removal broadcasts. For packages that Main recognizes,
 * it sends a pipe-separated message of title, event label and package name through
 * Main.UnitySendMessage. A newly installed recognized package is also launched at once. Every
 * package, recognized or not, gets a plain log line.
 */
package com.ralnetix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
	private String TAG = "Unity_TJAD_BootReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
			// The data URI has the form package:com.example.app, so the scheme-specific part is
			// the bare package name.
			String packageName = intent.getData().getSchemeSpecificPart();
			if(Main.containPackage(packageName)){
				Main.UnitySendMessage( Main.getPackageTitle(packageName)+ "|" + "更新应用|" + packageName);
				Log.i(TAG, Main.getPackageTitle(packageName)+ "|" + "更新推广应用:" + packageName);
			}
			Log.i(TAG, "更新了:" + packageName);
		}

		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			String packageName = intent.getData().getSchemeSpecificPart();
			if(Main.containPackage(packageName)){
				Main.UnitySendMessage( Main.getPackageTitle(packageName) + "|" + "安装应用| " + packageName);
				Log.i(TAG, Main.getPackageTitle(packageName)+ "|" + "安装推广应用:" + packageName);
				// Started from the receiver's context using the package's own launcher intent. The
				// launch message is sent only after startActivity returns.
				Intent i=context.getPackageManager().getLaunchIntentForPackage(packageName);
				context.startActivity(i);
				Main.UnitySendMessage( Main.getPackageTitle(packageName)+ "|" + "启动应用|" + packageName);
				Log.i(TAG, Main.getPackageTitle(packageName)+ "|" + "启动推广应用:" + packageName);
			}
			Log.i(TAG, "安装了:" + packageName);
		}

		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			String packageName = intent.getData().getSchemeSpecificPart();
			if(Main.containPackage(packageName)){
				Main.UnitySendMessage(Main.getPackageTitle(packageName)+ "|" + "卸载应用|" + packageName);
				Log.i(TAG, Main.getPackageTitle(packageName)+ "|" + "卸载推广应用:" + packageName);
			}
			Log.i(TAG, "卸载了:" + packageName);
		}
	}
}
