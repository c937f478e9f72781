/*
 * Google social services module. No Google sign-in service is part of this build, so each
 * lifecycle hook only reports that it was reached to logcat and native code.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class DMSocialServicesGoogle extends DMSocialServices
{
	@Override
	public void start(Activity activity) { logMsg("DMSocialServicesGoogle.start()"); }
	@Override
	public void stop(Activity activity) { logMsg("DMSocialServicesGoogle.stop()"); }
	@Override
	public void pause(Activity activity) { logMsg("DMSocialServicesGoogle.pause()"); }
	@Override
	public void resume(Activity activity) { logMsg("DMSocialServicesGoogle.resume()"); }
	@Override
	public void destroy(Activity activity) { logMsg("DMSocialServicesGoogle.destroy()"); }
	@Override
	public void activityResult(int requestCode, int resultCode, Intent data)
	{
		logMsg("DMSocialServicesGoogle.activityResult(" + requestCode + ", " + resultCode + ")");
	}

	private static void logMsg(String msg)
	{
		Log.e("Phoenix", msg);
		nativeDebugLog(msg);
	}

	private static native void nativeDebugLog(String msg);
}
