package net.belralia.platform.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import net.belralia.client.Controller;
import net.belralia.client.MenuSegment;
import net.belralia.shared.BiNuException;

/**
 * The launcher activity: hosts the MainView, passes the lifecycle and the text entry result to the
 * Controller, and shows the pop-up menu of a MenuSegment as the native options menu.
 */
public class biNuMainActivity extends Activity
{
	public static final int REQUEST_TEXT_ENTRY = 1;
	private static final int REQUEST_CALL_PHONE = 2;

	private MainView mainView;

	// The impression of the text entry shown, for a result that carries no data.
	private int textEntryImprId = -1;

	// A call waiting for the CALL_PHONE permission.
	private Intent pendingCall;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mainView = new MainView(this);
		setContentView(mainView);
		mainView.requestFocus();
		app().onMainActivityCreated(this, mainView);
	}

	private biNuApp app ()
	{
		return (biNuApp)getApplication();
	}

	// The controller while this activity is the application's main activity (or was, until the
	// platform shut down), else null.
	private Controller controller ()
	{
		biNuMainActivity main = app().getMainActivity();
		return main == this || main == null ? app().getController() : null;
	}

	public void showTextEntry (final Intent inIntent)
	{
		runOnUiThread(new Runnable()
		{
			public void run ()
			{
				textEntryImprId = inIntent.getIntExtra(TextEntryActivity.IMPR_ID, -1);
				startActivityForResult(inIntent, REQUEST_TEXT_ENTRY);
			}
		});
	}

	// Asks for CALL_PHONE; the call is placed once it is granted.
	void requestCallPermission (Intent inCall)
	{
		pendingCall = inCall;
		requestPermissions(new String[] { Manifest.permission.CALL_PHONE }, REQUEST_CALL_PHONE);
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == REQUEST_CALL_PHONE && pendingCall != null && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			app().startPhoneCall(pendingCall);
		}
		pendingCall = null;
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Controller c = controller();
		if (requestCode != REQUEST_TEXT_ENTRY || c == null)
		{
			return;
		}
		if (resultCode == RESULT_OK && data != null)
		{
			c.onTextEntryResult(data.getIntExtra(TextEntryActivity.IMPR_ID, textEntryImprId),
					data.getBooleanExtra(TextEntryActivity.IS_ACTION, false),
					data.getByteArrayExtra(TextEntryActivity.FIELD_TYPES),
					data.getStringArrayExtra(TextEntryActivity.VALUES));
		}
		else
		{
			c.onTextEntryResult(textEntryImprId, false, null, null);
		}
	}

	@Override
	protected void onPause ()
	{
		super.onPause();
		Controller c = controller();
		// finishing: shut down (and log out) while still connected, which an inactivation is not
		if (c != null && isFinishing())
		{
			c.shutDown();
		}
		else if (c != null)
		{
			c.onActivityPaused();
		}
	}

	@Override
	protected void onResume ()
	{
		super.onResume();
		Controller c = controller();
		if (c != null)
		{
			c.onActivityResumed();
		}
	}

	@Override
	protected void onDestroy ()
	{
		Controller c = controller();
		if (c != null)
		{
			c.onActivityDestroyed();
		}
		super.onDestroy();
	}

	// Errors of the client calls made here go to the recovery manager.
	static void report (Controller inController, Exception inEx)
	{
		if (inEx instanceof BiNuException)
		{
			inController.getRecoverySys().onBiNuException((BiNuException)inEx);
		}
		else
		{
			inController.getRecoverySys().onException(inEx);
		}
	}

	// Called by biNuApp.platformShutDown before finishing.
	void stopView ()
	{
		mainView.shutDown();
	}

	//
	// The pop-up menu of a MenuSegment as the native options menu
	//

	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		menu.clear();
		MenuSegment popup = mainView.getPopupMenu();
		Controller c = controller();
		if (popup == null || popup.iItems == null || c == null)
		{
			return false;
		}
		for (int i = 0; i < popup.iItems.length; ++i)
		{
			menu.add(Menu.NONE, i, i, popup.iItems[i]);
		}
		try
		{
			c.getUIEngine().onNativeMenuOpened(popup);
		}
		catch (Exception e)
		{
			report(c, e);
			return false;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		Controller c = controller();
		if (c == null)
		{
			return false;
		}
		try
		{
			c.getUIEngine().getEventMapper().onNativeMenuItemSelected(item.getItemId());
		}
		catch (Exception e)
		{
			report(c, e);
		}
		return true;
	}

	@Override
	public void onOptionsMenuClosed (Menu menu)
	{
		Controller c = controller();
		if (c != null)
		{
			c.getUIEngine().onNativeMenuClosed();
		}
		mainView.onPopupMenuClosed();
		// the next pop-up menu has other items: its panel is built afresh
		invalidateOptionsMenu();
	}
}
