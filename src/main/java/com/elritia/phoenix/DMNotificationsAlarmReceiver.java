/*
 * Receives a scheduled alarm's broadcast, reads the identifier, body and user data that
 * createAlarmPendingIntent put in its extras, and passes them to showNotificationNow. Alarm
 * intents carry the alarm action, never the remote one, so remote is false for them.
 */
package com.elritia.phoenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class DMNotificationsAlarmReceiver extends BroadcastReceiver {
    private static final String REMOTE_NOTIFY_ACTION_NAME = "com.elritia.phoenix.DMNotifications.ACTION_REMOTE_NOTIFY";
    private static final String IDENTIFIER_KEY = "com.elritia.phoenix.DMNotifications.identifier";
    private static final String USER_DATA_KEY = "com.elritia.phoenix.DMNotifications.userdata";
    private static final String BODY_KEY = "com.elritia.phoenix.DMNotifications.body";
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        
        String identifier = extras.getString(IDENTIFIER_KEY);
        String body = extras.getString(BODY_KEY);
        String userData = extras.getString(USER_DATA_KEY);
        
        String action = intent.getAction();
                
        boolean remote = (action != null && action.equals(REMOTE_NOTIFY_ACTION_NAME));
        
        DCCore core = DCCore.getInstance();
        
        // Without a core or its instance, a fresh DMNotifications is built from this context; it
        // reloads saved notifications and, never having native init, always posts a system
        // notification.
        DMNotifications notifications = (core != null ? core.getDMNotifications() : null);
        if (notifications == null)
        {
            notifications = new DMNotifications(context);
        }
        notifications.showNotificationNow(identifier, body, userData, remote);
    }
}
