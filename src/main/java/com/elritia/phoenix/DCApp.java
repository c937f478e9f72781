/*
 * App module giving the package name, application label and version name of the core's activity.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.pm.PackageManager;

public class DCApp
{
	public String getPackageName()
	{
		return DCCore.getInstance().getActivity().getPackageName();
	}

	public String getAppName()
	{
		Activity activity = DCCore.getInstance().getActivity();
		return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
	}

	/**
	 * The manifest's version name, or null when the package lookup fails.
	 */
	public String getCurrentVersion()
	{
		try
		{
			return DCCore.getInstance().getActivity().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}
}
