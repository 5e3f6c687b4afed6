package net.belralia.client;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

/**
 * Holds the application state and builds the client: engine, UI engine, heartbeat timer and
 * recovery. It follows the host activity's life cycle, shuts the client down and hands a text
 * entry result to the engine once the main screen is back.
 */
public class Controller
{
	private static final int COMMS_PRIORITY = Thread.NORM_PRIORITY;
	private static final int STORAGE_PRIORITY = Thread.NORM_PRIORITY - 1;
	private static final int UI_PRIORITY = Thread.NORM_PRIORITY - 1;

	private IPlatformController platform;
	private IMainCanvas mainCanvas;

	private Engine engine;
	private UIEngine uiEngine;
	private HeartbeatTimer heartbeat;
	private RecoverySys recovery;

	private volatile int state = ClientEnumerations.APPLICATION_NONE;
	// state to return to when a pause without inactivation ends
	private int stateBeforePause;
	private boolean firstRenderAchieved;
	private volatile boolean paused;
	// set from a reset's trip to its end (or the next page after a resync)
	private volatile boolean resetRunning;

	// a text entry result waiting for the main screen
	private NavigationEvent delayedEvent = new NavigationEvent();

	public Controller(IPlatformController aPlatform, IMainCanvas aMainCanvas)
	{
		platform = aPlatform;
		mainCanvas = aMainCanvas;
	}

	public void start()
	{
		setState(ClientEnumerations.APPLICATION_INITIALISING);
		try
		{
			EnvironmentDesciptor env = platform.setupEnvironment(COMMS_PRIORITY, STORAGE_PRIORITY);
			engine = new Engine(platform, env, mainCanvas);
			uiEngine = new UIEngine(this, engine, mainCanvas, platform, UI_PRIORITY);
			heartbeat = new HeartbeatTimer(engine, uiEngine);
			recovery = new RecoverySys(this, engine, heartbeat, uiEngine);
			heartbeat.setRecoverySys(recovery);
			engine.setUp(uiEngine, recovery, heartbeat);
			platform.setControllerDelegator(this);
			recovery.initialise();
			uiEngine.initialise();
			engine.initialise();
		}
		catch (BiNuException e)
		{
			startFailed(e);
		}
		catch (OutOfMemoryError e)
		{
			if (recovery == null)
			{
				throw e;
			}
			recovery.onOutOfMemoryError(e);
		}
		catch (RuntimeException e)
		{
			startFailed(new BiNuException(ErrorCodes.ERROR_INITIALISATION_FAILURE, e.toString()));
		}
	}

	private void startFailed(BiNuException aException)
	{
		if (recovery == null)
		{
			throw new IllegalStateException("client start failed: " + aException.getCode(), aException);
		}
		recovery.onBiNuException(aException);
	}

	private void setState(int aState)
	{
		state = aState;
		if (engine != null)
		{
			engine.onClientStateChanged(aState);
		}
	}

	public int getState()
	{
		return state;
	}

	public Engine getEngine()
	{
		return engine;
	}

	public UIEngine getUIEngine()
	{
		return uiEngine;
	}

	public IRecoverySys getRecoverySys()
	{
		return recovery;
	}

	public void onFirstRenderAchieved()
	{
		firstRenderAchieved = true;
		if (state == ClientEnumerations.APPLICATION_INITIALISING)
		{
			setState(ClientEnumerations.APPLICATION_STARTED);
			platform.platformStarted(0);
		}
		engine.onFirstRenderAchieved();
	}

	public boolean isStartingUp()
	{
		return state == ClientEnumerations.APPLICATION_NONE || state == ClientEnumerations.APPLICATION_INITIALISING;
	}

	public boolean isShowingTextEntry()
	{
		return uiEngine != null && uiEngine.isShowingTextEntry();
	}

	/**
	 * True while a reset runs; input is ignored then.
	 */
	public boolean isResetting()
	{
		return resetRunning || (uiEngine != null && uiEngine.isResetting());
	}

	public void onNavigateBack(int aImpressionId)
	{
		try
		{
			// loading state first: a cached page may be shown inside requestImpression
			uiEngine.onRequestImpression();
			engine.requestImpression(aImpressionId, true);
		}
		catch (BiNuException e)
		{
			recovery.onBiNuException(e);
		}
	}

	/**
	 * The local back stack is empty; UIEngine asks the engine for the server's copy right after
	 * this call, so here only the user activity is recorded.
	 */
	public void onRequestBackStack()
	{
		uiEngine.onActivity();
	}

	public void onResetTripped()
	{
		resetRunning = true;
		// a text entry result belongs to the state being reset
		delayedEvent.reset();
	}

	public void startSystemReset()
	{
		resetRunning = true;
	}

	public void endSystemReset()
	{
		resetRunning = false;
	}

	/**
	 * A page is on screen again, so any reset (also a resync, which has no end call) is over.
	 */
	void onImpressionShown()
	{
		resetRunning = false;
		// a text entry result held over a reconnection goes now
		if (!paused)
		{
			submitDelayedTextEntry();
		}
	}

