/*
 * Schedules, posts, cancels and delivers game notifications, linking Android's AlarmManager and
 * NotificationManager to native code through JNI methods. Each scheduled notification becomes a
 * broadcast alarm and is kept in a map keyed by identifier. That map is saved to a private file
 * and reloaded on construction, so future entries are re-armed and overdue ones are cleared. When
 * an alarm fires, showNotificationNow hands the notification to native code if native is
 * initialised and the activity is resumed; otherwise it posts a system notification whose tap
 * relaunches the configured activity. Tap extras reach processBundle and are held until
 * processStartup can forward them, while the permission request flow is tracked through a flag and
 * a shared preference.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DMNotifications {
    ////////////////////////////////////////////////////////////////////////
    //
    // CONSTANTS
    //
    ////////////////////////////////////////////////////////////////////////

    public static final String kPrefsKeyPermissionsRequested = "NOTIFICATIONS_PERM_REQUESTED";

    private static final boolean DEBUG = false;
    /**
     * Status codes returned as plain ints by platformGetPermissionStatus and
     * platformRequestPermissions; renumbering them changes what every caller receives.
     */
    private static final int NOTIFICATION_PERMISSION_STATUS_UNKNOWN = 0;
    private static final int NOTIFICATION_PERMISSION_STATUS_NOT_REQUESTED = 1;
    private static final int NOTIFICATION_PERMISSION_STATUS_REQUEST_IN_PROGRESS = 2;
    private static final int NOTIFICATION_PERMISSION_STATUS_GRANTED = 3;
    private static final int NOTIFICATION_PERMISSION_STATUS_REFUSED = 4;
    /**
     * Manifest meta-data keys read in the constructor: the launch activity value is the class name
     * the tap intent targets, and the icon values are drawable resource names.
     */
    private static final String LAUNCH_ACTIVITY_KEY = "com.elritia.phoenix.DMNotifications.LaunchActivity";
    private static final String SMALL_ICON_KEY = "com.elritia.phoenix.DMNotifications.SmallNotificationIcon";
    private static final String DEFAULT_SMALL_ICON = "ic_notification";
    private static final String LARGE_ICON_KEY = "com.elritia.phoenix.DMNotifications.LargeNotificationIcon";
    private static final String DEFAULT_LARGE_ICON = "ic_notification_large";
    /**
     * Used both when creating the channel on Android 8+ and when building each notification, so
     * the two always refer to the same channel.
     */
    private static final String CHANNEL_ID = "PhoenixUnity";
    /**
     * Tap intents carry the local or remote action, which processBundle and the alarm receiver
     * compare against to decide whether a notification is remote; alarm broadcasts carry the alarm
     * action.
     */
    private static final String LOCAL_NOTIFY_ACTION_NAME = "com.elritia.phoenix.DMNotifications.ACTION_LOCAL_NOTIFY";
    private static final String REMOTE_NOTIFY_ACTION_NAME = "com.elritia.phoenix.DMNotifications.ACTION_REMOTE_NOTIFY";
    private static final String ALARM_NOTIFY_ACTION_NAME  = "com.elritia.phoenix.DMNotifications.ACTION_ALARM_NOTIFY";
    /**
     * Extra keys matching the strings DMNotificationsAlarmReceiver declares; changing one side
     * alone breaks the hand-off of identifier, user data and body.
     */
    private static final String IDENTIFIER_KEY = "com.elritia.phoenix.DMNotifications.identifier";
    private static final String USER_DATA_KEY = "com.elritia.phoenix.DMNotifications.userdata";
    private static final String BODY_KEY = "com.elritia.phoenix.DMNotifications.body";
    /**
     * Shared by every tap PendingIntent; they stay distinct only through the per-identifier data
     * URI set on each intent.
     */
    private static final int REQUEST_CODE = 194765;
    /**
     * Passed to requestPermissions so the activity's permission result can be matched to this
     * request.
     */
    public static final int REQUEST_NOTIFICATION_PERMISSION = 46281;
    /**
     * Added in showNotificationAtTime to turn seconds counted from 2001-01-01 00:00 UTC into Unix
     * seconds.
     */
    private static final long SECONDS_FROM_1970_TO_2001 = 978307200;
    /**
     * Private app file holding the serialized map of pending notifications.
     */
    private static final String PENDING_NOTIFICATIONS_FILENAME = "pending.not";
    
    /**
     * Preference key for the next alarm request code; the lock is static so every instance in the
     * process serializes the read, increment and write.
     */
    private static final String PREF_NEXT_BROADCAST_ID = "DMNotifications.NextBroadcastID";
    private static final Object BROADCAST_ID_LOCK = new Object();
    
    ////////////////////////////////////////////////////////////////////////
    //
    // DATA
    //
    ////////////////////////////////////////////////////////////////////////

    private Map<String, StoredNotification> mNotifications = null;
    private Context mContext = null;
    
    // Set once from AndroidManifest, used when creating intents for notifications etc.
    private String mStartupActivity = null;
      
    // Set once from AndroidManifest, and loaded into built notifications
    private int mSmallNotificationIconResource = 0;
    private int mLargeNotificationIconResource = 0;
    
    // Set whenever there is a notification tap
    private String mStartupNotificationID = null;
    /**
     * processStartup clears the ID and user data after delivering them, so each tap is forwarded
     * at most once.
     */
    private String mStartupUserData = null;
    private boolean mStartupRemote = false;
    
    /**
     * Set only after nativeInit has run; until then no native receive call is made.
     */
    private boolean mNativeInitialised = false;
    
    /**
     * True between resume and pause; while true, incoming notifications go straight to native code
     * instead of the status bar.
     */
    private boolean mActive = false;
    
    /**
     * Set while the system permission dialog is open, so status queries report REQUEST_IN_PROGRESS
     * until onNotificationPermissions clears it.
     */
    private boolean mPermissionsRequestInProgress = false;

    ////////////////////////////////////////////////////////////////////////
    //
    // PUBLIC METHODS
    //
    ////////////////////////////////////////////////////////////////////////
    
    public DMNotifications(Context context) {
        logMsg("DMNotifications.<init>(" + context + ")");
        mContext = context;
        mNotifications = new HashMap<String, StoredNotification>();
        
        String pkg = mContext.getPackageName();
        Resources res = mContext.getResources();
        
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;

        if (pm != null)
        {
            try {
                // GET_META_DATA is needed for metaData to be filled; a lookup failure leaves
                // appInfo null and skips every manifest setting.
                appInfo = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            } catch (Exception e) {}
        }
            
        // Without manifest meta-data, the launch activity stays null, both icons stay 0 and saved
        // notifications are not reloaded.
        if (appInfo != null && appInfo.metaData != null)
        {
            mStartupActivity = appInfo.metaData.getString(LAUNCH_ACTIVITY_KEY);

            String iconName = appInfo.metaData.getString(SMALL_ICON_KEY);
            if (iconName == null) iconName = DEFAULT_SMALL_ICON;
            // getIdentifier returns 0 when no drawable has that name.
            mSmallNotificationIconResource = res.getIdentifier(iconName, "drawable", pkg);
            
            iconName = appInfo.metaData.getString(LARGE_ICON_KEY);
            if (iconName == null) iconName = DEFAULT_LARGE_ICON;
            mLargeNotificationIconResource = res.getIdentifier(iconName, "drawable", pkg);
            
            // Runs on every construction, including from the alarm receiver, so future alarms are
            // re-armed and overdue entries cleared each time.
            loadNotifications();
        }
    }
    
    public DMNotifications(Context context, String intentAction, Bundle intentExtras)
    {
        // Loading runs inside this(context) before mNativeInitialised is set, so overdue
        // notifications found during that load are cleared without being forwarded to native code.
        this(context);
        nativeInit();
        mNativeInitialised = true;
        logMsg("DMNotifications.<init>(" + context + ", " + intentAction + ", " + intentExtras + ")");
        // If the launching intent came from a notification tap, its data is held for
        // processStartup.
        processBundle(intentExtras, intentAction);
    }
    

    
    public boolean platformOpenNotificationSettings() {
        logMsg("DMNotifications: attempting to open OS settings");
        // The core's current activity is cast to PhoenixUnityActivity; with no activity, nothing
        // opens and false is returned.
        PhoenixUnityActivity activity = (PhoenixUnityActivity)DCCore.getInstance().getActivity();
        if (activity != null)
        {
            // Opens the system notification settings page for this app's package.
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            activity.startActivity(intent);
            logMsg("DMNotifications: opened OS settings");
            return true;
        }
        return false;
    }
        
    public int platformRequestPermissions() {
        logMsg("DMNotifications: attempting to request permissions");

        // Only a NOT_REQUESTED status triggers a request; any other status, including in-progress
        // and refused, is returned unchanged.
        int status = platformGetPermissionStatus();
        if (status == NOTIFICATION_PERMISSION_STATUS_NOT_REQUESTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PhoenixUnityActivity activity = (PhoenixUnityActivity)DCCore.getInstance().getActivity();
                // Without an activity nothing is requested and NOT_REQUESTED is returned.
                if (activity != null) {
                    logMsg("DMNotifications: requesting Android 13+ permissions.");
                    mPermissionsRequestInProgress = true;
                    // The answer comes back asynchronously; until onNotificationPermissions runs,
                    // mPermissionsRequestInProgress keeps the status at REQUEST_IN_PROGRESS.
                    activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION);
                    // answer will come back asynchronously
                    status = NOTIFICATION_PERMISSION_STATUS_REQUEST_IN_PROGRESS;
                }
            } else {
                logMsg("DMNotifications: Android < 13 so granting permisisons.");
                // Notification permissions are granted at install time, so we can just call back and return
                onNotificationPermissions(true);
                status = NOTIFICATION_PERMISSION_STATUS_GRANTED;
            }
        }
        else {
            logMsg("DMNotifications: permissions already requested");
        }

        return status;
    }
    
    public int platformGetPermissionStatus() {
        // Checked first so an open dialog is reported as in progress even though the permission is
        // not yet granted.
        if (mPermissionsRequestInProgress) {
            return NOTIFICATION_PERMISSION_STATUS_REQUEST_IN_PROGRESS;
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PhoenixUnityActivity activity = (PhoenixUnityActivity)DCCore.getInstance().getActivity();
            if (activity != null) {
                if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                {
                    return NOTIFICATION_PERMISSION_STATUS_GRANTED;
                }
                // The preference is written once any answer arrives, so a set flag without the
                // permission means refused; a fresh install reads false and yields NOT_REQUESTED.
                if (DCCore.getInstance().getSharedPreferences().getBoolean(kPrefsKeyPermissionsRequested, false)) {
                    return NOTIFICATION_PERMISSION_STATUS_REFUSED;
                }
                return NOTIFICATION_PERMISSION_STATUS_NOT_REQUESTED;
            } else {
                // No activity to check the permission against, so the status is unknown.
                return NOTIFICATION_PERMISSION_STATUS_UNKNOWN;
            }
        } else {
            // Before Android 13, posting notifications needs no runtime permission.
            return NOTIFICATION_PERMISSION_STATUS_GRANTED;
        }
    }
    
    public void onNotificationPermissions(boolean granted) {
        logMsg("DMNotifications: Received Android 13+ permissions granted = " + granted);
        SharedPreferences.Editor editor = DCCore.getInstance().getSharedPreferences().edit();
        // Recording that a request happened makes later checks return REFUSED instead of
        // NOT_REQUESTED when the permission is not held.
        editor.putBoolean(kPrefsKeyPermissionsRequested, true);
        editor.apply();
        mPermissionsRequestInProgress = false;
        if (mNativeInitialised) {
            // Native delivery is posted to the UI thread and skipped if native code is not
            // initialised, though the preference is saved either way.
            DCCore.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    nativeReceivePermissions(granted);
                } } );
        }
    }

    public void showNotificationNow(String identifier, String body, String userData, boolean remote) {
        logMsg("DMNotifications.showNotificationNow(" + identifier + ", " + body + ", " + userData+ "); mActive = " + mActive);
        
        // While the game is initialised and in the foreground it handles the notification itself
        // and nothing is posted; otherwise a system notification is shown.
        if (mNativeInitialised && mActive)
        {
            if (userData != null)
            {
                if(remote) nativeReceiveRemoteNotification(userData);
                else nativeReceiveLocalNotification(identifier, userData);
            }
            else
            {
                if(remote) nativeReceiveRemoteNotification(null);
                else nativeReceiveLocalNotification(identifier, null);
            }
        }
        else
        {
            // Android 8+ needs the channel before posting; creating an existing channel again
            // leaves it in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Ensure the channel is created
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID, 
                        "Notifications",
                        NotificationManager.IMPORTANCE_DEFAULT 
                );
                getNotificationManager().createNotificationChannel(channel);
            }
            NotificationCompat.Builder builder = getNotificationBuilder(identifier, body, userData, remote);
            // Posted with the identifier as tag and ID 0, so a later notification with the same
            // identifier replaces this one.
            getNotificationManager().notify(identifier, 0, builder.build());
        }
    }
    
    public void showNotificationAtTime(String identifier, long existingDate, String body, String userData) 
    {
        logMsg("DMNotifications.showNotificationAtTime(" + identifier + ", " + existingDate + ", " + body + ", " + userData + ")");
        // Example: existingDate 100 becomes 978307300 seconds, then 978307300000 ms for the alarm.
        existingDate += SECONDS_FROM_1970_TO_2001;
        existingDate *= 1000; // to ms
        showNotificationAtUnixTime(identifier, existingDate, body, userData);
    }

    public void showNotificationAtUnixTime(String identifier, long unixTime, String body, String userData) 
    {
        logMsg("DMNotifications.showNotificationAtUnixTime(" + identifier + ", " + unixTime + ", " + body + ", " + userData + ")");
        // Each new schedule takes a fresh request code so its alarm PendingIntent does not replace
        // another schedule's.
        int id = getNextBroadcastID();
        showNotificationAtUnixTime(identifier, unixTime, body, userData, id);
    }
    
    public void showNotificationAtUnixTime(String identifier, long unixTime, String body, String userData, int id) 
    {
        logMsg("DMNotifications.showNotificationAtUnixTime(" + identifier + ", " + unixTime + ", " + body + ", " + userData + ", " + id + ")");
        // Built first so the same PendingIntent both arms the alarm and is kept in the stored
        // entry for later cancellation.
        PendingIntent pendingIntent = createAlarmPendingIntent(identifier, body, userData, id);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when due; on newer Android
        // versions set may deliver inexactly.
        getAlarmManager().set(AlarmManager.RTC_WAKEUP, unixTime, pendingIntent);
        // Storing by identifier replaces any earlier entry with that identifier and lets
        // loadNotifications re-arm the alarm after a restart.
        storeNotification(identifier, unixTime, body, userData, id, pendingIntent);
    }

    public void showNotificationDelayed(String identifier, long delaySeconds, String body, String userData) 
    {
        logMsg("DMNotifications.showNotificationDelayed(" + identifier + ", " + delaySeconds + ", " + body + ", " + userData + ")");
        long unixTime = System.currentTimeMillis();
        // Example: delaySeconds 60 adds 60000 ms to the current time.
        unixTime += (delaySeconds * 1000); 
        showNotificationAtUnixTime(identifier, unixTime, body, userData);
    }
    
    public void cancelNotification(String identifier)
    {
        logMsg("DMNotifications.cancelNotification(" + identifier + ")");
        
        // Stored identifiers cancel the alarm and the notification posted under that tag with ID 0;
        // other identifiers cancel only that notification.
        if (mNotifications.containsKey(identifier))
        {
            StoredNotification stored = mNotifications.get(identifier);
            if (stored != null)
            {
                // mPendingIntent can be null after a reload when no matching alarm was still
                // armed.
                if (stored.mPendingIntent != null)
                {
                    getAlarmManager().cancel(stored.mPendingIntent);
                }
                getNotificationManager().cancel(identifier, 0);
                mNotifications.remove(identifier);
            }
        }
        else
        {
            getNotificationManager().cancel(identifier, 0);
        }
        
        // Saved on every call, keeping the file in step with the map.
        saveNotifications();
    }
    
    public void cancelAllNotifications()
    {
        logMsg("DMNotifications.cancelAllNotifications()");
        // Entries are only read while iterating, and the map is cleared afterwards, so it is never
        // modified mid-iteration.
        Iterator<String> iter = mNotifications.keySet().iterator();
        while (iter.hasNext()) 
        {
            String identifier = iter.next();
            
            StoredNotification stored = mNotifications.get(identifier);
            if (stored != null)
            {
                getAlarmManager().cancel(stored.mPendingIntent);
                getNotificationManager().cancel(identifier, 0);
            }
        }
        
        mNotifications.clear();
        saveNotifications();
    }
    
    public void processStartup()
    {
        logMsg("DMNotifications.processStartup()");
      
        // Nothing happens until native code is initialised; the held tap is tried again on the
        // next resume.
        if (mNativeInitialised && mStartupNotificationID != null)
        {
            if (mStartupUserData != null)
            {
                if(mStartupRemote) nativeReceiveRemoteNotification(mStartupUserData);
                else nativeReceiveLocalNotification(mStartupNotificationID, mStartupUserData);
            }
            else
            {
                if(mStartupRemote) nativeReceiveRemoteNotification(null);
                else nativeReceiveLocalNotification(mStartupNotificationID, null);
            }
            
            // Cleared so the same tap is not delivered again.
            mStartupNotificationID = null;
            mStartupUserData = null;
        }
    }

    public boolean isActive()
    {
        return mActive;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // LIFECYCLE EVENTS
    //
    //////////////////////////////////////////////////////////////////////////////////////////

    public void newIntent(Activity activity, Intent intent)
    {
        // We always get an extras bundle if this is from a notification
        // So we can ignore this unless there is a bundle
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        // The intent's action decides whether the tap is treated as local or remote.
        processBundle(extras, intent.getAction());
    }
    
    public void pause(Activity activity) {
        logMsg("DMNotifications.pause(" + activity + ")");
        // While paused, incoming notifications are posted to the status bar rather than sent to
        // native code.
        mActive = false;
    }
    
    public void resume(Activity activity) {
        logMsg("DMNotifications.resume(" + activity + ")");
        mActive = true;
        // A tap that launched or returned to the activity is forwarded here, once the activity is
        // active.
        processStartup();
    }
    
    ////////////////////////////////////////////////////////////////////////
    //
    // NATIVE METHODS
    //
    ////////////////////////////////////////////////////////////////////////
    
    protected static native void nativeDebugLog(String msg);
    /**
     * Must run before any native receive call; the three-argument constructor calls it and then
     * sets mNativeInitialised.
     */
    private native void nativeInit();
    private native void nativeReceiveLocalNotification(String identifier, String userData);
    private native void nativeReceiveRemoteNotification(String userData);
    private native void nativeReceivePermissions(boolean granted);
    
    ////////////////////////////////////////////////////////////////////////
    //
    // PRIVATE METHODS
    //
    ////////////////////////////////////////////////////////////////////////

    private void processBundle(Bundle extras, String action) 
    {
        logMsg("DMNotifications.processBundle(" + extras + ", " + action + ")");
        if (extras == null) return;

        // A missing key yields null, so a bundle not from a notification leaves a null ID and
        // processStartup then does nothing.
        mStartupNotificationID = extras.getString(IDENTIFIER_KEY);
        mStartupUserData = extras.getString(USER_DATA_KEY);
        mStartupRemote = (action != null && action.equals(REMOTE_NOTIFY_ACTION_NAME));

        // Remove this notification; it's been acknowledged
        cancelNotification(mStartupNotificationID);
    }
    
    private void storeNotification(String identifier, long unixTime, String body, String userData, int id, PendingIntent pendingIntent)
    {
        logMsg("DMNotifications.storeNotification(" + identifier + ", " + body + ", " + userData + ", " + id + ", " + pendingIntent + ")");
        // Because mPendingIntent is transient, only the time, body, user data and ID reach the
        // file.
        StoredNotification stored = new StoredNotification();
        stored.mDesiredTime = unixTime;
        stored.mBody = body;
        stored.mUserData = userData;
        stored.mID = id;
        stored.mPendingIntent = pendingIntent;
        
        mNotifications.put(identifier, stored);
        saveNotifications();
    }
    
    private void loadNotifications()
    {
        // Starts empty so a missing or unreadable file leaves an empty map; on first run the file
        // does not exist yet and the exception is caught below.
        mNotifications = new HashMap<String, StoredNotification>();
        
        try 
        {
            FileInputStream fis = mContext.openFileInput(PENDING_NOTIFICATIONS_FILENAME);
            ObjectInputStream ois = new ObjectInputStream(fis);
            // Unchecked cast of the serialized map; a class or serialVersionUID mismatch throws
            // and is caught below.
            mNotifications = (HashMap<String,StoredNotification>)ois.readObject();
            long now = System.currentTimeMillis();
            
            ArrayList<String> toRemove = new ArrayList<String>();

            // Re-arming calls storeNotification, which puts an existing key back and saves;
            // replacing a value is not a structural change, so the iterator stays valid, while
            // removals wait in toRemove.
            Iterator<String> iter = mNotifications.keySet().iterator();
            while (iter.hasNext())
            {
                String identifier = iter.next();
                StoredNotification stored = mNotifications.get(identifier);
                if (stored != null)
                {
                    if (stored.mPendingIntent == null)
                    {
                        // PendingIntents are not serialized; FLAG_NO_CREATE returns the
                        // still-armed alarm's PendingIntent, matched by request code, action and
                        // component, or null when none is armed.
                        stored.mPendingIntent = reconstructAlarmPendingIntent(identifier, stored.mID);
                    }
                    // Example: an entry due at now minus 5000 ms is overdue and is cleared, while
                    // one due at now plus 5000 ms is re-armed with its stored ID.
                    if (stored.mDesiredTime < now)
                    {
                        // Send the live notification
                        if (mNativeInitialised)
                        {
                            if (stored.mUserData != null)
                            {
                                nativeReceiveLocalNotification(identifier, stored.mUserData);
                            }
                            else
                            {
                                nativeReceiveLocalNotification(identifier, null);
                            }
                        }

                        // Need to clear the PendingIntent and platform notification
                        if (stored.mPendingIntent != null)
                        {
                            // Cancelling both the alarm and the posted notification means the
                            // dropped entry cannot show up later.
                            getAlarmManager().cancel(stored.mPendingIntent);
                        }
                        getNotificationManager().cancel(identifier, 0);
                        // Accumulate for removal from stored because we're iterating
                        toRemove.add(identifier);
                    }
                    else
                    {
                        // Reinstall
                        showNotificationAtUnixTime(identifier, stored.mDesiredTime, stored.mBody, stored.mUserData, stored.mID);
                    }
                }
            }
            ois.close();
            fis.close();
            
            // Removed after iteration and saved once, so the file no longer lists the overdue
            // entries.
            if (toRemove.isEmpty() == false)
            {
                Iterator<String> iterRemove = toRemove.iterator();
                while (iterRemove.hasNext())
                {
                    String identifier = iterRemove.next();
                    mNotifications.remove(identifier);
                }
                saveNotifications();
            }
        }
        catch(Exception e)
        {
          logMsg("DMNotifications.loadNotifications() exception " + e.getMessage());
        }
    }
    
    private void saveNotifications()
    {
        try
        {
            // Rewrites the whole file in private mode on each change; failures are caught, leaving
            // the in-memory map as the only copy of the change.
            FileOutputStream fos = mContext.openFileOutput(PENDING_NOTIFICATIONS_FILENAME, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(mNotifications);
            oos.close();
            fos.close();
        } 
        catch(Exception e)
        {
          logMsg("DMNotifications.saveNotifications() exception " + e.getMessage());
        } 
    }
    
    private NotificationCompat.Builder getNotificationBuilder(String identifier, String body, String userData, boolean remote)
    {
        logMsg("DMNotifications.getNotificationBuilder(" + identifier + ", " + body + ", " + userData + ", " + remote + ")");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
        builder.setSmallIcon(mSmallNotificationIconResource);
        // Zero means getIdentifier found no drawable, so no large icon is set.
        if (mLargeNotificationIconResource != 0)
        {
            builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mLargeNotificationIconResource));
        }
      
        // The title is the app's full name, which is null if the package lookup fails.
        builder.setContentTitle(getAppFullName());
        builder.setContentText(body);
        builder.setTicker(body);
      
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
      
        // Tapping relaunches the launch activity with the identifier and user data; a null
        // PendingIntent leaves the notification with no tap action.
        builder.setContentIntent(createNotificationTapPendingIntent(identifier, userData, remote));
        
        return builder;
    }
    
    private PendingIntent createNotificationTapPendingIntent(String identifier, String userData, boolean remote)
    {
        logMsg("DMNotifications.createNotificationTapPendingIntent(" + identifier + ", " + userData + ", " + remote + ")");

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12+; FLAG_UPDATE_CURRENT
        // refreshes the extras of a matching existing PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
      
        try 
        {
            // A null or unknown class name throws, and the catch returns a null PendingIntent.
            Class<?> cls = Class.forName(mStartupActivity);
      
            Intent intent = new Intent(mContext, cls);
            intent.setAction(remote ? REMOTE_NOTIFY_ACTION_NAME : LOCAL_NOTIFY_ACTION_NAME);
            // Every tap PendingIntent shares REQUEST_CODE, so this per-identifier URI keeps them
            // apart; without it each new notification would overwrite the previous one's extras.
            intent.setData(getNotificationUri(identifier, remote));
            
            if (identifier != null) intent.putExtra(IDENTIFIER_KEY, identifier);
            if (userData != null) intent.putExtra(USER_DATA_KEY, userData);
      
            
            return PendingIntent.getActivity(mContext, REQUEST_CODE, intent, flags);
        } 
        catch (Exception e) 
        {
            return null;
        }
    }
    
    private Uri getNotificationUri(String identifier, boolean remote)
    {
        return Uri.parse("phoenix-notification://tap/" + (remote ? "remote" : "local") + "/" + Uri.encode(identifier));
    }
    
    private Intent createAlarmIntent(String identifier)
    {
        logMsg("DMNotifications.createAlarmIntent(" + identifier);
        // An explicit intent to the alarm receiver; together with the request code, its action and
        // target are what reconstructAlarmPendingIntent matches on.
        Intent intent = new Intent(mContext, DMNotificationsAlarmReceiver.class);
        intent.setAction(ALARM_NOTIFY_ACTION_NAME);
        if (identifier != null) {                     
            intent.putExtra(IDENTIFIER_KEY, identifier);
        }                                  
        return intent;
    }
    
    private PendingIntent createAlarmPendingIntent(String identifier, String body, String userData, int id)
    {
        logMsg("DMNotifications.createAlarmPendingIntent(" + identifier + ", " + body + ", " + userData + ")");

        Intent intent = createAlarmIntent(identifier);
        // Body and user data travel as extras so the receiver can post the notification without
        // reading the stored map.
        if (body != null) intent.putExtra(BODY_KEY, body);
        if (userData != null) intent.putExtra(USER_DATA_KEY, userData);
      
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
      
        // The request code id separates alarms; the same id with a matching intent yields the same
        // PendingIntent, so a new alarm replaces the old one.
        return PendingIntent.getBroadcast(mContext, id, intent, flags);
    }

    private PendingIntent reconstructAlarmPendingIntent(String identifier, int id)
    {
        Intent intent = createAlarmIntent(identifier);
        
        // Looks up without creating: null means no alarm PendingIntent with this id exists any
        // more.
        int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
      
        return PendingIntent.getBroadcast(mContext, id, intent, flags);
    }
    
    private void logMsg(String message)
    {
    }
    
    private String getAppFullName()
    {
        ApplicationInfo applicationInfo;
        String appName;
        try
        {
            PackageManager packageManager = mContext.getPackageManager();
            if(packageManager == null) {
              return null;
            }
                  
            applicationInfo =  packageManager.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            appName = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (Exception e) {
            return null;
        }

        try
        {
            Bundle bundle = applicationInfo.metaData;
            if (bundle != null)
            {
                // Manifest meta-data can override the launcher label with a longer name; otherwise
                // the label is returned.
                String fullName = bundle.getString("com.elritia.phoenix.AppNameFull");
                if (fullName != null)
                {
                    return fullName;
                }
            }
        } catch (Exception e) {}
        return appName;
    }
    
    private int getNextBroadcastID()
    {
        synchronized (BROADCAST_ID_LOCK)
        {
            SharedPreferences prefs = mContext.getSharedPreferences(
                    "DMNotifications", Activity.MODE_PRIVATE);
            // Example: a stored 1 returns 1 and stores 2; at Integer.MAX_VALUE it returns
            // MAX_VALUE and wraps the stored value to 1, skipping 0 and negatives.
            int id = prefs.getInt(PREF_NEXT_BROADCAST_ID, 1); // ids starts at 1
            int nextId = (id == Integer.MAX_VALUE) ? 1 : id + 1;
            // commit writes synchronously, so the next caller, even in a new process, does not get
            // this ID again; a failed write throws rather than hand out a duplicate.
            if (!prefs.edit().putInt(PREF_NEXT_BROADCAST_ID, nextId).commit())
            {
                throw new IllegalStateException("Failed to persist next broadcast ID");
            }
            return id;
        }
    }
    
    ////////////////////////////////////////////////////////////////////////
    //
    // SYSTEM SERVICES
    //
    ////////////////////////////////////////////////////////////////////////

    private NotificationManager getNotificationManager()
    {
      return (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    private AlarmManager getAlarmManager()
    {
      return (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
    }
      
    ////////////////////////////////////////////////////////////////////////
    //
    // SUBCLASSES
    //
    ////////////////////////////////////////////////////////////////////////
    
    private static class StoredNotification implements Serializable {
        /**
         * Fixed so the saved file still deserializes while the field layout stays compatible.
         */
        private static final long serialVersionUID = -6825080636586755497l;
        
        /**
         * Wall-clock time in ms when the alarm should fire, compared with
         * System.currentTimeMillis() on load.
         */
        public long mDesiredTime = 0;
        public String mBody = null;
        public String mUserData = null;
        /**
         * Alarm request code from getNextBroadcastID; the posted notification always uses ID 0.
         */
        public int mID = 0;
        public transient PendingIntent mPendingIntent = null; // store and reconstruct if necessary
    }
}
