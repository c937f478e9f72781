/*
 * Runnable that reports a not-shared 0 to 1000 age range, with no install ID, to the held object.
 */
package com.elritia.phoenix;

class DCPrivacyGoogle$4 implements Runnable
{
    final DCPrivacyGoogle privacy;

    DCPrivacyGoogle$4(DCPrivacyGoogle privacy)
    {
        this.privacy = privacy;
    }

    @Override
    public void run()
    {
        privacy.nativeSetAgeRange(null, false,0, 1000);
    }
}
