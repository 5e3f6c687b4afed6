package net.belralia.client;

import net.belralia.shared.ClientEnumerations;

/**
 * Counters kept while the client runs, answered to the server's statistics query. The counters
 * are plain statics that the comms, UI and recovery code increment; a reset starts them afresh.
 */
public class Statistics
{
	// Comms
	public static long numberPacketsReceived;
	public static long numberBytesReceived;
	public static long numberPacketsSent;
	public static long numberBytesSent;
	public static long numberCommsWrites;
	public static long totalTimeCommsWrites;
	public static long numberCommsReads;
	public static long totalTimeCommsReads;

	// Resets and errors
	public static long numberServerResets;
	public static long numberClientResets;
	public static long numberOOMErrors;

	// Pages and resources
	public static long numberPagesNavigatedTo;
	public static long numberResourceRequests;

	// Images
	public static long numberImageInflations;
	public static long totalTimeImageInflations;
	public static long numberImageInflationsFailed;

	public static long sessionStartTime = System.currentTimeMillis();
	public static long lastActivityTime = sessionStartTime;

	private static final long MAX_VALUE = 0xFFFFFF;	// values travel in 24 bits

	private Statistics()
	{
	}

	public static synchronized void reset()
	{
		numberPacketsReceived = numberBytesReceived = 0;
		numberPacketsSent = numberBytesSent = 0;
		numberCommsWrites = totalTimeCommsWrites = 0;
		numberCommsReads = totalTimeCommsReads = 0;
		// the reset and out-of-memory counts survive: they are counted just before this reset
		numberPagesNavigatedTo = numberResourceRequests = 0;
		numberImageInflations = totalTimeImageInflations = numberImageInflationsFailed = 0;
		sessionStartTime = System.currentTimeMillis();
		lastActivityTime = sessionStartTime;
	}

	/**
	 * Records the time of the user's latest interaction.
	 */
	public static void resetActivityTime()
	{
		lastActivityTime = System.currentTimeMillis();
	}

	private static int[] row(int aStatId, long aValue)
	{
		return new int[] { aStatId, (int)Math.max(0, Math.min(aValue, MAX_VALUE)) };
	}

	/**
	 * The {STAT_*, value} rows answered to a statistics query. Times are in milliseconds except
	 * the session duration (seconds); memory is in kilobytes.
	 */
	public static synchronized int[][] getStatistics()
	{
		Runtime rt = Runtime.getRuntime();
		return new int[][] {
			row(ClientEnumerations.STAT_NUM_PACKETS_RECEIVED, numberPacketsReceived),
			row(ClientEnumerations.STAT_NUM_BYTES_RECEIVED, numberBytesReceived),
			row(ClientEnumerations.STAT_NUM_PACKETS_SENT, numberPacketsSent),
			row(ClientEnumerations.STAT_NUM_BYTES_SENT, numberBytesSent),
			row(ClientEnumerations.STAT_NUM_COMMS_WRITES, numberCommsWrites),
			row(ClientEnumerations.STAT_TOTAL_TIME_COMMS_WRITES, totalTimeCommsWrites),
			row(ClientEnumerations.STAT_NUM_COMMS_READS, numberCommsReads),
			row(ClientEnumerations.STAT_TOTAL_TIME_COMMS_READS, totalTimeCommsReads),
			row(ClientEnumerations.STAT_SESSION_DURATION, (System.currentTimeMillis() - sessionStartTime) / 1000),
			row(ClientEnumerations.STAT_NUM_SERVER_RESETS, numberServerResets),
			row(ClientEnumerations.STAT_NUM_CLIENT_RESETS, numberClientResets),
			row(ClientEnumerations.STAT_TOTAL_MEMORY, rt.totalMemory() >> 10),
			row(ClientEnumerations.STAT_AVAILABLE_MEMORY, rt.freeMemory() >> 10),
			row(ClientEnumerations.STAT_MAX_MEMORY, rt.maxMemory() >> 10),
			row(ClientEnumerations.STAT_NUM_OUT_OF_MEMORY_ERRORS, numberOOMErrors),
			row(ClientEnumerations.STAT_NUM_PAGES_NAVIGATED, numberPagesNavigatedTo),
			row(ClientEnumerations.STAT_NUM_RESOURCE_REQUESTS, numberResourceRequests),
			row(ClientEnumerations.STAT_NUM_IMAGE_INFLATIONS, numberImageInflations),
			row(ClientEnumerations.STAT_TOTAL_TIME_IMAGE_INFLATIONS, totalTimeImageInflations),
			row(ClientEnumerations.STAT_NUM_IMAGE_INFLATIONS_FAILED, numberImageInflationsFailed)
		};
	}
}
