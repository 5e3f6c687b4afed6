/*
 * Reads the raw config resource into java.util.Properties and copies each setting into a public
 * field. The numeric settings go through number, parsed with radix 10, or radix 16 for the two
 * splash colours. serverAddress is the only setting with a default. supportWebsite, homePage and
 * startPage stay null when their keys are absent.
 */
package net.belralia.platform.android;

import android.content.res.Resources;

import java.io.InputStream;
import java.util.Properties;

import net.belralia.platform.android.binufacebook.R;

/**
 * The settings of the configuration file res/raw/config.properties, read once when the
 * application starts. Colours are RRGGBB in hex.
 */
public class AndroidConfigParameters
{
	public String serverAddress;
	public int serverPort;
	public int splashBackgroundColour;
	public int splashTextColour;
	public int maxCacheSizeDictionaries;
	public int maxCacheSizeImpressions;
	public int maxCacheSizeSegments;
	public int maxCacheSizeImages;
	public int maxQueueSizePayloads;
	public int maxQueueSizeSession;
	public String supportWebsite;
	public String homePage;
	public String startPage;
	public int applicationId;

	public AndroidConfigParameters (Resources inResources) throws Exception
	{
		Properties p = new Properties();
		// The stream is closed in finally even when load throws, and that exception then leaves
		// the constructor.
		InputStream in = inResources.openRawResource(R.raw.config);
		try
		{
			p.load(in);
		}
		finally
		{
			in.close();
		}
		serverAddress = p.getProperty("serverAddress", "127.0.0.1").trim();
		serverPort = number(p, "serverPort", 10);
		// With radix 16, "FF8000" gives 16744448. An eight-digit value above 7FFFFFFF does not fit
		// an int, so it fails to parse.
		splashBackgroundColour = number(p, "splashBackgroundColour", 16);
		splashTextColour = number(p, "splashTextColour", 16);
		maxCacheSizeDictionaries = number(p, "maxCacheSizeDictionaries", 10);
		maxCacheSizeImpressions = number(p, "maxCacheSizeImpressions", 10);
		maxCacheSizeSegments = number(p, "maxCacheSizeSegments", 10);
		maxCacheSizeImages = number(p, "maxCacheSizeImages", 10);
		maxQueueSizePayloads = number(p, "maxQueueSizePayloads", 10);
		maxQueueSizeSession = number(p, "maxQueueSizeSession", 10);
		supportWebsite = p.getProperty("supportWebsite");
		homePage = p.getProperty("homePage");
		startPage = p.getProperty("startPage");
		applicationId = number(p, "applicationId", 10);
	}

	// A missing or malformed number fails the start, as the configuration is part of the build.
	private static int number (Properties inProps, String inKey, int inRadix)
	{
		// For a missing key, getProperty returns null and trim throws NullPointerException. Spaces
		// around the value are removed before parsing, so " 8080 " gives 8080.
		return Integer.parseInt(inProps.getProperty(inKey).trim(), inRadix);
	}
}
