package net.belralia.platform.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Locale;

import net.belralia.client.AppParameters;
import net.belralia.client.Controller;
import net.belralia.client.EnvironmentDesciptor;
import net.belralia.client.IPlatformController;
import net.belralia.client.NativeScreenSegment;
import net.belralia.client.TextEntryInfo;
import net.belralia.client.TextEntryItem;
import net.belralia.shared.ClientEnumerations;

/*---------------------------------------------------------------------------
 *
 * This class is instantiated by the app object then supplied to the client
 * side.  It is responsible for most platform specific functionality and
 * configuration.  The client system will ask its questions here for that
 * platform specific info.
 *
 */
public class PlatformController implements IPlatformController
{
	/**
	 * The application object. It supplies the context, the package info, and the start of calls,
	 * browsers and shutdown.
	 */
	private biNuApp application;

	// setControllerDelegator:
	//		connects the back to the internals of the client side
	private Controller controller;

	// Manages the animation and renering.
	private MainView mainView;

	// A handle to the parameters set in the config file.
	private AndroidConfigParameters parameters;

	/*--------------------------------------------------------------------
	 * Ctor(s)
	 */
	public PlatformController (biNuApp inApp, MainView inMainView, AndroidConfigParameters inParameters)
	{
		application = inApp;
		mainView = inMainView;
		parameters = inParameters;
	}

	/*--------------------------------------------------------------------
	 * Private Helpers
	 */
	// Build a user agent string describing the platform/device.
	private String getPlatformIdentifier (String inCV)
	{
		// Fields, '|' separated:
		// client version (prefixed with 'v'), platform type, OS release,
		// model, device, brand, build id, implementation
		StringBuffer sb = new StringBuffer();
		// For client version 1.2.3 this gives
		// "v1.2.3|Android|<release>|<model>|<device>|<brand>|<build id>|generic".
		sb.append('v').append(inCV).append('|');
		sb.append("Android").append('|');
		sb.append(Build.VERSION.RELEASE).append('|');
		sb.append(Build.MODEL).append('|');
		sb.append(Build.DEVICE).append('|');
		sb.append(Build.BRAND).append('|');
		sb.append(Build.ID).append('|');
		sb.append("generic");

		return sb.toString();
	}

	// Set the supportedAudio/VideoTypes fields of the client descriptor.
	private void setMediaSupport (EnvironmentDesciptor inCltDesc)
	{
		// Media can be streamed from the server using http or rtsp streams

		try
		{
			// Audio
			StringBuffer sb = new StringBuffer();
			// Each entry is a MIME type followed directly by "rtsp,http", and entries are joined
			// by '|'. For example: "audio/mp3rtsp,http|audio/mp4rtsp,http|...".
			sb.append("audio/mp3").append("rtsp,http").append('|');
			sb.append("audio/mp4").append("rtsp,http").append('|');
			sb.append("audio/x-wav").append("rtsp,http").append('|');
			sb.append("audio/amr").append("rtsp,http").append('|');
			sb.append("audio/midi").append("rtsp,http").append('|');
			sb.append("audio/3gpp").append("rtsp,http").append('|');
			sb.append("audio/mpeg4").append("rtsp,http");

			// Video
			StringBuffer vsb = new StringBuffer();
			vsb.append("video/mp4").append("rtsp,http").append('|');
			vsb.append("video/mpeg4").append("rtsp,http").append('|');
			vsb.append("video/3gpp").append("rtsp,http");

			inCltDesc.supportedAudioTypes = sb.toString();
			inCltDesc.supportedVideoTypes = vsb.toString();
		}
		catch (Exception e)
		{
		}
	}

	/*--------------------------------------------------------------------
	 * Public Functions
	 */
	public String getClientVersion ()
	{
		// Returns an empty string if the package lookup fails.
		String cv = "";
		try
		{
			PackageManager pm = application.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(application.getPackageName(), 0);
			cv = pi.versionName;
		}
		catch (Exception e)
		{
		}
		return cv;
	}

