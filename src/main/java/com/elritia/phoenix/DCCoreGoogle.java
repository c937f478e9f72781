/*
 * Google Play variant of the core that adds Google social services and privacy modules, runs the
 * Google store and remote notifications each update, and checks the advertising ID on a background
 * thread during initialisation.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class DCCoreGoogle extends DCCore {

	public DCCoreGoogle(Activity activity, Bundle savedInstanceState)
	{
		super(activity, savedInstanceState);
	}
	
	@Override
	public void doUpdate()
	{
		if (DDStoreGoogle.getInstance() != null)
		{
			DDStoreGoogle.getInstance().update();
		}

		GoogleRemoteNotifications.getInstance().update();
		super.doUpdate();
	}

	@Override
	public void buildModules()
	{
		if (mDMSocialServices == null)
			mDMSocialServices = new DMSocialServicesGoogle();
		if (mDCPrivacy == null)
			mDCPrivacy = new DCPrivacyGoogle();
		if (mDCAttribution == null)
			mDCAttribution = new DCAttributionGoogle();
	    super.buildModules();
	};

	@Override
	public void finishInitialisation()
	{
		// The store is created before the advertising check and the base initialisation run.
		DDStoreGoogle.createInstance();

		checkAdvertisingID();

		super.finishInitialisation();
	}

	@Override
	public void resume(Activity activity)
	{
		if (DDStoreGoogle.getInstance() != null)
		{
			DDStoreGoogle.getInstance().resume();
		}
		super.resume(activity);
	}

	@Override
	public void destroy(Activity activity)
	{
		super.destroy(activity);
	}

	@Override
	public void activityResult(int requestCode, int resultCode, Intent data)
	{
		super.activityResult(requestCode, resultCode, data);
	}

	@Override
	public void permissionResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The expansion file helper handles its own request code; other codes go to the core.
		if (requestCode == 32496)
		{
			ExpansionFileHelper.permissionResult(permissions, grantResults);
		}
		else
		{
			super.permissionResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public String getPlatformName() { return "Google"; }

	/**
	 * The advertising ID lookup blocks, so it runs on a new thread and posts results to the UI
	 * thread. Any of the three caught exceptions, or limited ad tracking, disables the ID;
	 * otherwise the ID is enabled with its value.
	 */
	private void checkAdvertisingID()
	{
		Runnable task = new Runnable()
		{
			@Override
			public void run() {

				final DCPlatform dcPlatform = getDCPlatform();
				AdvertisingIdClient.Info adInfo = null;
				final Runnable disableRunnable = new Runnable() {
					@Override
					public void run() {
						dcPlatform.disableAdvertisingID();
					}
				};

				try
				{
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(DCCoreGoogle.this.getActivity());
				} catch (IOException e)
				{
					DCCore.runOnUiThread(disableRunnable);
					return;
				} catch (GooglePlayServicesRepairableException e)
				{
					DCCore.runOnUiThread(disableRunnable);
					return;
				} catch (GooglePlayServicesNotAvailableException e)
				{
					DCCore.runOnUiThread(disableRunnable);
					return;
				}

				final String advertID = adInfo.getId();
				// The opt-in state is the inverse of the limit-tracking setting.
				final boolean optEnabled = !adInfo.isLimitAdTrackingEnabled();

				if (optEnabled)
					DCCore.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							dcPlatform.enableAdvertisingID(advertID);
						}
					});
				else
					DCCore.runOnUiThread(disableRunnable);

			}
		};
		new Thread(task).start();
	}
}
