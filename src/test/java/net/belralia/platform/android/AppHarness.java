package net.belralia.platform.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import net.belralia.client.Controller;
import net.belralia.client.Engine;
import net.belralia.client.HeartbeatTimer;
import net.belralia.client.UIEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import pageserver.PageServer;

/**
 * Runs the program as the host would: the stand-in server on the config file's port, then
 * biNuMainActivity, which does all the wiring. Tests drive it with keys and touches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHarness
{
	protected static final long WAIT_MS = 20000;

	protected PageServer server;
	protected ActivityController<biNuMainActivity> activity;

	public static int configPort() throws Exception
	{
		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream("res/raw/config.properties"))
		{
			config.load(in);
		}
		return Integer.parseInt(config.getProperty("serverPort").trim());
	}

	@Before
	public void startServer() throws Exception
	{
		server = new PageServer(configPort(), new File("stubs/pages.txt"));
		server.start();
	}

	@After
	public void stopAll()
	{
		try
		{
			if (activity != null && !activity.get().isDestroyed())
			{
				activity.pause().stop().destroy();
				idle();
			}
		}
		finally
		{
			if (server != null)
			{
				server.stop();
			}
			HeartbeatTimer.BEAT_PERIOD = 30000;
			HeartbeatTimer.REQUEST_TIMEOUT = 15000;
			HeartbeatTimer.RESET_ACK_TIMEOUT = 10000;
		}
	}

	/** Stops the stand-in and listens on its port instead, for a test that plays the server. */
	protected ServerSocket listenInsteadOfServer() throws Exception
	{
		server.stop();
		ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), configPort()));
		return socket;
	}

	/** Launches the app and waits for the start page to be drawn in full. */
	protected void launch()
	{
		activity = Robolectric.buildActivity(biNuMainActivity.class).setup();
		waitForPage(server.pageId("home"));
	}

	protected biNuApp app()
	{
		return (biNuApp)RuntimeEnvironment.getApplication();
	}

	protected Controller controller()
	{
		return app().getController();
	}

	protected Engine engine()
	{
		return controller().getEngine();
	}

	protected UIEngine ui()
	{
		return controller().getUIEngine();
	}

	protected MainView view()
	{
		return (MainView)((ViewGroup)activity.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The error message the main view shows, or null. */
	protected String shownError()
	{
		try
		{
			java.lang.reflect.Field f = MainView.class.getDeclaredField("errorMessage");
			f.setAccessible(true);
			return (String)f.get(view());
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper and, as the display would, draws the main view if it is laid out. */
	protected void idle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		if (activity != null && !activity.get().isDestroyed() && view() != null && view().getWidth() > 0)
		{
			capture();
		}
	}

	/** Runs the main looper until aCondition holds; fails after WAIT_MS. */
	protected void waitUntil(String aWhat, BooleanSupplier aCondition)
	{
		long end = System.currentTimeMillis() + WAIT_MS;
		while (true)
		{
			idle();
			if (aCondition.getAsBoolean())
			{
				return;
			}
			assertTrue("timed out waiting for " + aWhat, System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/** Waits until page aId is the current page and drawn in full. */
	protected void waitForPage(int aId)
	{
		// held over a few draws: the UI engine reports the page displayed a moment before it clears
		// the previous page's full render
		int[] seen = {0};
		waitUntil("page " + aId, () -> (controller() != null && engine() != null && engine().getCurrentImpressionId() == aId
				&& ui().getUIState() == UIEngine.UI_STATE_DISPLAYING_IMPRESSION && ui().isImpressionFullyRendered() ? ++seen[0] : (seen[0] = 0)) >= 3);
	}

	/** Waits until the server has received a line starting with aPrefix, and returns it. */
	protected String waitForReceived(String aPrefix)
	{
		String[] line = new String[1];
		waitUntil("server line " + aPrefix, () ->
		{
			try
			{
				return (line[0] = server.awaitReceived(aPrefix, 1)) != null;
			}
			catch (InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		});
		return line[0];
	}

	protected void key(int aKeyCode)
	{
		MainView v = view();
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, aKeyCode));
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, aKeyCode));
		idle();
	}

	protected void touch(int aX, int aY)
	{
		MainView v = view();
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, aX, aY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, aX, aY, 0));
		idle();
	}

	protected Bitmap capture()
	{
		MainView v = view();
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The next activity the app started (by the main activity or the application), or null. */
	protected Intent nextStarted()
	{
		Intent i = shadowOf(app().getMainActivity() != null ? app().getMainActivity() : activity.get()).getNextStartedActivity();
		return i != null ? i : shadowOf(app()).getNextStartedActivity();
	}
}
