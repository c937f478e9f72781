/*
 * Base social services module: the core forwards each frame and the activity's lifecycle to it.
 * The hooks do nothing here; a platform subclass overrides the ones it needs.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;

public class DMSocialServices
{
	public void update(Activity activity) {}
	public void start(Activity activity) {}
	public void stop(Activity activity) {}
	public void pause(Activity activity) {}
	public void resume(Activity activity) {}
	public void destroy(Activity activity) {}
	public void activityResult(int requestCode, int resultCode, Intent data) {}
}
