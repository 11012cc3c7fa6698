/*
 * Keeps pending permission callbacks in one process-wide instance. requestPermissions calls
 * onGranted at once when everything is already granted. Otherwise it stores the callback under a
 * fresh request code and asks the system. The activity must forward its result to
 * onPermissionsResult, which removes and invokes the matching callback.
 */
package com.lanvelin.reservecar.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 运行时权限：已全部授予时直接回调 onGranted，否则向系统申请，结果由 Activity 的
 * onRequestPermissionsResult 转交 onPermissionsResult
 */
public class PermissionHelper {

	public interface PermissionCallback {
		void onGranted();

		void onDenied();
	}

	private static PermissionHelper instance;
	private final Map<Integer, PermissionCallback> pending = new HashMap<Integer, PermissionCallback>();
	/**
	 * Codes count up from 0x4000, so each outstanding request maps to its own callback.
	 */
	private int nextRequestCode = 0x4000;

	public static synchronized PermissionHelper getInstance() {
		if (instance == null) {
			instance = new PermissionHelper();
		}
		return instance;
	}

	public void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
		boolean granted = true;
		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}
		if (granted) {
			callback.onGranted();
			return;
		}
		int requestCode = nextRequestCode++;
		pending.put(requestCode, callback);
		activity.requestPermissions(permissions, requestCode);
	}

	public void onPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		// Removing the entry means each code is answered at most once; unknown or repeated codes
		// are ignored.
		PermissionCallback callback = pending.remove(requestCode);
		if (callback == null) {
			return;
		}
		// An empty result array, which the system gives when the request is interrupted, counts as
		// denied.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}
		if (granted) {
			callback.onGranted();
		} else {
			callback.onDenied();
		}
	}
}
