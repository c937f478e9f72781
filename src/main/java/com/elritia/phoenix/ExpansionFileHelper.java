/*
 * Receives the answer to the expansion file permission request (code 32496) and hands the grant
 * to native code; an empty grant array counts as denied.
 */
package com.elritia.phoenix;

import android.content.pm.PackageManager;

public class ExpansionFileHelper
{
	public static void permissionResult(String[] permissions, int[] grantResults)
	{
		nativePermissionResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
	}

	private static native void nativePermissionResult(boolean granted);
}
