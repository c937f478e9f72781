/*
 * Base attribution module that logs to logcat and native code; its constructor calls the
 * overridable fetch hook, empty here, so subclasses perform the actual attribution fetch.
 */
package com.elritia.phoenix;

import android.util.Log;

public class DCAttribution
{
	protected static final boolean DEBUG = true;
	protected static void logMsg(final String msg)
	{
		if (DEBUG)
			Log.e("Phoenix", msg);
		nativeDebugLog(msg);
	}
	protected static native void nativeDebugLog(final String msg);
    protected static native void nativeSetGoogleReferrerInfo(final String referrer, long clickTime, long installTime, boolean instantExperienceLaunched);

    public DCAttribution()
    {
        fetchAttributionData();
    }

    protected void fetchAttributionData()
    {

    }
}
