/*
 * Remote notifications for the Google build. Remote messages arrive as broadcasts with the remote
 * action at DMNotificationsAlarmReceiver; no push service is part of this build, so the per-frame
 * update has nothing to poll.
 */
package com.elritia.phoenix;

public class GoogleRemoteNotifications
{
	private static final GoogleRemoteNotifications sInstance = new GoogleRemoteNotifications();

	public static GoogleRemoteNotifications getInstance()
	{
		return sInstance;
	}

	public void update()
	{
	}
}
