package net.belralia.client;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import android.os.Handler;
import android.os.Looper;

import net.belralia.client.comms.CommsSys;
import net.belralia.client.comms.ICommsSocket;
import net.belralia.client.comms.ICommsSys;
import net.belralia.client.comms.PUPCommsPacket;
import net.belralia.client.comms.protocol.pup.BackstackPacket;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphPacket;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

/**
 * The client engine: owns the comms system, the storage, the caches and the back stack, logs in,
 * turns what the server sends into pages for the UI engine, answers server commands, and runs
 * the engine's part of a reset, a destructive resync (DRS), a resume and a shut-down.
 */
public class Engine implements IEngine
{
	// Glyphs have no AppParameters limit.
	private static final long GLYPH_CACHE_MAX_SIZE = 2L * 1024 * 1024;

	// How long a DRS waits for the new connection to reach the login.
	private static final long DRS_LOGIN_TIMEOUT = 20000;

	private static final int BACK_STACK_SIZE = 32;
	private static final int COLOUR_DEPTH = 8;

	private IPlatformController platform;
	private EnvironmentDesciptor env;
	private IMainCanvas mainCanvas;
	private UIEngine uiEngine;
	private IRecoverySys recovery;
	private HeartbeatTimer heartbeat;
	private ImpressionManager impressionManager;

	private IStorageSys storage;
	private volatile ICommsSys commsSys;

	private final Cache impressions = new Cache(ClientEnumerations.PARAM_TYPE_PAGE_CACHE_MAX_SIZE);
	private final Cache segments = new Cache(ClientEnumerations.PARAM_TYPE_SEGMENT_CACHE_MAX_SIZE);
	private final Cache dictionaries = new Cache(ClientEnumerations.PARAM_TYPE_DICTIONARY_CACHE_MAX_SIZE);
	private final Cache glyphs = new Cache(ClientEnumerations.PARAM_TYPE_GLYPH_CACHE_MAX_SIZE);
	private final Cache payloads = new Cache(ClientEnumerations.PARAM_TYPE_IMAGE_CACHE_MAX_SIZE);
	private final Cache images = new Cache(ClientEnumerations.PARAM_TYPE_IMAGE_CACHE_MAX_SIZE);

	// Navigation state, guarded by this.
	private final ADTStack backStack = new ADTStack(BACK_STACK_SIZE);
	private int currentImpressionId = -1;
	private int previousImpressionId = -1;
	private int requestedImpressionId = -1;
	private boolean requestIsBack;
	private boolean awaitingImpression;
	private boolean backStackRequested;
	private boolean navigated;
	private Impression pendingTextEntry;
	private boolean resetting;
	private boolean resetStarted;
	private boolean shuttingDown;

	// Login state, guarded by loginLock.
	private final Object loginLock = new Object();
	private boolean resetLogin;
	private boolean lastLoginWasReset;
	private boolean loginSent;
	private BiNuException commsFailure;
	private volatile boolean loggedIn;

	private long deviceId;
	private boolean firstStart;
	private boolean invalidOrientation;
	private int clientState;
	private int[][] statistics = new int[0][];

	public Engine(IPlatformController aPlatform, EnvironmentDesciptor aEnv, IMainCanvas aCanvas)
	{
		platform = aPlatform;
		env = aEnv;
		mainCanvas = aCanvas;
	}

	public void setUp(UIEngine aUIEngine, IRecoverySys aRecovery, HeartbeatTimer aHeartbeat)
	{
		uiEngine = aUIEngine;
		recovery = aRecovery;
		heartbeat = aHeartbeat;
	}

	void setImpressionManager(ImpressionManager aImpressionManager)
	{
		impressionManager = aImpressionManager;
	}

	public EnvironmentDesciptor getEnvironmentDescriptor()
	{
		return env;
	}

	public boolean hasTouchScreen()
	{
		return env.hasTouchScreen;
	}

	public long getDeviceId()
	{
		return deviceId;
	}

	public synchronized int getCurrentImpressionId()
	{
		return currentImpressionId;
	}

	public synchronized int getPreviousImpressionId()
	{
		return previousImpressionId;
	}

	public synchronized int getRequestedImpressionId()
	{
		return requestedImpressionId;
	}

	public void onClientStateChanged(int aState)
	{
		clientState = aState;
	}

	////////////////////////////////////////////////////////////////////////////
	// Start-up and login
	////////////////////////////////////////////////////////////////////////////

