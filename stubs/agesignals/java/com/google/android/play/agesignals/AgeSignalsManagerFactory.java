/*
 * Stand-in for Play Age Signals (not served by a registry). The service behind it lives in the
 * Play Store, which this build does not have, so every check fails as it does on a device without
 * the Play Store.
 */
package com.google.android.play.agesignals;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;

public final class AgeSignalsManagerFactory
{
    private AgeSignalsManagerFactory() {}

    public static AgeSignalsManager create(Context context)
    {
        return request -> Tasks.forException(new IllegalStateException("Age Signals: Play Store service not available"));
    }
}
