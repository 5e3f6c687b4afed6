/*
 * Drops the connection or injects errors into the running app, then checks recovery through the
 * server's recorded messages and the UI state. Reflection reaches Engine's commsSys and CommsSys's
 * socket. This lets one test swap in a socket whose reads throw and another call the comms error
 * callbacks from new threads. A resync shows as a LOGIN ending reset=true, and a login after the
 * app went inactive shows as reset=false.
 */
package net.belralia.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import java.lang.reflect.Field;

import net.belralia.client.comms.CommsSys;
import net.belralia.client.comms.ICommsSocket;
import net.belralia.platform.android.AppHarness;
import net.belralia.platform.android.TextEntryActivity;
import net.belralia.platform.android.binufacebook.R;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Recovery from the running app: a lost connection, a failed resync, a comms error under the
 * text entry screen, and errors on the client's own threads.
 */
public class RecoveryTest extends AppHarness
{
	@Test
	public void droppedConnectionResyncsAndReloadsThePage()
	{
		launch();
		key(KeyEvent.KEYCODE_1);
		int text = server.pageId("text");
		waitForPage(text);
		// the second drop shows the first resync ended (onDRSCompleted: errors are taken again)
		for (int drop = 0; drop < 2; drop++)
		{
			server.clearReceived();
			server.dropConnection();
			// Each drop must lead to a login marked as a reset, followed by a request to reload
			// the current page.
			assertTrue(waitForReceived("LOGIN ").endsWith("reset=true"));
			waitForReceived("IMPRESSION_REQUEST " + text);
			waitForPage(text);
		}
	}

	@Test
	public void failedResyncShowsUnrecoverableError()
	{
		launch();
		// With the server gone, the resync cannot connect and the app ends at its error screen.
		server.stop();
		waitUntil("error screen", () -> ui().isDisplayingError());
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		Intent[] help = new Intent[1];
		// Polls until an activity start is recorded, storing the intent for the assertion.
		waitUntil("support website", () -> (help[0] = nextStarted()) != null);
		// A failed resync gives code 603, unlike the 602 that CommsTest gets for a start-up
		// failure.
		assertTrue(help[0].getDataString(), help[0].getDataString().contains("cd=603"));
	}

	@Test
	public void resyncFailsAtOnceWhenItsCommsThreadDiesOfARuntimeException() throws Exception
	{
		launch();
		Field f = Engine.class.getDeclaredField("commsSys");
		f.setAccessible(true);
		CommsSys comms = (CommsSys)f.get(engine());
		Field s = CommsSys.class.getDeclaredField("socket");
		s.setAccessible(true);
		// The original socket is kept so the wrapper forwards connect, transmit and close to it;
		// only read behaves differently.
		ICommsSocket socket = (ICommsSocket)s.get(comms);
		// the reads of the resync's connection fail
		s.set(comms, new ICommsSocket()
		{
			public void connect(CommsSys aCommsSys, String aHost, int aPort) throws BiNuException
			{
				socket.connect(aCommsSys, aHost, aPort);
			}

			public void transmit(byte[] aBytes, int aLength)
			{
				socket.transmit(aBytes, aLength);
			}

			public int read(byte[] aBuffer, int aOffset, int aLength)
			{
				// An unchecked exception, not a BiNuException, so the runtime-failure path of the
				// comms thread is what gets exercised.
				throw new IllegalStateException("read");
			}

			public void close()
			{
				socket.close();
			}
		});
		long dropped = System.currentTimeMillis();
		server.dropConnection();
		waitUntil("error screen", () -> ui().isDisplayingError());
		// The error must appear within 10 seconds of the drop, which rules out waiting for the
		// resync's login time-out.
		assertTrue("not after the resync's login time-out", System.currentTimeMillis() - dropped < 10000);
	}

	@Test
	public void commsErrorUnderTextEntryEndsSessionAndSubmitsAfterReconnecting()
	{
		launch();
		key(KeyEvent.KEYCODE_3);
		Intent[] form = new Intent[1];
		waitUntil("text entry", () -> (form[0] = nextStarted()) != null);
		// the text entry screen covers the main one
		activity.pause();
		server.clearReceived();
		server.dropConnection();
		// The session must already be inactive before the form is submitted.
		waitUntil("inactive", () -> controller().getState() == ClientEnumerations.APPLICATION_INACTIVE);
		Activity entry = Robolectric.buildActivity(TextEntryActivity.class, form[0]).setup().get();
		entry.findViewById(R.id.textentryaction).performClick();
		// Hands the form's result to the main activity, as the platform would for a
		// started-for-result activity.
		shadowOf(activity.get()).receiveResult(form[0], Activity.RESULT_OK, shadowOf(entry).getResultIntent());
		activity.resume();
		assertTrue(waitForReceived("LOGIN ").endsWith("reset=false"));
		// The submitted text must reach the form page after the fresh login.
		assertTrue(waitForReceived("TEXT_ENTRY ").startsWith("TEXT_ENTRY " + server.pageId("form") + " action [Ann"));
		// Waits for an answer page with an id of 3000 or more, then for it to be displayed.
		waitUntil("answer page", () -> engine().getCurrentImpressionId() >= 3000);
		waitForPage(engine().getCurrentImpressionId());
	}

	@Test
	public void exceptionAndOutOfMemoryOnAWorkerThreadResetTheClient() throws Exception
	{
		launch();
		// the callbacks the send thread and the stream assembler report their errors through
		Field f = Engine.class.getDeclaredField("commsSys");
		f.setAccessible(true);
		CommsSys comms = (CommsSys)f.get(engine());
		int home = server.pageId("home");
		server.clearReceived();
		// two at once, held at the reset manager's lock: the second finds the reset begun, not a looping reset
		synchronized (controller().getRecoverySys())
		{
			long end = System.currentTimeMillis() + WAIT_MS;
			for (int i = 0; i < 2; i++)
			{
				Thread worker = new Thread(() -> comms.handleException(new IllegalStateException("worker")));
				worker.start();
				while (worker.getState() != Thread.State.BLOCKED && System.currentTimeMillis() < end)
				{
					Thread.sleep(5);
				}
			}
		}
		// The pair of errors must produce this reset notification, with reason 10.
		waitForReceived("RESET_NOTIFY 2 10");
		waitForReceived("ERROR 1 IllegalStateException");
		waitForReceived("IMPRESSION_REQUEST " + home);
		waitForPage(home);
		server.clearReceived();
		// The out-of-memory path must give reason 2 and error 7, then reload the start page.
		new Thread(() -> comms.handleOutOfMemory(new OutOfMemoryError())).start();
		waitForReceived("RESET_NOTIFY 2 2");
		waitForReceived("ERROR 7 OutOfMemoryError");
		waitForReceived("IMPRESSION_REQUEST " + home);
		waitForPage(home);
	}
}