	public void initialise() throws BiNuException
	{
		storage = create(env.storageImpl, IStorageSys.class, ErrorCodes.ERROR_STORAGE_IMPL_NOT_FOUND,
			ErrorCodes.ERROR_STORAGE_IMPL_CREATION_FAILED);
		storage.initialise(platform);
		deviceId = storage.getDeviceId();
		firstStart = (deviceId == 0);

		ICommsSocket socket = create(env.commsSocketImpl, ICommsSocket.class, ErrorCodes.ERROR_SOCKET_IMPL_NOT_FOUND,
			ErrorCodes.ERROR_SOCKET_IMPL_CREATION_FAILED);
		commsSys = new CommsSys(this, socket, recovery);
		commsSys.startSystem();
	}

	private static <T> T create(String aClassName, Class<T> aType, int aNotFound, int aCreationFailed) throws BiNuException
	{
		Class<?> implementation;
		try
		{
			implementation = Class.forName(aClassName);
		}
		catch (ClassNotFoundException | RuntimeException | LinkageError e)
		{
			throw new BiNuException(aNotFound, String.valueOf(aClassName));
		}
		try
		{
			return aType.cast(implementation.getDeclaredConstructor().newInstance());
		}
		catch (ReflectiveOperationException | RuntimeException | LinkageError e)
		{
			throw new BiNuException(aCreationFailed, aClassName);
		}
	}

	public long getLoadId()
	{
		return storage == null ? 0 : storage.getLoadId();
	}

	public void onConnectAttemptStarted(boolean aIsRetry)
	{
		uiEngine.onConnectAttemptStarted(aIsRetry);
	}

	/**
	 * The pre-login is done (comms thread): keep the LoadId and log in.
	 */
	public void onConnected(long aLoadId) throws BiNuException
	{
		storage.setLoadId(aLoadId);
		uiEngine.onConnectedToServer();
		uiEngine.onLoginStarted();
		boolean reset;
		synchronized (loginLock)
		{
			reset = resetLogin;
			resetLogin = false;
		}
		sendLogin(reset);
		synchronized (loginLock)
		{
			lastLoginWasReset = reset;
			loginSent = true;
			loginLock.notifyAll();
		}
	}

	private void sendLogin(boolean aReset) throws BiNuException
	{
		int width = mainCanvas.getWidth() > 0 ? mainCanvas.getWidth() : env.screenWidth;
		int height = mainCanvas.getHeight() > 0 ? mainCanvas.getHeight() : env.screenHeight;
		// The page to open travels in userIdString.
		String page = firstStart ? env.startPageUrl : env.homePageUrl;
		long clientBuild = env.versionMajor * 1000000L + env.versionMinor * 1000L + env.versionBuild;
		TimeZone zone = TimeZone.getDefault();
		long now = System.currentTimeMillis();

		commsSys.sendLogin(env.serverAddress, storage.getLoadId(), deviceId, env.applicationId, false,
			width, height, 1, false, false, COLOUR_DEPTH, 0, 0, (byte)0, 0,
			page, env.versionBuild, clientBuild, env.locale, zone.getID(), width + "x" + height,
			env.hasTouchScreen, false, deviceId != 0 ? String.valueOf(deviceId) : null, now, zone.getOffset(now),
			false, "1.0", env.suppliedUserAgent != null ? env.suppliedUserAgent : env.platformIdentity, (short)width,
			false, null, aReset, false);
	}

