package net.belralia.client;

import java.util.Timer;
import java.util.TimerTask;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ErrorCodes;

/**
 * The client's one timer thread: the ping beat, the request time-outs and the steps of a reset,
 * a destructive resync (DRS) or a shut-down that RecoverySys schedules. Timer tasks call out
 * without holding this object's lock.
 */
public class HeartbeatTimer
{
	// Periods in milliseconds; not final so that tests can shorten them.
	public static long BEAT_PERIOD = 30000;
	public static long REQUEST_TIMEOUT = 15000;
	public static long RESET_ACK_TIMEOUT = 10000;
	public static long RESET_DELAY = 100;

	private static final int TASK_BEAT = 0;
	private static final int TASK_RESET = 1;
	private static final int TASK_RESET_ACK = 2;
	private static final int TASK_DRS = 3;
	private static final int TASK_SHUTDOWN = 4;
	private static final int TASK_IMPRESSION_REQUEST = 5;
	private static final int TASK_BACKSTACK_REQUEST = 6;

	private Engine engine;
	private UIEngine uiEngine;
	private IRecoverySys recovery;

	private Timer timer;
	private Task[] tasks = new Task[7];

	private int pingId;
	private boolean pingOutstanding;

	private class Task extends TimerTask
	{
		private int kind;

		Task(int aKind)
		{
			kind = aKind;
		}

		@Override
		public void run()
		{
			fire(this);
		}
	}

	public HeartbeatTimer(Engine aEngine, UIEngine aUIEngine)
	{
		engine = aEngine;
		uiEngine = aUIEngine;
	}

	public void setRecoverySys(IRecoverySys aRecovery)
	{
		recovery = aRecovery;
	}

	/**
	 * Replaces any task of the same kind. A period of 0 runs the task once.
	 */
	private synchronized void schedule(int aKind, long aDelay, long aPeriod)
	{
		cancel(aKind);
		if (timer == null)
		{
			// created lazily, so the timer works again after shutDown
			timer = new Timer("HeartbeatTimer", true);
		}
		Task task = new Task(aKind);
		tasks[aKind] = task;
		if (aPeriod > 0)
		{
			timer.schedule(task, aDelay, aPeriod);
		}
		else
		{
			timer.schedule(task, aDelay);
		}
	}

	private synchronized void cancel(int aKind)
	{
		if (tasks[aKind] != null)
		{
			tasks[aKind].cancel();
			tasks[aKind] = null;
		}
	}

	private synchronized void startBeat()
	{
		pingOutstanding = false;
		schedule(TASK_BEAT, BEAT_PERIOD, BEAT_PERIOD);
	}

	private void fire(Task aTask)
	{
		int kind = aTask.kind;
		int id = -1;
		synchronized (this)
		{
			// a task replaced or cancelled while it waited to run does nothing
			if (tasks[kind] != aTask)
			{
				return;
			}
			if (kind != TASK_BEAT)
			{
				tasks[kind] = null;
			}
			else if (pingOutstanding)
			{
				// the last ping went unanswered: stop beating until the recovery restarts us
				cancel(TASK_BEAT);
				pingOutstanding = false;
			}
			else
			{
				pingId = (pingId + 1) & 0x1FF;
				pingOutstanding = true;
				id = pingId;
			}
		}

		switch (kind)
		{
			case TASK_BEAT:
				if (id == -1)
				{
					recovery.onBiNuException(new BiNuException(ErrorCodes.ERROR_REQUEST_TIMEOUT));
				}
				else
				{
					try
					{
						engine.sendPingRequest(id);
					}
					catch (BiNuException e)
					{
						recovery.onBiNuException(e);
					}
				}
				break;
			case TASK_RESET:
				recovery.executeResetSequence();
				break;
			case TASK_RESET_ACK:
				// RecoverySys ignores this once the acknowledgement has come; either way the
				// beat that tripReset stopped runs again (a DRS replaces it until it completes)
				recovery.onResetAcknowledgementFailed();
				synchronized (this)
				{
					if (tasks[TASK_DRS] == null && tasks[TASK_SHUTDOWN] == null)
					{
						startBeat();
					}
				}
				break;
			case TASK_DRS:
				try
				{
					engine.destructiveResync();
					recovery.onDRSCompleted();
				}
				catch (Throwable e)
				{
					recovery.onDRSFailed(e);
				}
				break;
			case TASK_SHUTDOWN:
				runShutdown();
				break;
			case TASK_IMPRESSION_REQUEST:
				recovery.onImpressionRequestTimeout();
				uiEngine.onImpressionRequestExpired();
				break;
			case TASK_BACKSTACK_REQUEST:
				recovery.onBackStackRequestTimeout();
				uiEngine.onBackStackRequestExpired();
				break;
		}
	}

