/*
 * Platform module; passes the advertising ID check's outcome to native code.
 */
package com.elritia.phoenix;

public class DCPlatform
{
	public void enableAdvertisingID(String advertisingID)
	{
		nativeEnableAdvertisingID(advertisingID);
	}

	public void disableAdvertisingID()
	{
		nativeDisableAdvertisingID();
	}

	private native void nativeEnableAdvertisingID(String advertisingID);
	private native void nativeDisableAdvertisingID();
}