	// For test use
	public Context getContext ()
	{
		return application;
	}

	//
	// Part of the IPlatformController interface
	//

	public Controller getController ()
	{
		return controller;
	}

	public String getStringResource (int inResId)
	{
		return application.getStringResource(inResId);
	}

	public void makePhoneCall (String inNumber)
	{
		try
		{
			// Null or blank numbers are ignored. The number is trimmed before building the tel:
			// URI.
			if (inNumber != null && inNumber.trim().length() != 0)
			{
				StringBuffer sb = new StringBuffer("tel:");
				sb.append(inNumber.trim());
				// ACTION_CALL places the call directly instead of opening the dialer.
				final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(sb.toString()));
				application.startPhoneCall(intent);
			}
		}
		catch (Exception e)
		{
		}
	}

	public void onShutDownDueToError (int inErrorId, long inDeviceId)
	{
		try
		{
			String sw = parameters.supportWebsite;
			if (sw != null)
			{
				// append device details
				StringBuffer fullSw = new StringBuffer(sw);
				// Values are appended without URL encoding. This assumes supportWebsite has no
				// query string of its own. For example: "?cd=5&did=42&cv=1.2.3&lc=en_GB".
				fullSw.append("?cd=").append(inErrorId);
				fullSw.append("&did=").append(inDeviceId);
				fullSw.append("&cv=").append(getClientVersion());
				// If the property is unset, StringBuffer appends the text "null".
				fullSw.append("&lc=").append(System.getProperty("microedition.locale"));

				// launch the browser
				openBrowser(fullSw.toString());
			}
		}
		catch (Exception e) {} // something has gone wrong so just exit the app
		catch (Error e) {}
	}

	/**
	 * Unlike the other launchers here, this does not catch exceptions.
	 */
	public void openBrowser (String inUrl)
	{
		final Uri uri = Uri.parse(inUrl);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		application.startBrowser(intent);
	}

	public void platformShutDown ()
	{
		application.platformShutDown();
	}

	public void platformStarted (int inProgress)
	{
	}

	/*
	 * Gives the platform a chance to grab a reference to the main client controller.
	 */
	public void setControllerDelegator (Controller inControllerDelegator)
	{
		controller = inControllerDelegator;
	}

	/*
	 * We query certain environmental characteristics of the platform, such as the
	 * version of this software (x, y and z number), the server, the home page URL
	 * and the screen size.
	 *
	 * This function also allows the application to set platform specific parameters about
	 * the device, such as allowed priority values for the comms/storage thread(s), desired
	 * TCP/IP socket instance class, etc.
	 */
	public EnvironmentDesciptor setupEnvironment (int inCommsThreadPriority, int inStoreThreadPriority)
	{
		// Width and height reflect the display's orientation at the time of this call.
		Display d = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Set colours
		AppParameters.SPLASH_BACKGROUND = parameters.splashBackgroundColour;
		// These static AppParameters fields are set as a side effect. They must be set before the
		// client reads them.
		AppParameters.SPLASH_TEXT = parameters.splashTextColour;

		EnvironmentDesciptor env = new EnvironmentDesciptor();

		// Set version
		String cv = getClientVersion();
		// versionName must be exactly major.minor.build in integers. For 1.2.3 this gives 1, 2 and
		// 3. An empty value or a missing dot throws StringIndexOutOfBoundsException. Extra dots or
		// non-digits throw NumberFormatException.
		int firstDot = cv.indexOf('.');
		int secondDot = cv.lastIndexOf('.');
		env.versionMajor = Integer.parseInt(cv.substring(0, firstDot));
		env.versionMinor = Integer.parseInt(cv.substring(firstDot+1, secondDot));
		env.versionBuild = Integer.parseInt(cv.substring(secondDot+1));

		// Server to send commit packet to (if present) and default server:port from which
		// to startup a session.
		env.serverAddress = parameters.serverAddress;
		env.serverPort = parameters.serverPort;
		// URL for usual start page.
		env.homePageUrl = parameters.homePage;
		// Start page to use for first connection if different to homePageUrl
		env.startPageUrl = parameters.startPage;

		// Does the device support progressive JPEG?
		env.supportsJPEG = true;

		// Allow download locally?
		env.hasLocalFileAccess = false;

		// Device's screen dimensions
		env.screenWidth = d.getWidth();
		env.screenHeight = d.getHeight();

		// Note: Must be set before connecting.
		env.platformIdentity = getPlatformIdentifier(cv);

		// Any specific user agent string from the platform? May be null
		env.suppliedUserAgent = null;
		env.downloadSource = null;

		// The device's current locale (supplied without encoding)
		env.locale = Locale.getDefault().toString();

		// The desired system priority values for the comms & storage threads.
		env.commsPriority = inCommsThreadPriority;
		env.storagePriority = inStoreThreadPriority;

		// The device's currently set comms implementation (TCP Socket for Adroid)
		env.commsSocketImpl = "net.belralia.platform.android.CommsSocket";

		// The device's currently set storage implementation
		env.storageImpl = "net.belralia.platform.android.storage.StorageSys";

		// The identity from the configuration file.
		env.deviceIdFromConfigFile = 0;

		// The application ID from the config file
		env.applicationId = parameters.applicationId;

		// Touch screen?
		env.hasTouchScreen = mainView.supportsTouchEvents();
		// Dedicated qwerty keyboard?
		env.hasQWERTY = false;
		// Location Based Services supported?
		env.supportsLocation = false;

		// Supported media types
		setMediaSupport(env);

		// Send log status?
		env.sendStatus = true;

		// Now set the various cache and queue size limits
		AppParameters.DICTIONARY_MAX_CACHE_SIZE = parameters.maxCacheSizeDictionaries;
		// The cache and queue limits are also global and come straight from the config file.
		AppParameters.PAGE_MAX_CACHE_SIZE = parameters.maxCacheSizeImpressions;
		AppParameters.SEGMENT_MAX_CACHE_SIZE = parameters.maxCacheSizeSegments;
		AppParameters.IMAGE_MAX_CACHE_SIZE = parameters.maxCacheSizeImages;
		AppParameters.MAX_L2_IMAGE_QUEUE_SIZE = parameters.maxQueueSizePayloads;
		AppParameters.MAX_L2_SESSION_QUEUE_SIZE = parameters.maxQueueSizeSession;

		return env;
	}

	/*
	 * Shows an error note to the user
	 */
	public void showErrorNote (String inTitle, String inMessage)
	{
		// The title is ignored, and only the message is shown as a short toast.
		Toast toast = Toast.makeText(application.getApplicationContext(), inMessage, Toast.LENGTH_SHORT);
		toast.show();
	}

	/*
	 * Shows an info note to the user
	 */
	public void showInfoNote (String inTitle, String inMessage)
	{
		Toast toast = Toast.makeText(application.getApplicationContext(), inMessage, Toast.LENGTH_SHORT);
		toast.show();
	}

	/*
	 * Allows the application to make the main screen visible and drawable.
	 */
	public void showMainCanvas ()
	{
		// Visibility changes only when the view is not already shown.
		if (!mainView.isShown())
		{
			mainView.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * Builds and displays the suppied segment.  Returns true if succesfully displayed.
	 */
	public boolean showTextEntry (int inImprId, long inDeviceId, NativeScreenSegment inNSS)
	{
		try
		{
			// Any exception, including one from buildInstance, makes this return false.
			TextEntryInfo tei = TextEntryInfo.buildInstance(inNSS);
			// launch a new activity to handle the text entry
			biNuMainActivity ma = application.getMainActivity();
			Intent i = new Intent(ma, TextEntryActivity.class);
			// The extra keys must match those read by TextEntryActivity. Per-entry keys have the
			// index appended, from 0 to numberOfEntries - 1.
			i.putExtra("net.belralia.android.imprId", inImprId);
			i.putExtra("net.belralia.android.title", tei.title);
			i.putExtra("net.belralia.android.navSoftKeylabel", tei.navSoftKeylabel);
			i.putExtra("net.belralia.android.actionSoftKeylabel", tei.actionSoftKeylabel);
			i.putExtra("net.belralia.android.displayErrorMsg", tei.displayErrorMsg);
			i.putExtra("net.belralia.android.isFullScreen", tei.isFullScreen);
			i.putExtra("net.belralia.android.numberOfEntries", tei.numberOfEntries);
			for (int loop = 0; loop < tei.numberOfEntries; ++loop)
			{
				TextEntryItem item = tei.textEntryItems[loop];
				i.putExtra("net.belralia.android.label"+loop, item.label);
				i.putExtra("net.belralia.android.maxLength"+loop, item.maxLength);
				i.putExtra("net.belralia.android.defaultText"+loop, item.defaultText);
				i.putExtra("net.belralia.android.isMandatory"+loop, item.isMandatory);
				i.putExtra("net.belralia.android.isSecure"+loop, item.isSecure);
				// inputType travels under the key fieldType.
				i.putExtra("net.belralia.android.fieldType"+loop, item.inputType);
				i.putExtra("net.belralia.android.suppressT9"+loop, item.suppressT9);
			}
			// show it
			ma.showTextEntry(i);
			return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}

	/*
	 * Called immediately before or after the dialog call above closes to allow the user to
	 * make some state changes, if required.
	 */
	public void submitTextEntry (int inImprId, boolean inIsAction, byte[] inFieldTypes, String[] inValues)
	{
	}

	/**
	 * Returning true lets the app go inactive when it loses focus.
	 */
	public boolean supportsInactivation ()
	{
		// Allow app inactivations when out of focus.
		return true;
	}

	/*
	 * Maps Android key codes to the application's key codes.
	 */
	public int toApplicationKey (int inKey)
	{
		// Codes left at 99 are unmapped keys.
		int appKey = ClientEnumerations.KEY_INVALID; // Will be ignored by App

		if (inKey >= KeyEvent.KEYCODE_0 && inKey <= KeyEvent.KEYCODE_9)
		{
			// KEYCODE_0 to KEYCODE_9 are contiguous, so for example KEYCODE_5 maps to 5.
			appKey = inKey - KeyEvent.KEYCODE_0;
		}
		else
		{
			switch (inKey)
			{
				// Star is 10, pound 11, menu 12, back 13, left 14, right 15, up 16, down 17 and
				// centre 18.
				case KeyEvent.KEYCODE_BACK: { appKey = ClientEnumerations.KEY_NAVIGATE; break; }
				case KeyEvent.KEYCODE_STAR: { appKey = ClientEnumerations.KEY_STAR; break; }
				case KeyEvent.KEYCODE_POUND: { appKey = ClientEnumerations.KEY_POUND; break; }
				case KeyEvent.KEYCODE_DPAD_UP: { appKey = ClientEnumerations.KEY_UP; break; }
				case KeyEvent.KEYCODE_DPAD_DOWN: { appKey = ClientEnumerations.KEY_DOWN; break; }
				case KeyEvent.KEYCODE_DPAD_LEFT: { appKey = ClientEnumerations.KEY_LEFT; break; }
				case KeyEvent.KEYCODE_DPAD_RIGHT: { appKey = ClientEnumerations.KEY_RIGHT; break; }
				case KeyEvent.KEYCODE_DPAD_CENTER: { appKey = ClientEnumerations.KEY_SELECT; break; }
				case KeyEvent.KEYCODE_MENU: { appKey = ClientEnumerations.KEY_ACTION; break; }
			}
		}

		return appKey;
	}
}