	/**
	 * Stops the engine and leaves the UI (on its error screen) as it is.
	 */
	private void runShutdown()
	{
		// errors raised while the comms close must not start a recovery
		recovery.shutDown();
		shutDown();
		try
		{
			engine.shutDownCommsSys();
		}
		catch (Exception e)
		{
		}
		try
		{
			engine.shutDownStorageSys(false);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Starts the ping beat (after a successful login).
	 */
	public void start()
	{
		startBeat();
	}

	public synchronized void onPingReply(int aId)
	{
		// only the reply to the beat's own ping answers it (a bandwidth ping's carries the server's value)
		if (aId == pingId)
		{
			pingOutstanding = false;
		}
	}

	public void scheduleReset()
	{
		schedule(TASK_RESET, RESET_DELAY, 0);
	}

	public void startResetACKTimer()
	{
		schedule(TASK_RESET_ACK, RESET_ACK_TIMEOUT, 0);
	}

	public synchronized void scheduleDRS()
	{
		// no pings or request time-outs while the connection is rebuilt
		cancel(TASK_BEAT);
		cancel(TASK_IMPRESSION_REQUEST);
		cancel(TASK_BACKSTACK_REQUEST);
		schedule(TASK_DRS, RESET_DELAY, 0);
	}

	public void onDRSCompleted()
	{
		startBeat();
	}

	public void scheduleShutdown()
	{
		schedule(TASK_SHUTDOWN, RESET_DELAY, 0);
	}

	/**
	 * Tells the engine when a replaceable segment's time to live has ended; one task a segment,
	 * not cancelled by a reset.
	 */
	public synchronized void scheduleSegmentRefresh(final int aSegmentId, long aDelay)
	{
		if (timer == null)
		{
			timer = new Timer("HeartbeatTimer", true);
		}
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				engine.onSegmentExpired(aSegmentId);
			}
		}, aDelay);
	}

	public void startImpressionRequestTimer()
	{
		schedule(TASK_IMPRESSION_REQUEST, REQUEST_TIMEOUT, 0);
	}

	public void clearImpressionRequestTimer()
	{
		cancel(TASK_IMPRESSION_REQUEST);
	}

	public void startBackStackRequestTimer()
	{
		schedule(TASK_BACKSTACK_REQUEST, REQUEST_TIMEOUT, 0);
	}

	public void clearBackStackRequestTimer()
	{
		cancel(TASK_BACKSTACK_REQUEST);
	}

	/**
	 * Cancels everything scheduled except a shut-down.
	 */
	public synchronized void tripReset()
	{
		for (int i = 0; i < tasks.length; i++)
		{
			if (i != TASK_SHUTDOWN)
			{
				cancel(i);
			}
		}
		pingOutstanding = false;
	}

	/**
	 * Cancels everything and ends the timer thread; a later schedule starts a new one.
	 */
	public synchronized void shutDown()
	{
		for (int i = 0; i < tasks.length; i++)
		{
			cancel(i);
		}
		pingOutstanding = false;
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}
}