	/**
	 * The connection failed while the text entry screen was up: the session is ended and taken
	 * up again once the main screen is back (at once if it already is).
	 */
	public void onInactivatedByServer()
	{
		// off the caller's (comms) thread, which the comms shut-down stops
		new Thread("Inactivation")
		{
			@Override
			public void run()
			{
				synchronized (Controller.this)
				{
					if (state == ClientEnumerations.APPLICATION_INACTIVE || isStopped())
					{
						return;
					}
					inactivate();
					if (!paused)
					{
						reactivate();
					}
				}
			}
		}.start();
	}

	private boolean isStopped()
	{
		return state == ClientEnumerations.APPLICATION_STOPPED || state == ClientEnumerations.APPLICATION_SHUTDOWN_COMPLETED
			|| state == ClientEnumerations.APPLICATION_STOP_ERROR;
	}

	private void inactivate()
	{
		// the comms are stopped on purpose: nothing to recover from
		recovery.shutDown();
		heartbeat.shutDown();
		stopComms(false);
		setState(ClientEnumerations.APPLICATION_INACTIVE);
	}

	/**
	 * Logs out (aLogout) and stops the comms, whose send queue gets a last flush, before the socket
	 * closes. They write on the caller's thread, so they run on a thread of their own, waited for:
	 * Android refuses the network on the main thread.
	 */
	private void stopComms(final boolean aLogout)
	{
		Thread comms = new Thread("StopComms")
		{
			@Override
			public void run()
			{
				if (aLogout)
				{
					try
					{
						engine.sendLogout();
					}
					catch (BiNuException e)
					{
					}
				}
				try
				{
					engine.shutDownCommsSys();
				}
				catch (BiNuException e)
				{
				}
			}
		};
		comms.start();
		try
		{
			comms.join();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private void reactivate()
	{
		recovery.resume();
		setState(firstRenderAchieved ? ClientEnumerations.APPLICATION_STARTED : ClientEnumerations.APPLICATION_INITIALISING);
		uiEngine.resume();
		try
		{
			engine.resume();
		}
		catch (BiNuException e)
		{
			recovery.onBiNuException(e);
		}
	}

	public synchronized void onActivityPaused()
	{
		paused = true;
		if (engine == null || isStopped() || state == ClientEnumerations.APPLICATION_INACTIVE
			|| state == ClientEnumerations.APPLICATION_PAUSED)
		{
			return;
		}
		if (uiEngine.isDisplayingError())
		{
			// the engine is shut down already
			setState(ClientEnumerations.APPLICATION_STOP_ERROR);
		}
		else if (!isShowingTextEntry() && platform.supportsInactivation())
		{
			inactivate();
		}
		else
		{
			// the text entry screen is ours: keep the session
			stateBeforePause = state;
			setState(ClientEnumerations.APPLICATION_PAUSED);
		}
	}

	public synchronized void onActivityResumed()
	{
		paused = false;
		if (state == ClientEnumerations.APPLICATION_INACTIVE)
		{
			reactivate();
		}
		else if (state == ClientEnumerations.APPLICATION_PAUSED)
		{
			setState(stateBeforePause);
		}
		submitDelayedTextEntry();
	}

	public void onActivityDestroyed()
	{
		shutDown();
	}

	/**
	 * Keeps the text entry result until the main screen is back.
	 */
	public synchronized void onTextEntryResult(int aImprId, boolean aIsAction, byte[] aFieldTypes, String[] aValues)
	{
		synchronized (delayedEvent)
		{
			delayedEvent.setTextEntrySubmissionEvent(aImprId, aIsAction, aFieldTypes, aValues);
		}
		if (!paused)
		{
			submitDelayedTextEntry();
		}
	}

	private void submitDelayedTextEntry()
	{
		int id;
		boolean isAction;
		byte[] types;
		String[] values;
		// also called on the comms thread (onImpressionShown)
		synchronized (delayedEvent)
		{
			// held while the session is taken up again (the next page shown sends it)
			if (!delayedEvent.isTextEntrySubmissionEvent() || engine == null || !engine.isOnline())
			{
				return;
			}
			id = delayedEvent.getTargetId();
			isAction = delayedEvent.actionKeyPressed();
			types = delayedEvent.getFieldTypes();
			values = delayedEvent.getValues();
			delayedEvent.reset();
		}
		if (isResetting() || isStopped())
		{
			return;
		}
		platform.submitTextEntry(id, isAction, types, values);
		try
		{
			engine.submitTextEntry(id, isAction, types, values);
		}
		catch (BiNuException e)
		{
			recovery.onBiNuException(e);
		}
	}

	/**
	 * Logs out, stops engine and UI and ends the platform side. Runs once.
	 */
	public void shutDown()
	{
		synchronized (this)
		{
			if (state == ClientEnumerations.APPLICATION_STOPPED || state == ClientEnumerations.APPLICATION_SHUTDOWN_COMPLETED)
			{
				return;
			}
			setState(ClientEnumerations.APPLICATION_STOPPED);
		}
		if (engine != null)
		{
			recovery.shutDown();
			heartbeat.shutDown();
			try
			{
				engine.onShutDownStarted();
			}
			catch (BiNuException e)
			{
			}
			stopComms(true);
			try
			{
				engine.shutDownStorageSys(false);
				engine.onShutDownCompleted();
			}
			catch (BiNuException e)
			{
			}
			uiEngine.shutDown();
		}
		setState(ClientEnumerations.APPLICATION_SHUTDOWN_COMPLETED);
		platform.platformShutDown();
	}
}
