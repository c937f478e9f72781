/*
 * Requests the user's age range from Play Age Signals, caches it in the core shared preferences
 * and passes it to native code through nativeSetAgeRange. requestAgeRange first replays any cached
 * result. It then sends an asynchronous request whose success callback stores the install ID and a
 * packed age entry, and posts the new range to the UI thread. saveAgeSignal and loadAgeSignal
 * share one int layout: bit 20 marks a stored entry, bit 21 marks a shared age, bits 10-19 hold
 * the upper bound and bits 0-9 the lower bound.
 */
package com.elritia.phoenix;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;

public class DCPrivacyGoogle extends DCPrivacy
{
    private static final String AGE_SIGNALS_INSTALL_ID = "AGE_SIGNALS_INSTALL_ID";
    private static final String AGE_SIGNALS_AGE = "AGE_SIGNALS_AGE";

    @Override
    protected void requestAgeRange()
    {
        final SharedPreferences sharedPreferences = DCCore.getInstance().getSharedPreferences();

        // Load any saved age signal first before checking for an updated one
        loadAgeSignal(sharedPreferences);

        // Create an instance of the manager
        AgeSignalsManager ageSignalsManager = AgeSignalsManagerFactory.create(DCCore.getInstance().getActivity().getApplicationContext());

        // Send the age signals request
        Task<AgeSignalsResult> ageSignalsResultTask = ageSignalsManager.checkAgeSignals(AgeSignalsRequest.builder().build());

        // Without an answer from the service, the not-shared default range is reported.
        ageSignalsResultTask.addOnFailureListener(e -> DCCore.runOnUiThread(new DefaultAgeRangeReport(this)));

        ageSignalsResultTask.addOnSuccessListener(new OnSuccessListener<AgeSignalsResult>()
        {
            @Override
            public void onSuccess(AgeSignalsResult ageSignalsResult)
            {
                final String installId = ageSignalsResult.installId();
                // The ID is only written when present, so a null result keeps the previously
                // stored one, although null is still passed to native code below.
                if (installId != null)
                {
                    logMsg("AgeSignals: Got install ID of " + installId);

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(AGE_SIGNALS_INSTALL_ID, installId);
                    editor.apply();
                }

                if (ageSignalsResult.userStatus() != null)
                {
                    // Statuses 0-3 and 5 carry an age range, 4 is unknown, others are ignored
                    switch(ageSignalsResult.userStatus())
                    {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                        {
                            // Missing bounds widen to 0 and 1000, and both fit the 10-bit fields
                            // used by saveAgeSignal, which hold at most 1023.
                            final int ageLower = ageSignalsResult.ageLower() != null ? ageSignalsResult.ageLower() : 0;
                            final int ageUpper = ageSignalsResult.ageUpper() != null ? ageSignalsResult.ageUpper() : kMaxAgeUpperBounds;
                            logMsg("AgeSignals: Got age range of " + ageLower + " to " + ageUpper);

                            saveAgeSignal(sharedPreferences, true, ageLower, ageUpper);

                            DCCore.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    nativeSetAgeRange(installId, true, ageLower, ageUpper);
                                }
                            });

                            break;
                        }

                        // Unknown is stored and reported as shared with a 0 to 0 range.
                        case 4:
                        {
                            logMsg("AgeSignals: Got UNKNOWN age range.");

                            saveAgeSignal(sharedPreferences, true, 0, 0);

                            DCCore.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    nativeSetAgeRange(installId, true, 0, 0);
                                }
                            });
                            break;
                        }

                        // Any other status neither saves nor reports anything, leaving the
                        // replayed cache in effect.
                        default:
                        {
                            break;
                        }
                    }
                }
                else
                {
                    logMsg("AgeSignals: Not in applicable jurisdiction or user not shared age.");

                    // No status is stored and reported as not shared with the full 0 to 1000
                    // range.
                    saveAgeSignal(sharedPreferences, false, 0, kMaxAgeUpperBounds);

                    DCCore.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nativeSetAgeRange(installId, false,0, kMaxAgeUpperBounds);
                        }
                    });
                }
            }
        });
    }

    /**
     * Packs the result into one int; for example shared, 13 to 17 gives flags 0b11 shifted to
     * 3145728, plus 17 << 10 = 17408, plus 13, for 3163149. Bounds above 1023 lose their high
     * bits.
     */
    private void saveAgeSignal(final SharedPreferences sharedPreferences, final boolean shared, final int ageLower, final int ageUpper)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The low flag bit is always set so that loadAgeSignal can tell a saved entry from the
        // default 0.
        int ageSignalEntry = 1;
        ageSignalEntry |= shared ? 1 << 1 : 0;
        ageSignalEntry <<= 20;
        ageSignalEntry |= (ageUpper & 0x3FF) << 10;
        ageSignalEntry |= (ageLower & 0x3FF);
        editor.putInt(AGE_SIGNALS_AGE, ageSignalEntry);
        editor.apply();
    }

    private void loadAgeSignal(SharedPreferences sharedPreferences)
    {
        final String savedInstallID = sharedPreferences.getString(AGE_SIGNALS_INSTALL_ID, null);
        final int packedData = sharedPreferences.getInt(AGE_SIGNALS_AGE, 0);
        // With no saved entry getInt returns 0, so the flag check fails and nothing is reported.
        // For example 3163149 >> 20 is 3, so shared is true, lower is 13 and upper is 17.
        final int flagBits = (packedData >> 20) & 0xFFF;

        // The bottom bit of the flag tells whether we have valid stored data
        if ((flagBits & 0x01) != 0)
        {
            DCCore.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    nativeSetAgeRange(savedInstallID, (flagBits & 0x02) != 0,packedData & 0x3FF, (packedData >> 10) & 0x3FF);
                }
            });
        }
    }

    /**
     * Runnable that reports a not-shared 0 to 1000 age range, with no install ID, to the held
     * object.
     */
    private static class DefaultAgeRangeReport implements Runnable
    {
        final DCPrivacyGoogle privacy;

        DefaultAgeRangeReport(DCPrivacyGoogle privacy)
        {
            this.privacy = privacy;
        }

        @Override
        public void run()
        {
            privacy.nativeSetAgeRange(null, false,0, kMaxAgeUpperBounds);
        }
    }
}
