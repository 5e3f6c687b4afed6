package net.belralia.client;

/**
 * Application wide settings: the splash colours and the cache and queue limits. PlatformController
 * sets them from the config file; the server may change the limits with a parameter command.
 */
public class AppParameters
{
	public static int SPLASH_BACKGROUND = 0xFFFFFF;
	public static int SPLASH_TEXT = 0x000000;

	// Cache limits in bytes (PARAM_TYPE_* 6, 7, 8, 9)
	public static int DICTIONARY_MAX_CACHE_SIZE = 64 * 1024;
	public static int PAGE_MAX_CACHE_SIZE = 64 * 1024;
	public static int SEGMENT_MAX_CACHE_SIZE = 128 * 1024;
	public static int IMAGE_MAX_CACHE_SIZE = 512 * 1024;

	// Queue limits in entries (PARAM_TYPE_* 13, 14)
	public static int MAX_L2_IMAGE_QUEUE_SIZE = 32;
	public static int MAX_L2_SESSION_QUEUE_SIZE = 32;

	private AppParameters()
	{
	}
}
