package net.belralia.platform.android;

import android.Manifest;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import net.belralia.client.Controller;
import net.belralia.platform.android.binufacebook.R;

/**
 * The application object: loads the configuration, builds the platform and client side when the
 * main activity is created, and starts calls, browsers and the shut-down on the main thread.
 */
public class biNuApp extends Application
{
	// getStringResource ids 0..5 (ClientEnumerations.RESOURCE_ERROR_MESSAGE_*)
	private static final int[] STRING_RESOURCES = {
		R.string.error_connect_required, R.string.error_network_problem, R.string.error_failed_to_start,
		R.string.error_fatal, R.string.error_touch_help, R.string.error_key_help };

	private AndroidConfigParameters parameters;
	private PlatformController platform;
	private Controller controller;
	private biNuMainActivity mainActivity;
	private Handler mainHandler;

	@Override
	public void onCreate ()
	{
		super.onCreate();
		mainHandler = new Handler(Looper.getMainLooper());
		try
		{
			parameters = new AndroidConfigParameters(getResources());
		}
		catch (Exception e)
		{
			throw new IllegalStateException("config.properties cannot be read", e);
		}
	}

	/**
	 * Called by the main activity once its view is set: builds the platform side and starts the
	 * client.
	 */
	public void onMainActivityCreated (biNuMainActivity inActivity, MainView inMainView)
	{
		mainActivity = inActivity;
		platform = new PlatformController(this, inMainView, parameters);
		controller = new Controller(platform, inMainView);
		controller.start();
	}

	public Controller getController ()
	{
		return controller;
	}

	public PlatformController getPlatformController ()
	{
		return platform;
	}

	public biNuMainActivity getMainActivity ()
	{
		return mainActivity;
	}

	public String getStringResource (int inResId)
	{
		if (inResId < 0 || inResId >= STRING_RESOURCES.length)
		{
			return null;
		}
		return getString(STRING_RESOURCES[inResId]);
	}

	public void startPhoneCall (Intent inIntent)
	{
		startOutside(inIntent, true);
	}

	public void startBrowser (Intent inIntent)
	{
		startOutside(inIntent, false);
	}

	// Starts an outside activity from the main activity, or from this context as a new task. A
	// call needs CALL_PHONE granted at run time: the main activity asks for it and places the call
	// once granted; refused (or with no activity to ask), no call is made.
	private void startOutside (final Intent inIntent, final boolean inIsCall)
	{
		mainHandler.post(new Runnable()
		{
			public void run ()
			{
				try
				{
					biNuMainActivity ma = mainActivity;
					if (inIsCall && checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
					{
						if (ma != null && !ma.isFinishing())
						{
							ma.requestCallPermission(inIntent);
						}
					}
					else if (ma != null && !ma.isFinishing())
					{
						ma.startActivity(inIntent);
					}
					else
					{
						inIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(inIntent);
					}
				}
				catch (ActivityNotFoundException e)
				{
				}
			}
		});
	}

	/**
	 * The client has shut down: finish the main activity and stop its view.
	 */
	public void platformShutDown ()
	{
		mainHandler.post(new Runnable()
		{
			public void run ()
			{
				biNuMainActivity ma = mainActivity;
				mainActivity = null;
				if (ma != null)
				{
					ma.stopView();
					ma.finish();
				}
			}
		});
	}
}
