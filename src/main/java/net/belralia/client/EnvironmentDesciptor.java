package net.belralia.client;

/**
 * What the platform tells the client about the device, the build and the server to use. Filled
 * by PlatformController.setupEnvironment.
 */
public class EnvironmentDesciptor
{
	public int versionMajor;
	public int versionMinor;
	public int versionBuild;

	public String serverAddress;
	public int serverPort;
	public String homePageUrl;
	public String startPageUrl;

	public boolean supportsJPEG;
	public boolean hasLocalFileAccess;
	public int screenWidth;
	public int screenHeight;

	public String platformIdentity;		// user agent built by the platform
	public String suppliedUserAgent;	// may be null
	public String downloadSource;		// may be null
	public String locale;

	public int commsPriority;
	public int storagePriority;
	public String commsSocketImpl;		// class name of the ICommsSocket
	public String storageImpl;			// class name of the IStorageSys

	public long deviceIdFromConfigFile;
	public int applicationId;

	public boolean hasTouchScreen;
	public boolean hasQWERTY;
	public boolean supportsLocation;
	public String supportedAudioTypes;
	public String supportedVideoTypes;
	public boolean sendStatus;
}
