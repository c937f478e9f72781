/*
 * Checks the privacy module through the lines that reach the engine log. At start it expects the
 * app set ID and a default age range. A saved age signal must be replayed ahead of that default
 * after a restart. It also tests how one position of an IAB TCF consent string is read as a
 * boolean, and that the install-referrer fetch is skipped once its stored count is ten.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.reflect.Method;

import org.junit.Test;

public class PrivacyTest extends AppTestCase
{
    @Test
    public void appSetIdAndDefaultAgeRangeReachNativeCode() throws Exception
    {
        // Age Signals has no service here, so the not-shared default is reported.
        awaitEngine("DCPrivacy.nativeSetAgeRange(null, false, 0, 1000)");
        awaitEngine("DCPrivacy.nativeSetAppSetID(");
        // Only the Google variant of the privacy module defines saveAgeSignal, which the next test
        // calls on this same field.
        assertTrue(core().mDCPrivacy instanceof DCPrivacyGoogle);
    }

    @Test
    public void savedAgeSignalIsPackedAndReplayedAtTheNextStart() throws Exception
    {
        // The method is looked up with getDeclaredMethod and made accessible, so it can be called
        // even though it is not public.
        Method save = DCPrivacyGoogle.class.getDeclaredMethod("saveAgeSignal", SharedPreferences.class, boolean.class, int.class, int.class);
        save.setAccessible(true);
        save.invoke(core().mDCPrivacy, core().getSharedPreferences(), true, 13, 17);
        // The install ID is stored beside the signal, and the replayed call is expected to carry
        // it as its first argument.
        core().getSharedPreferences().edit().putString("AGE_SIGNALS_INSTALL_ID", "install-1").commit();
        // The status, lower and upper bounds are saved as one packed int, and the test pins its
        // exact value for true, 13 and 17.
        assertEquals(3163149, core().getSharedPreferences().getInt("AGE_SIGNALS_AGE", 0));

        restart();
        awaitEngine("DCPrivacy.nativeSetAgeRange(null, false, 0, 1000)");
        int replayed = engineLog().indexOf("DCPrivacy.nativeSetAgeRange(install-1, true, 13, 17)");
        // indexOf gives -1 when a line is absent, so the first check makes sure the replay
        // happened at all. The second makes sure it came before the default.
        assertTrue(engineLog().toString(), replayed >= 0 && replayed < engineLog().indexOf("DCPrivacy.nativeSetAgeRange(null, false, 0, 1000)"));
    }

    @Test
    public void iabTcfPositionIsTrueOnlyForAOneInsideTheString()
    {
        // With "0101", positions 1 and 3 hold '1'. Position 0 holds '0', and -1 and 4 fall outside
        // the string, so all three read false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABTCF_PurposeConsents", "0101").commit();
        DCPrivacy privacy = core().mDCPrivacy;
        assertTrue(privacy.getIABTCFStringPositionAsBoolean("IABTCF_PurposeConsents", 1));
        assertTrue(privacy.getIABTCFStringPositionAsBoolean("IABTCF_PurposeConsents", 3));
        for (int idx : new int[]{-1, 0, 4})
            assertFalse(privacy.getIABTCFStringPositionAsBoolean("IABTCF_PurposeConsents", idx));
        // A key that was never stored also reads false.
        assertFalse(privacy.getIABTCFStringPositionAsBoolean("IABTCF_VendorConsents", 0));
    }

    @Test
    public void installReferrerIsFetchedAtStartUntilTenResults() throws Exception
    {
        // The Play Store is absent, so the referrer client reports the feature as unsupported.
        awaitEngine("DCAttribution.nativeDebugLog(Install Referrer: Feature not supported.)");

        // Ten is the count at which the next start only logs "Already fetched." and no longer asks
        // the referrer client.
        app.getSharedPreferences("InstallReferrerPrefs", Context.MODE_PRIVATE).edit().putInt("ReferrerFetchedCount", 10).commit();
        restart();
        assertTrue(engineLog().contains("DCAttribution.nativeDebugLog(Install Referrer: Already fetched.)"));
        assertFalse(engineLog().toString().contains("Feature not supported"));
    }
}
