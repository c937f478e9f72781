/*
 * Privacy module that initialises native privacy state on construction, then asynchronously sends
 * the App Set ID and a default age range to native code, and reads IAB TCF consent strings from
 * default preferences.
 */
package com.elritia.phoenix;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class DCPrivacy
{
    protected static final boolean DEBUG = true;
    /**
     * Upper bound passed by the default age range.
     */
    protected static final int kMaxAgeUpperBounds = 1000;

    public DCPrivacy()
    {
        nativeInit();
        requestAppSetID();
        requestAgeRange();
    }

    /**
     * True only when the stored string has '1' at idx; a missing key reads as empty and gives
     * false, e.g. "0101" gives true for idx 1 and false for idx 4.
     */
    public boolean getIABTCFStringPositionAsBoolean(String name, int idx) {
        SharedPreferences defSharedPrefs = DCCore.getInstance().getDefaultSharedPreferences();
        String string = defSharedPrefs.getString(name, "");

        return (idx >= 0) && (idx < string.length()) && (string.charAt(idx) == '1');
    }

    public void requestAppSetID() {
        Context appContext = DCCore.getInstance().getActivity().getApplicationContext();
        AppSetIdClient client = AppSet.getClient(appContext);
        Task<AppSetIdInfo> task = client.getAppSetIdInfo();
        // Only success is handled; the scope flag is true for app scope, and the native call is
        // posted to the UI thread.
        task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
            @Override
            public void onSuccess(AppSetIdInfo info)
            {
                final boolean appScope = ( info.getScope() == AppSetIdInfo.SCOPE_APP );

                final String appId = info.getId();

                DCCore.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        nativeSetAppSetID(appId, appScope);
                    }
                });
            }
        });
    }

    protected void requestAgeRange() {
        logMsg("AgeSignals: Android Platform Default SetAgeRange.");
        // Default sends no install ID, not limited, and an age range of 0 to 1000; subclasses may
        // override.
        nativeSetAgeRange(null, false, 0, kMaxAgeUpperBounds);
    }

    protected static void logMsg(String msg) {
        if (DEBUG)
            Log.e("Phoenix", msg);
        nativeDebugLog(msg);
    }

    protected static native void nativeDebugLog(String msg);
    private native void nativeInit();
    private native void nativeSetAppSetID(String id, boolean appScope);
    protected native void nativeSetAgeRange(String installId, boolean isLimited, int ageLower, int ageUpper);
}
