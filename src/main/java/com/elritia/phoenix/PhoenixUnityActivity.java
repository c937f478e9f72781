/*
 * The app's launcher activity: registers the Google core, creates it and finishes its
 * initialisation, then forwards each lifecycle event, new intent, activity result, permission
 * result and saved state to the core. The engine drives DCCore.getInstance().doUpdate() each frame.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The core's start, stop, pause, resume and destroy follow the activity's own lifecycle calls, and
 * the engine's frames call the core between them.
 */
public class PhoenixUnityActivity extends Activity
{
	/**
	 * PhoenixLoader.doLoad() runs before the core exists, and createInstance's checked exception
	 * is rethrown unchecked, so a failed creation ends onCreate before finishInitialisation or any
	 * later callback can reach getInstance().
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PhoenixLoader.doLoad();
		try
		{
			DCCore.createInstance(this, savedInstanceState);
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		DCCore.getInstance().finishInitialisation();
	}

	/**
	 * Start and resume call super first and then the core; stop, pause and destroy call the core
	 * first, before the activity's own teardown.
	 */
	@Override
	protected void onStart() { super.onStart(); DCCore.getInstance().start(this); }
	@Override
	protected void onStop() { DCCore.getInstance().stop(this); super.onStop(); }
	@Override
	protected void onPause() { DCCore.getInstance().pause(this); super.onPause(); }
	@Override
	protected void onResume() { super.onResume(); DCCore.getInstance().resume(this); }
	@Override
	protected void onDestroy() { DCCore.getInstance().destroy(this); super.onDestroy(); }

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent makes getIntent() return the new intent before the core sees it, as when a
		// tapped notification brings the activity back.
		setIntent(intent);
		DCCore.getInstance().newIntent(this, intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		DCCore.getInstance().activityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Every request code goes to the core, which the tests show sending 32496 to
		// ExpansionFileHelper and other codes to notifications.
		DCCore.getInstance().permissionResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The core writes its own state into the same bundle, after the activity's.
		DCCore.getInstance().saveInstanceState(outState);
	}
}
