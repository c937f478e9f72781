/*
 * Abstract core that owns the app's Java-side modules and forwards activity lifecycle events to
 * them and to native code. A platform subclass registers an initializer; createInstance uses it
 * once to build the singleton, then fills any module slots still null, after which
 * finishInitialisation creates notifications and restores stored time-sync values. Error reports
 * are sent at once when the app and HTTP modules exist, otherwise queued and flushed from
 * doUpdate. Time-sync values persist in a private preferences file as whole numbers.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public abstract class DCCore
{
	/**
	 * Supplied by a subclass through setInitializer; createInstance calls it to construct the
	 * concrete core.
	 */
	public interface DCCoreInitializer
	{
		public DCCore init(Activity activity, Bundle savedInstanceState);
	}
 	private static final String PREFERENCES_NAME = "Preferences";
	private static final String SYNC_RECEIVED_TIME_NAME = "SyncReceviedTime";
	private static final String SYNC_RECEIVED_STARTUP_TIME_NAME = "SyncReceivedStartupTime";
	private static final String SYNC_TIME_NAME = "SyncTime";

	private static volatile DCCoreInitializer       sInitializer;
	/**
	 * Single shared core; set only by createInstance and read by modules through getInstance,
	 * which returns null before creation.
	 */
	private static volatile DCCore                  sInstance;

	private Activity                                mActivity = null;
	private boolean                                 mHasStarted = false;
	private boolean                                 mBackPressed = false;
	private Bundle                                  mMetadataBundle = null;

	/**
	 * Holds one error's code and detail until the app and HTTP modules are available to send it.
	 */
	private class ErrorReport
	{
		private static final String ERROR_REPORT_URL = "http://www.runtime-reports.example/reportruntimeerror";

		private String mErrorCode;
		private String mErrorDetail;

		private ErrorReport(String errorCode, String errorDetail)
		{
			mErrorCode = errorCode;
			mErrorDetail = errorDetail;
		}

		/**
		 * Depends only on shared core state, so at any moment it gives the same answer for every
		 * queued report.
		 */
		public boolean canReport()
		{
			return DCCore.getInstance().getDCApp() != null && DCCore.getInstance().getDCHttpManager() != null;
		}
		
		public void report() 
		{
			if (!canReport())
				return;
			
			DCApp app = DCCore.getInstance().getDCApp();
			String endl = System.getProperty("line.separator");

			// Payload is newline-separated text: package name, code, detail, then app name,
			// version, device and OS release, encoded with the platform default charset.
			byte[] payload = (app.getPackageName()
							+ endl + mErrorCode
							+ endl + mErrorDetail
							+ endl + "App name: " + app.getAppName()
							+ endl + "App version: " + app.getCurrentVersion()
							+ endl + "Device name: " + Build.MANUFACTURER + " " + Build.MODEL
							+ endl + "OS: " + Build.VERSION.RELEASE).getBytes();
							
			// Sent as a POST, passing the method as its enum ordinal.
			DCCore.getInstance().getDCHttpManager().request(ERROR_REPORT_URL, DCHttpConnection.HTTP_METHODS.METHOD_POST.ordinal(), null, payload, 30000, null, false);
		}
	}
	/**
	 * Reports created while canReport is false; flushed all at once by updateErrorReports.
	 */
	private ArrayList<ErrorReport> mErrorReports = new ArrayList<>();

	protected DCPlatform mDCPlatform = null;
	protected DCFile mDCFile = null;
	protected DCApp mDCApp = null;
	protected DCReachability mDCReachability = null;
	protected DCHttpManager mDCHttpManager = null;
	protected DMSocialServices mDMSocialServices = null;
	protected DMNotifications mDMNotifications = null;
	protected DCUuid mDCUuid = null;
	protected DCPrivacy mDCPrivacy = null;
	protected DCAttribution mDCAttribution = null;

	/**
	 * The native library is loaded before nativeStart is called, and the manifest metadata is read
	 * from the package's application info.
	 */
	public DCCore(Activity activity, Bundle savedInstanceState)
	{
		// Load native dynamic library.
		System.loadLibrary("PhoenixUnity");

		mActivity = activity;
		PackageManager pm = mActivity.getPackageManager();
        if (pm != null) {

            ApplicationInfo appInfo = null;

            try {
                // Any lookup failure is swallowed, leaving the metadata bundle null.
                appInfo = pm.getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            }
            catch (Exception e) {
            }

            // Load the metadata bundle from the application info

            if (appInfo != null) {
                mMetadataBundle = appInfo.metaData;
            }
        }

		// Call into the native side to initialise.
		nativeStart();
	}
	
	protected static void setInitializer(DCCoreInitializer initializer)
	{
		sInitializer = initializer;
	}
	
	public static DCCore getInstance()
	{
		return sInstance;
	};

	/**
	 * Returns the existing core if there is one, else throws unless an initializer was set.
	 * sInstance is assigned before buildModules because module constructors, such as the privacy
	 * and attribution ones, call getInstance and need the activity.
	 */
	public static DCCore createInstance(Activity activity, Bundle savedInstanceState) throws Exception
	{
		if (sInstance != null)
		{
			return sInstance;
		} else if (sInitializer == null)
		{
			throw new Exception("Cannot create a DCCore instance - no initializer has been set!");
		}
		sInstance = sInitializer.init(activity, savedInstanceState);
		sInstance.buildModules();

		return sInstance;
	}

	/**
	 * Drops the runnable silently when no core or activity exists yet, so callbacks posted before
	 * creation are lost.
	 */
	public static void runOnUiThread(Runnable r)
	{
		if (sInstance == null)
			return;
		Activity activity = sInstance.getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(r);
	}

	public void saveInstanceState(Bundle outState) {
	    // OVERRIDE
    }

	public Application getApplication() { return getActivity().getApplication(); }
	public Activity getActivity() { return mActivity; }
	public Bundle getMetadataBundle() { return mMetadataBundle; }
	
	/**
	 * Forwards the update to social services and retries queued error reports, which go out once
	 * the needed modules exist.
	 */
	public void doUpdate()
	{
		Activity activity = getActivity();
		if (mDMSocialServices != null)
		{
			mDMSocialServices.update(activity);
		}
		updateErrorReports();
	}
	public void newIntent(Activity activity, Intent intent)
	{
		if (mDMNotifications != null)
		{
			mDMNotifications.newIntent(activity, intent);
		}
	}
	public void start(Activity activity)
	{
		if (mDMSocialServices != null)
		{
			mDMSocialServices.start(activity);
		}
	}
	public void stop(Activity activity) 
	{
		if (mDMSocialServices != null)
		{
			mDMSocialServices.stop(activity);
		}
	}
	/**
	 * Java modules pause before native code; resume below uses the same order.
	 */
	public void pause(Activity activity)
	{
		if (mDMSocialServices != null)
		{
			mDMSocialServices.pause(activity);
		}
		if (mDMNotifications != null)
		{
			mDMNotifications.pause(activity);
		}
		nativePause();
	}
	public void resume(Activity activity)
	{
		if (mDMSocialServices != null)
		{
			mDMSocialServices.resume(activity);
		}
		if (mDMNotifications != null)
		{
			mDMNotifications.resume(activity);
		}
		nativeResume();
	}
	public void destroy(Activity activity)
	{
		if (mDMSocialServices != null)
		{
			mDMSocialServices.destroy(activity);
		}
	}

    public void resetTimer()
    {
        nativeResetTimer();
    }

    public void activityResult(int requestCode, int resultCode, Intent data)
	{
		if (mDMSocialServices != null)
		{
			mDMSocialServices.activityResult(requestCode, resultCode, data);
		}
	}
    /**
     * An empty grant array counts as denied. Notifications must have been created by
     * finishInitialisation, or this dereferences null.
     */
    public void permissionResult(int requestCode, String permissions[], int[] grantResults)
    {
		// Notifications
	    if (requestCode == DMNotifications.REQUEST_NOTIFICATION_PERMISSION) {
		    boolean isAllowedPermission = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
		    getDMNotifications().onNotificationPermissions(isAllowedPermission);
	    }
    }

	public String getPlatformName() { return "Unknown"; }

	/**
	 * Always reads through the singleton's application, in private mode.
	 */
	public SharedPreferences getSharedPreferences()
	{
		return getInstance().getApplication().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public SharedPreferences getDefaultSharedPreferences () {
		return PreferenceManager.getDefaultSharedPreferences(getInstance().getApplication());
	}

	public DCPlatform getDCPlatform() { return mDCPlatform; }
	public DCFile getDCFile() { return mDCFile; }
	public DCApp getDCApp() { return mDCApp; }
	public DCReachability getDCReachability() { return mDCReachability; }
	public DCHttpManager getDCHttpManager() { return mDCHttpManager; }
	public DMSocialServices getDMSocialServices() { return mDMSocialServices; }
	public DMNotifications getDMNotifications() { return mDMNotifications; }

	/**
	 * Fills only slots that are still null, so a subclass can set its own modules first and then
	 * call this to create the rest.
	 */
	public void buildModules()
	{
		if (mDCPlatform == null)
			mDCPlatform = new DCPlatform();
		if (mDCFile == null)
			mDCFile = new DCFile();
		if (mDCApp == null)
			mDCApp = new DCApp();
		if (mDCReachability == null)
			mDCReachability = new DCReachability();
		if (mDCHttpManager == null)
			mDCHttpManager = new DCHttpManager();
		if (mDCUuid == null)
			mDCUuid = new DCUuid();
		if (mDCPrivacy == null)
			mDCPrivacy = new DCPrivacy();
		if (mDCAttribution == null)
			mDCAttribution = new DCAttribution();
	}

	/**
	 * Needs the activity's launching intent; notifications are built from its action and extras
	 * and resumed immediately, then stored time sync is passed to native code.
	 */
	public void finishInitialisation()
	{
        Activity activity = getActivity();
        Intent intent = activity.getIntent();
		mDMNotifications = new DMNotifications(activity, intent.getAction(), intent.getExtras());
		mDMNotifications.resume(activity);

		loadTimeSynchronicity();
	}
	
	/**
	 * Sends at once when possible; otherwise queues the report for doUpdate to retry.
	 */
	public void sendErrorReport(String errorCode, String errorDetail)
	{
		ErrorReport report = new ErrorReport(errorCode, errorDetail);
		if (report.canReport())
			report.report();
		else
			mErrorReports.add(report);
	}

	/**
	 * Each double is truncated to a long before storing, e.g. 1234.9 becomes 1234, and the three
	 * writes are applied together asynchronously.
	 */
	public void storeTimeSynchronicity(double syncReceivedTime, double syncReceivedStartupTime, double syncTime)
	{
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putLong(SYNC_RECEIVED_TIME_NAME, (long)syncReceivedTime);
		prefsEditor.putLong(SYNC_RECEIVED_STARTUP_TIME_NAME, (long)syncReceivedStartupTime);
		prefsEditor.putLong(SYNC_TIME_NAME, (long)syncTime);
		prefsEditor.apply();
	}
	
	public void resetTimeSynchronicity()
	{
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.remove(SYNC_RECEIVED_TIME_NAME);
		prefsEditor.remove(SYNC_RECEIVED_STARTUP_TIME_NAME);
		prefsEditor.remove(SYNC_TIME_NAME);
		prefsEditor.apply();
	}

	/**
	 * Skips the native call when the checked keys are missing; stored longs come back as doubles
	 * without any fractional part.
	 */
	private void loadTimeSynchronicity()
	{
		SharedPreferences prefs = getSharedPreferences();

		if (!prefs.contains(SYNC_RECEIVED_TIME_NAME)
				|| !prefs.contains(SYNC_RECEIVED_STARTUP_TIME_NAME)
				|| !prefs.contains(SYNC_RECEIVED_TIME_NAME))
			return;

		double syncReceivedTime = prefs.getLong(SYNC_RECEIVED_TIME_NAME, 0);
		double syncReceivedStartupTime = prefs.getLong(SYNC_RECEIVED_STARTUP_TIME_NAME, 0);
		double syncTime = prefs.getLong(SYNC_TIME_NAME, 0);

		nativeLoadTimeSynchronicity(syncReceivedTime, syncReceivedStartupTime, syncTime);
	}

	private native void nativeStart();
	private native void nativePause();
	private native void nativeResume();
	private native void nativeResetTimer();
	private native void nativeLoadTimeSynchronicity(double syncReceivedTime, double syncReceivedStartupTime, double syncTime);

	/**
	 * All or nothing: if any queued report cannot send, none is sent this round; otherwise every
	 * report is sent in order and the queue emptied.
	 */
	private void updateErrorReports()
	{
		if (mErrorReports.isEmpty())
			return;

		for (int i = 0; i < mErrorReports.size(); i++)
			if (!mErrorReports.get(i).canReport())
				return;

		for (int i = 0; i < mErrorReports.size(); i++)
			mErrorReports.get(i).report();

		mErrorReports.clear();

	}
}
