/*
 * Stand-in for Play Age Signals (not served by a registry): the answer's members this project
 * reads; null where the service gave no value.
 */
package com.google.android.play.agesignals;

public abstract class AgeSignalsResult
{
    public abstract String installId();
    public abstract Integer userStatus();
    public abstract Integer ageLower();
    public abstract Integer ageUpper();
}
