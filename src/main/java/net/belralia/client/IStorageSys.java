package net.belralia.client;

import net.belralia.shared.BiNuException;

/**
 * What the engine keeps across runs: the device id the server gave at login and the LoadId of
 * the pre-login. The implementation is created by its class name (EnvironmentDesciptor.storageImpl)
 * and so has a public no-arg constructor.
 */
public interface IStorageSys
{
	public void initialise(IPlatformController aPlatform) throws BiNuException;

	// 0 when none is kept.
	public long getDeviceId();
	public void setDeviceId(long aDeviceId);

	// 0 when none is kept.
	public long getLoadId();
	public void setLoadId(long aLoadId);

	// A permanent shut-down erases what is kept.
	public void shutDown(boolean aPermanent);
}
