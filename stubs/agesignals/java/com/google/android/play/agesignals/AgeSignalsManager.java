/*
 * Stand-in for Play Age Signals (not served by a registry): the members this project calls.
 */
package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;

public interface AgeSignalsManager
{
    Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request);
}