	private void loginReplyReceived(PUPCommsPacket aReply) throws BiNuException
	{
		switch (aReply.iInt0)
		{
			case ClientEnumerations.LOGIN_RESPONSE_SUCCESS:
			case ClientEnumerations.LOGIN_RESPONSE_CONTINUE:
				deviceId = aReply.iLong0;
				storage.setDeviceId(deviceId);
				loggedIn = true;
				boolean reset;
				synchronized (loginLock)
				{
					reset = lastLoginWasReset;
				}
				// after a DRS the heartbeat restarts its own beat
				if (!reset)
				{
					heartbeat.start();
				}
				uiEngine.onEngineInitialisationCompleted();
				int current = getCurrentImpressionId();
				request(current != -1 ? current : aReply.iInt5, false, false);
				break;

			case ClientEnumerations.LOGIN_RESPONSE_SERVER_MESSAGE:
				String message = (aReply.iStrings != null && aReply.iStrings.length > 0) ? aReply.iStrings[0] : null;
				recovery.onBiNuException(new BiNuException(ErrorCodes.ERROR_SERVICE_UNAVAILABLE, message));
				break;

			default:
				recovery.onBiNuException(new BiNuException(ErrorCodes.ERROR_CONNECT_REQUIRED));
				break;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Receiving (comms thread)
	////////////////////////////////////////////////////////////////////////////

	public void impressionReceived(Impression aImpression) throws BiNuException
	{
		aImpression.prepare();
		impressions.put(aImpression.iId, aImpression, aImpression.totalSizeInBytes());
		boolean wasRequested;
		boolean isBack;
		synchronized (this)
		{
			if (resetting || shuttingDown)
			{
				return;
			}
			wasRequested = awaitingImpression && aImpression.iId == requestedImpressionId;
			if (!wasRequested && aImpression.iId != currentImpressionId)
			{
				// not asked for: kept for later
				return;
			}
			isBack = wasRequested && requestIsBack;
			awaitingImpression = false;
		}
		// RecoverySys calls into the engine under its own lock, so never call it holding ours
		if (wasRequested)
		{
			recovery.onRequestedImpressionReceived();
		}
		showImpression(aImpression, isBack);
	}

	public void segmentReceived(SegmentBase aSegment) throws BiNuException
	{
		segments.put(aSegment.iId, aSegment, aSegment.totalSizeInBytes());
		if (aSegment instanceof ReplaceableSegment && ((ReplaceableSegment)aSegment).iDurationType == ClientEnumerations.DURATION_TYPE_TTL
			&& ((ReplaceableSegment)aSegment).iDuration > 0)
		{
			// its time to live is in seconds; then it is asked for again
			heartbeat.scheduleSegmentRefresh(aSegment.iId, ((ReplaceableSegment)aSegment).iDuration * 1000L);
		}
		Impression textEntry;
		synchronized (this)
		{
			textEntry = pendingTextEntry;
			if (textEntry != null && firstSegmentId(textEntry) == aSegment.iId)
			{
				pendingTextEntry = null;
			}
			else
			{
				textEntry = null;
			}
		}
		if (textEntry != null)
		{
			showImpression(textEntry, false);
		}
		if (uiEngine.onSegmentReceived(aSegment))
		{
			uiEngine.onRequiredAssetReceived();
		}
	}

	/**
	 * Inflates the raw GLYPH packet and decodes its pixels: 2 bits per inner pixel, rows top-down,
	 * most significant bits first; value v becomes alpha v*85.
	 */
	public void glyphReceived(PUPRawPacket aRaw) throws BiNuException
	{
		PUPGlyphPacket packet = (PUPGlyphPacket)aRaw.inflate();
		Glyph glyph = new Glyph();
		glyph.initialise(packet);
		byte[] bits = packet.iData.iBytes;
		int count = packet.iInnerWidth * packet.iInnerHeight;
		for (int i = 0; i < count; i++)
		{
			int value = (bits[i >> 2] >> (6 - ((i & 3) << 1))) & 3;
			glyph.iData.setElement(i, (value * 85) << 24);
		}
		packet.reset();

		glyphs.put(glyph.iId, glyph, glyph.sizeInBytes());
		if (uiEngine.onGlyphReceived(glyph.iId))
		{
			uiEngine.onRequiredAssetReceived();
		}
	}

	public void dictionaryReceived(PUPDictPacket aDictionary) throws BiNuException
	{
		PUPDictPacket dictionary = aDictionary;
		if (aDictionary.isAddendum())
		{
			// merged into the one kept (or into an empty one)
			synchronized (dictionaries)
			{
				dictionary = getDictionary(aDictionary.iId);
				if (dictionary == null)
				{
					dictionary = new PUPDictPacket();
					dictionary.iId = aDictionary.iId;
					dictionary.iImgIds = new int[0];
				}
				dictionary.addAddendum(aDictionary);
			}
		}
		dictionaries.put(dictionary.iId, dictionary, dictionary.totalSizeInBytes());
		if (uiEngine.onDictionaryReceived(dictionary.iId))
		{
			uiEngine.onRequiredAssetReceived();
		}
	}

	public void imageReceived(PUPPayloadPacket aPayload) throws BiNuException
	{
		Img image = new Img(aPayload);
		images.put(aPayload.iId, image, aPayload.totalSizeInBytes());
		uiEngine.addInflationRequest(aPayload.iId, image);
		if (uiEngine.onImageReceived(aPayload))
		{
			uiEngine.onRequiredAssetReceived();
		}
	}

	public void textPayloadReceived(PUPPayloadPacket aPayload) throws BiNuException
	{
		payloads.put(aPayload.iId, aPayload, aPayload.totalSizeInBytes());
		if (uiEngine.onPayloadReceived(aPayload))
		{
			uiEngine.onRequiredAssetReceived();
		}
	}

	public void audioPayloadReceived(PUPPayloadPacket aPayload) throws BiNuException
	{
		payloads.put(aPayload.iId, aPayload, aPayload.totalSizeInBytes());
		play(aPayload);
	}

	/**
	 * The server's back stack (entries oldest first, so the last is on top) replaces ours; when
	 * the user asked for it, the page on top is opened.
	 */
	public void backStackReceived(BackstackPacket aPacket) throws BiNuException
	{
		int[] ids = new int[aPacket.iBackStack.getCapacity()];
		int count = 0;
		for (int id = aPacket.iBackStack.pop(); id != -1 && count < ids.length; id = aPacket.iBackStack.pop())
		{
			ids[count++] = id;
		}
		boolean navigate;
		synchronized (this)
		{
			backStack.reset();
			for (int i = count - 1; i >= 0; i--)
			{
				backStack.push(ids[i]);
			}
			navigate = backStackRequested;
			backStackRequested = false;
		}
		recovery.onBackStackReceived();
		if (!navigate)
		{
			return;
		}
		int id = getNextImpressionIdFromBackStack();
		if (id != -1)
		{
			requestImpression(id, true);
		}
		else
		{
			// nothing to go back to: the current page again
			Impression current = getImpression(getCurrentImpressionId());
			if (current != null)
			{
				uiEngine.onNewImpression(current, true);
			}
		}
	}

	/**
	 * Login reply and server commands.
	 */
	public void commsPacketReceived(PUPCommsPacket aPacket) throws BiNuException
	{
		switch (aPacket.iType)
		{
			case PUPPacket.LOGIN_REPLY:
				loginReplyReceived(aPacket);
				break;

			case PUPPacket.CONTROL:
				controlReceived(aPacket);
				break;

			case PUPPacket.RESET_COMMAND:
				if (aPacket.iBool0)
				{
					Statistics.numberServerResets++;
					recovery.onResetCommandReceived(aPacket.iInt0);
				}
				else
				{
					recovery.onResetAcknowledgementReceived();
				}
				break;

			case PUPPacket.IMPRESSION_PUSH:
				final String message = aPacket.iStrings != null ? aPacket.iStrings[0] : null;
				if (message != null && message.length() > 0)
				{
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						public void run()
						{
							platform.showInfoNote("", message);
						}
					});
				}
				// the server has something new for it (a page laid out again after a size change)
				request(aPacket.iInt0, false, false);
				break;

			case PUPPacket.PARAMETER_CMD:
				if (aPacket.iInt0 == ClientEnumerations.PARAM_SUB_TYPE_SET)
				{
					parameter(aPacket.iInt1, true, aPacket.iInt3);
				}
				else
				{
					int value = parameter(aPacket.iInt1, false, 0);
					if (value >= 0)
					{
						commsSys.sendParameter(aPacket.iInt1, Math.min(value, 0x1FFFF));
					}
				}
				break;

			case PUPPacket.STATISTIC_QUERY:
				captureStatistics();
				commsSys.sendStatistics(statistics);
				break;

			default:
				break;
		}
	}

