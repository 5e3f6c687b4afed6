/*
 * Keeps two long values, the device id and the LoadId, in a private SharedPreferences file taken
 * from the platform's Context. Until initialise succeeds, reads give 0 and writes are dropped.
 * Only a permanent shut-down erases the file.
 */
package net.belralia.platform.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import net.belralia.client.IPlatformController;
import net.belralia.client.IStorageSys;
import net.belralia.platform.android.PlatformController;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ErrorCodes;

/**
 * Keeps the device id and the LoadId across runs in SharedPreferences.
 */
public class StorageSys implements IStorageSys
{
	private static final String PREFERENCES = "net.belralia.storage";
	private static final String KEY_DEVICE_ID = "deviceId";
	private static final String KEY_LOAD_ID = "loadId";

	private SharedPreferences preferences;

	public StorageSys()
	{
	}

	public void initialise(IPlatformController inPlatform) throws BiNuException
	{
		try
		{
			// The cast needs the Android PlatformController; a ClassCastException here is a
			// RuntimeException, so it becomes the BiNuException below.
			Context context = ((PlatformController)inPlatform).getContext();
			preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		}
		catch (RuntimeException e)
		{
			throw new BiNuException(ErrorCodes.ERROR_META_STORE_INITIALISATION_FAILURE, e.toString());
		}
	}

	public synchronized long getDeviceId()
	{
		// 0 means both "not initialised" and "never stored".
		return preferences == null ? 0 : preferences.getLong(KEY_DEVICE_ID, 0);
	}

	public synchronized void setDeviceId(long inDeviceId)
	{
		put(KEY_DEVICE_ID, inDeviceId);
	}

	public synchronized long getLoadId()
	{
		return preferences == null ? 0 : preferences.getLong(KEY_LOAD_ID, 0);
	}

	public synchronized void setLoadId(long inLoadId)
	{
		put(KEY_LOAD_ID, inLoadId);
	}

	public synchronized void shutDown(boolean inPermanent)
	{
		// A non-permanent shut-down keeps both values for the next run.
		if (preferences != null && inPermanent)
		{
			preferences.edit().clear().commit();
		}
	}

	private void put(String inKey, long inValue)
	{
		if (preferences != null)
		{
			// commit writes synchronously, so the value is saved before put returns.
			preferences.edit().putLong(inKey, inValue).commit();
		}
	}
}