	private void controlReceived(PUPCommsPacket aPacket) throws BiNuException
	{
		switch (aPacket.iSubType)
		{
			case PUPPacket.CTRL_PING_REPLY:
				heartbeat.onPingReply(aPacket.iInt0);
				break;

			case PUPPacket.CTRL_SEND_LOCATION:
				// env.supportsLocation is false
				sendErrorNotification(ErrorCodes.ERROR_LOCATION_GENERAL, "Location not supported", "location");
				break;

			case PUPPacket.CTRL_SEND_STATUS:
				sendStatusUpdate();
				break;

			case PUPPacket.CTRL_SERVER_BANDWIDTH_PING:
				sendPingRequest(aPacket.iInt0);
				break;

			default:
				break;
		}
	}

	/**
	 * Sets (aSet) and returns the AppParameters value of a PARAM_TYPE_* id; -1 for other ids.
	 */
	private int parameter(int aId, boolean aSet, int aValue)
	{
		switch (aId)
		{
			case ClientEnumerations.PARAM_TYPE_DICTIONARY_CACHE_MAX_SIZE:
				if (aSet) AppParameters.DICTIONARY_MAX_CACHE_SIZE = aValue;
				dictionaries.trim();
				return AppParameters.DICTIONARY_MAX_CACHE_SIZE;
			case ClientEnumerations.PARAM_TYPE_PAGE_CACHE_MAX_SIZE:
				if (aSet) AppParameters.PAGE_MAX_CACHE_SIZE = aValue;
				impressions.trim();
				return AppParameters.PAGE_MAX_CACHE_SIZE;
			case ClientEnumerations.PARAM_TYPE_SEGMENT_CACHE_MAX_SIZE:
				if (aSet) AppParameters.SEGMENT_MAX_CACHE_SIZE = aValue;
				segments.trim();
				return AppParameters.SEGMENT_MAX_CACHE_SIZE;
			case ClientEnumerations.PARAM_TYPE_IMAGE_CACHE_MAX_SIZE:
				if (aSet) AppParameters.IMAGE_MAX_CACHE_SIZE = aValue;
				images.trim();
				payloads.trim();
				return AppParameters.IMAGE_MAX_CACHE_SIZE;
			case ClientEnumerations.PARAM_TYPE_L2_IMAGE_QUEUE_MAX_SIZE:
				if (aSet) AppParameters.MAX_L2_IMAGE_QUEUE_SIZE = aValue;
				return AppParameters.MAX_L2_IMAGE_QUEUE_SIZE;
			case ClientEnumerations.PARAM_TYPE_L2_SESSION_QUEUE_MAX_SIZE:
				if (aSet) AppParameters.MAX_L2_SESSION_QUEUE_SIZE = aValue;
				return AppParameters.MAX_L2_SESSION_QUEUE_SIZE;
			default:
				return -1;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Navigation
	////////////////////////////////////////////////////////////////////////////

	public void requestImpression(int aImpId, boolean aIsBackRequest) throws BiNuException
	{
		request(aImpId, aIsBackRequest, true);
	}

	/**
	 * Shows the page from the cache when allowed (and it does not expire on use), else asks the
	 * server for it.
	 */
	private void request(int aId, boolean aIsBack, boolean aUseCache) throws BiNuException
	{
		Impression cached = aUseCache ? getImpression(aId) : null;
		if (cached != null && cached.iExpiresOnUse)
		{
			cached = null;
		}
		synchronized (this)
		{
			requestedImpressionId = aId;
			requestIsBack = aIsBack;
			awaitingImpression = (cached == null);
			// a back-stack request still outstanding is abandoned
			backStackRequested = false;
		}
		heartbeat.clearBackStackRequestTimer();
		uiEngine.onRequestImpression();
		if (cached != null)
		{
			// an outstanding request is abandoned: its time-out must not fail this page
			heartbeat.clearImpressionRequestTimer();
			showImpression(cached, aIsBack);
			return;
		}
		if (online())
		{
			commsSys.sendImpressionRequest(aId, aIsBack);
			heartbeat.startImpressionRequestTimer();
		}
	}

	/**
	 * A text entry page (sub type 16) goes to the platform's text entry once its segment is here;
	 * any other page replaces the one on screen.
	 */
	private void showImpression(Impression aImpression, boolean aIsBack) throws BiNuException
	{
		if (aImpression.iImpressionSubType == ClientEnumerations.IMPRESSION_TYPE_TEXT_ENTRY)
		{
			int segmentId = firstSegmentId(aImpression);
			if (segmentId != -1 && getSegment(segmentId) == null)
			{
				synchronized (this)
				{
					pendingTextEntry = aImpression;
				}
				short[] ids = { (short)segmentId };
				requestSegments(1, ids);
				return;
			}
			uiEngine.displayTextEntry(aImpression);
			// the form covers the current page, which stays current; the server still learns of it
			if (online())
			{
				commsSys.sendImpressionNavigationNotification(aImpression.iId, aIsBack);
			}
			return;
		}
		boolean sameAsCurrent = (aImpression.iId == getCurrentImpressionId());
		onImpressionPreNavigation(aImpression, aIsBack);
		uiEngine.onNewImpression(aImpression, sameAsCurrent);
		onImpressionPostNavigation(aIsBack);
	}

	private static int firstSegmentId(Impression aImpression)
	{
		int[] segs = aImpression.getSegmentInfo();
		return (segs != null && segs.length > 1) ? segs[1] : -1;
	}

	/**
	 * Forward navigation pushes the page being left on the back stack.
	 */
	public synchronized void onImpressionPreNavigation(Impression aImp, boolean aIsBackNav)
	{
		navigated = (aImp.iId != currentImpressionId);
		if (navigated)
		{
			if (!aIsBackNav && currentImpressionId != -1)
			{
				backStack.push(currentImpressionId);
			}
			previousImpressionId = currentImpressionId;
			currentImpressionId = aImp.iId;
		}
	}

	/**
	 * Tells the server which page is now shown (flag: back navigation).
	 */
	public void onImpressionPostNavigation(boolean aIsBackNav) throws BiNuException
	{
		int id;
		synchronized (this)
		{
			if (!navigated)
			{
				return;
			}
			navigated = false;
			id = currentImpressionId;
		}
		if (online())
		{
			commsSys.sendImpressionNavigationNotification(id, aIsBackNav);
		}
	}

	/**
	 * The page on top of the back stack (entries equal to the current page skipped), or -1.
	 */
	public synchronized int getNextImpressionIdFromBackStack()
	{
		int id = backStack.pop();
		while (id != -1 && id == currentImpressionId)
		{
			id = backStack.pop();
		}
		return id;
	}

	public void requestBackStack() throws BiNuException
	{
		int current;
		synchronized (this)
		{
			backStackRequested = true;
			current = Math.max(currentImpressionId, 0);
		}
		if (online())
		{
			commsSys.sendBackStackRequest(current);
			heartbeat.startBackStackRequestTimer();
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Resources
	////////////////////////////////////////////////////////////////////////////

	public void requestSegments(int aCount, short[] aSegList) throws BiNuException
	{
		if (online())
		{
			commsSys.sendSegmentRequests(aCount, aSegList);
			onRequested(ImpressionManager.SEGMENTS, aSegList, aCount);
		}
	}

	public void requestGlyphs(int aCount, short[] aGlyphSet) throws BiNuException
	{
		if (online())
		{
			commsSys.sendGlyphRequests(aCount, aGlyphSet);
			onRequested(ImpressionManager.GLYPHS, aGlyphSet, aCount);
		}
	}

	public void requestPayloads(int aCount, short[] aPayloadSet) throws BiNuException
	{
		if (online())
		{
			commsSys.sendPayloadRequests(aCount, aPayloadSet);
			onRequested(ImpressionManager.PAYLOADS, aPayloadSet, aCount);
		}
	}

	public void requestDictionaries(int aCount, short[] aDictSet) throws BiNuException
	{
		if (online())
		{
			commsSys.sendDictionaryRequests(aCount, aDictSet);
			onRequested(ImpressionManager.DICTIONARIES, aDictSet, aCount);
		}
	}

	/**
	 * Requests and notifications go out only once logged in: queued earlier, they would reach
	 * the server ahead of the pre-login of a new connection.
	 */
	private boolean online()
	{
		return loggedIn && commsSys != null;
	}

	public boolean isOnline()
	{
		return online();
	}

	private void onRequested(int aKind, short[] aIds, int aCount)
	{
		if (impressionManager != null)
		{
			impressionManager.onRequested(aKind, aIds, aCount);
		}
	}

	/**
	 * A replaceable segment's time to live has ended (timer thread).
	 */
	void onSegmentExpired(int aId)
	{
		try
		{
			if (impressionManager != null)
			{
				impressionManager.onSegmentExpired(aId);
			}
		}
		catch (BiNuException e)
		{
			recovery.onBiNuException(e);
		}
	}

	public Impression getImpression(int aId)
	{
		return (Impression)impressions.get(aId);
	}

	public SegmentBase getSegment(int aId)
	{
		return (SegmentBase)segments.get(aId);
	}

	public PUPDictPacket getDictionary(int aId)
	{
		return (PUPDictPacket)dictionaries.get(aId);
	}

	public Glyph getGlyph(int aId)
	{
		return (Glyph)glyphs.get(aId);
	}

	/**
	 * Text (and audio) payloads.
	 */
	public PUPPayloadPacket getPayload(int aId)
	{
		return (PUPPayloadPacket)payloads.get(aId);
	}

	/**
	 * The image, inflated here if the UI engine's worker has not done it yet.
	 */
	public Img getImage(int aImageId)
	{
		Img image = (Img)images.get(aImageId);
		if (image != null && image.iBitmap == null)
		{
			image.inflate();
		}
		return image;
	}

	boolean hasImage(int aImageId)
	{
		return images.get(aImageId) != null;
	}

	public void play(PUPPayloadPacket aPayload) throws BiNuException
	{
		mainCanvas.play(aPayload);
	}

	////////////////////////////////////////////////////////////////////////////
	// Notifications to the server
	////////////////////////////////////////////////////////////////////////////

	public void sendPingRequest(int aId) throws BiNuException
	{
		if (online())
		{
			commsSys.sendPingRequest(aId);
		}
	}

	public void sendStatusUpdate()
	{
		sendStatus(ClientEnumerations.STATUS_RSN_SERVER_COMMAND);
	}

	private void sendStatus(int aReason)
	{
		long[] status = { impressions.size(), segments.size(), dictionaries.size(), glyphs.size(), images.size(),
			payloads.size(), Runtime.getRuntime().freeMemory(), clientState };
		try
		{
			if (online())
			{
				commsSys.sendStatus(aReason, status);
			}
		}
		catch (BiNuException e)
		{
			recovery.onBiNuException(e);
		}
	}

	public void onFirstRenderAchieved()
	{
		if (env.sendStatus)
		{
			sendStatus(ClientEnumerations.STATUS_RSN_START_OF_SESSION);
		}
	}

	public void captureStatistics()
	{
		statistics = Statistics.getStatistics();
	}

	public void sendErrorNotification(int aErrCode, String aMsg, String aTitle)
	{
		if (online())
		{
			commsSys.sendErrorNotification(aErrCode, aMsg == null ? "" : aMsg, aTitle);
		}
	}

	/**
	 * An action submission waits for the server's answer page (pushed); a cancel shows the current
	 * page again. The wire flag is set for a cancel (Transmitter's isCancellation).
	 */
	public void submitTextEntry(int aImpressionId, boolean aIsAction, byte[] aFieldTypes, String[] aValues) throws BiNuException
	{
		if (!online())
		{
			return;
		}
		// the wire flag marks a cancellation
		commsSys.sendTextEntrySubmission(aImpressionId, !aIsAction, aFieldTypes, aValues);
		if (aIsAction)
		{
			uiEngine.onRequestImpression();
			heartbeat.startImpressionRequestTimer();
		}
		else
		{
			Impression current = getImpression(getCurrentImpressionId());
			if (current != null)
			{
				uiEngine.onNewImpression(current, true);
			}
		}
	}

	public void submitFileUploadNotification(int aSegmentId, int aMaxLen, String aMime, String aName) throws BiNuException
	{
		if (online())
		{
			commsSys.sendFileUploadNotification(aSegmentId, aMaxLen, aName, aMime);
		}
	}

	public void sendSegmentActionNotification(int aSegmentId) throws BiNuException
	{
		if (online())
		{
			commsSys.sendSegmentActionNotification(aSegmentId);
		}
	}

	public void sendPopupNavigationNotification(int aPopupImpressionId) throws BiNuException
	{
		if (online())
		{
			commsSys.sendPopupNavigationNotification(aPopupImpressionId);
		}
	}

	/**
	 * Reports a new view size; a landscape size is an invalid orientation for this portrait app.
	 */
	public void sizeChanged(int aWidth, int aHeight) throws BiNuException
	{
		if (aWidth <= 0 || aHeight <= 0)
		{
			return;
		}
		boolean invalid = aWidth > aHeight;
		// the error screen stays, in either orientation
		if (invalid != invalidOrientation && !uiEngine.isDisplayingError())
		{
			invalidOrientation = invalid;
			if (invalid)
			{
				uiEngine.onInvalidOrientationDetected();
			}
			else
			{
				uiEngine.onValidOrientationRestored();
			}
		}
		// no page is shown in landscape: a page laid out for it would replace the no-rotate image
		if (!invalid)
		{
			// pages kept were laid out for the old size
			impressions.clear();
		}
		if (online() && !invalid)
		{
			commsSys.sendSizeChangedNotification(aWidth, aHeight);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Reset, resync, resume and shut-down
	////////////////////////////////////////////////////////////////////////////

	public void tripReset()
	{
		synchronized (this)
		{
			resetting = true;
			awaitingImpression = false;
			pendingTextEntry = null;
		}
		ICommsSys comms = commsSys;
		if (comms != null)
		{
			comms.tripReset();
		}
	}

	public void startSystemReset(int aResetAction, int aResetReason) throws BiNuException
	{
		resetStarted = true;
		if (commsSys != null)
		{
			commsSys.startSystemReset(aResetAction, aResetReason);
		}
		clearCaches(aResetAction);
	}

	/**
	 * Tells the server the reset is done; it acknowledges with a RESET_COMMAND.
	 */
	public void endSystemReset(int aResetAction, int aResetReason) throws BiNuException
	{
		if (online())
		{
			commsSys.sendResetNotification(aResetAction, aResetReason);
		}
	}

	/**
	 * After an acknowledged reset the current page is asked for again.
	 */
	public void completeSystemReset()
	{
		synchronized (this)
		{
			resetting = false;
		}
		ICommsSys comms = commsSys;
		if (comms != null)
		{
			comms.completeSystemReset();
		}
		if (!resetStarted)
		{
			return;
		}
		resetStarted = false;
		int current = getCurrentImpressionId();
		try
		{
			if (loggedIn && current != -1)
			{
				request(current, false, true);
			}
		}
		catch (BiNuException e)
		{
			recovery.onBiNuException(e);
		}
	}

	/**
	 * RESET_ACTION_*: what the reset clears. Session data (pages, segments, dictionaries and the
	 * back stack) goes with every action but NONE.
	 */
	private void clearCaches(int aAction)
	{
		switch (aAction)
		{
			case ClientEnumerations.RESET_ACTION_NONE:
				return;
			case ClientEnumerations.RESET_ACTION_SESSION:
				break;
			case ClientEnumerations.RESET_ACTION_SESSION_AND_PAYLOAD:
				images.clear();
				payloads.clear();
				break;
			case ClientEnumerations.RESET_ACTION_SESSION_AND_GLYPH:
				glyphs.clear();
				break;
			default:
				images.clear();
				payloads.clear();
				glyphs.clear();
				break;
		}
		impressions.clear();
		segments.clear();
		dictionaries.clear();
		synchronized (this)
		{
			backStack.reset();
		}
	}

	/**
	 * Stops the comms, clears caches and stacks, connects again and logs in with bReset; returns
	 * once the login is sent (the reply then asks for the current page).
	 */
	public void destructiveResync() throws BiNuException
	{
		loggedIn = false;
		commsSys.stopSystem();
		clearCaches(ClientEnumerations.RESET_ACTION_ALL);
		synchronized (this)
		{
			resetting = false;
			resetStarted = false;
			awaitingImpression = false;
			backStackRequested = false;
			pendingTextEntry = null;
		}
		synchronized (loginLock)
		{
			loginSent = false;
			resetLogin = true;
			commsFailure = null;
			commsSys.startSystem();
			long end = System.currentTimeMillis() + DRS_LOGIN_TIMEOUT;
			try
			{
				while (!loginSent)
				{
					if (commsFailure != null)
					{
						throw commsFailure;
					}
					long left = end - System.currentTimeMillis();
					if (left <= 0)
					{
						commsSys.stopSystem();
						throw new BiNuException(ErrorCodes.ERROR_SOCKET_CONNECT);
					}
					loginLock.wait(left);
				}
			}
			catch (InterruptedException e)
			{
				throw new BiNuException(ErrorCodes.ERROR_SOCKET_INTERRUPTED);
			}
		}
	}

	/**
	 * The comms thread has ended on an error; a DRS waiting for its login fails at once.
	 */
	public void onCommsFailed(BiNuException aError)
	{
		synchronized (loginLock)
		{
			commsFailure = aError;
			loginLock.notifyAll();
		}
	}

	/**
	 * Connects again after an inactivation; the login reply shows the current page.
	 */
	public void resume() throws BiNuException
	{
		synchronized (this)
		{
			resetting = false;
			awaitingImpression = false;
		}
		loggedIn = false;
		commsSys.startSystem();
	}

	public void sendLogout() throws BiNuException
	{
		if (online())
		{
			try
			{
				commsSys.sendLogout();
			}
			catch (RuntimeException e)
			{
				// the logout goes out on the caller's thread; a failure leaves nothing to do
			}
		}
	}

	public void shutDownCommsSys() throws BiNuException
	{
		loggedIn = false;
		ICommsSys comms = commsSys;
		if (comms != null)
		{
			comms.stopSystem();
		}
	}

	public void shutDownStorageSys(boolean aPermanent) throws BiNuException
	{
		if (storage != null)
		{
			storage.shutDown(aPermanent);
		}
	}

	/**
	 * Pages arriving from now on are not shown.
	 */
	public synchronized void onShutDownStarted() throws BiNuException
	{
		shuttingDown = true;
	}

	public void onShutDownCompleted() throws BiNuException
	{
		clearCaches(ClientEnumerations.RESET_ACTION_ALL);
	}

	////////////////////////////////////////////////////////////////////////////
	// Caches
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Entries by id in access order: the least recently used go once the total size passes the
	 * AppParameters limit of the cache (the newest entry always stays).
	 */
	private static final class Cache
	{
		private final int parameterId;
		private final LinkedHashMap<Integer, Object[]> entries = new LinkedHashMap<Integer, Object[]>(16, 0.75f, true);
		private long total;

		Cache(int aParameterId)
		{
			parameterId = aParameterId;
		}

		synchronized Object get(int aId)
		{
			Object[] entry = entries.get(aId);
			return entry == null ? null : entry[0];
		}

		synchronized void put(int aId, Object aItem, long aSize)
		{
			Object[] old = entries.remove(aId);
			if (old != null)
			{
				total -= (Long)old[1];
			}
			entries.put(aId, new Object[] { aItem, aSize });
			total += aSize;
			trim();
		}

		synchronized void trim()
		{
			long max;
			switch (parameterId)
			{
				case ClientEnumerations.PARAM_TYPE_DICTIONARY_CACHE_MAX_SIZE: max = AppParameters.DICTIONARY_MAX_CACHE_SIZE; break;
				case ClientEnumerations.PARAM_TYPE_PAGE_CACHE_MAX_SIZE: max = AppParameters.PAGE_MAX_CACHE_SIZE; break;
				case ClientEnumerations.PARAM_TYPE_SEGMENT_CACHE_MAX_SIZE: max = AppParameters.SEGMENT_MAX_CACHE_SIZE; break;
				case ClientEnumerations.PARAM_TYPE_IMAGE_CACHE_MAX_SIZE: max = AppParameters.IMAGE_MAX_CACHE_SIZE; break;
				default: max = GLYPH_CACHE_MAX_SIZE; break;
			}
			Iterator<Object[]> it = entries.values().iterator();
			while (total > max && entries.size() > 1 && it.hasNext())
			{
				total -= (Long)it.next()[1];
				it.remove();
			}
		}

		synchronized long size()
		{
			return total;
		}

		synchronized void clear()
		{
			entries.clear();
			total = 0;
		}
	}
}
