/*
 * Checks two parts of the communications layer. In the first test, a raw socket peer answers the
 * app's first request with an HTTP 500, and the test checks that the app shows an error screen and
 * sends nothing more. In the second, a Transmitter writes through a socket whose transmit blocks,
 * and the test checks that a second request still returns at once. Results pass between threads
 * through one-element arrays, latches and a FutureTask.
 */
package net.belralia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import net.belralia.client.comms.CommsSys;
import net.belralia.client.comms.ICommsSocket;
import net.belralia.client.comms.Transmitter;

import net.belralia.platform.android.AppHarness;
import net.belralia.platform.android.biNuMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * CommsSys with Engine: a pre-login failure; the send queue while a packet is being written.
 */
public class CommsTest extends AppHarness
{
	@Test
	public void preLoginAnsweredWith500EndsStartUp() throws Exception
	{
		try (ServerSocket fake = listenInsteadOfServer())
		{
			// Holds the peer's result: -1 while it has not finished, -2 if it threw, otherwise the
			// number of bytes the app sent after the 500.
			int[] after = {-1};
			Thread peer = new Thread(() ->
			{
				try (Socket s = fake.accept())
				{
					InputStream in = s.getInputStream();
					// n counts how much of CR LF CR LF has been matched in a row, so the loop ends
					// only after the blank line that closes the request headers; for "\r\n\r\n", n
					// goes 0, 1, 2, 3, 4, and any out-of-place byte sets it back to 0.
					for (int n = 0; n < 4; )
					{
						n = in.read() == (n % 2 == 0 ? '\r' : '\n') ? n + 1 : 0;
					}
					s.getOutputStream().write("HTTP/1.1 500 Internal Server Error\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					int count = 0;
					// Counts bytes until read returns -1, which happens when the app closes its
					// end.
					while (in.read() >= 0)
					{
						count++;
					}
					after[0] = count;
				}
				catch (Exception e)
				{
					after[0] = -2;
				}
			});
			peer.start();
			// -209 during start-up: the start-up failure screen (602), and no login is sent
			assertEquals("cd=602", errorScreenCode());
			// The join has a limit so a hung peer cannot stall the test; after[0] then stays -1
			// and the next assertion fails.
			peer.join(WAIT_MS);
			// Zero means the app closed the connection without writing another byte after the
			// error.
			assertEquals(0, after[0]);
		}
	}

	@Test
	public void packetsAreQueuedWhileAnotherIsBeingWritten() throws Exception
	{
		// writing fires once the first packet is inside transmit; release is what lets that
		// transmit return.
		CountDownLatch writing = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		Transmitter transmitter = new Transmitter(null, new ICommsSocket()
		{
			public void connect(CommsSys aCommsSys, String aHost, int aPort)
			{
			}

			public void transmit(byte[] aBytes, int aLength)
			{
				writing.countDown();
				try
				{
					release.await();
				}
				catch (InterruptedException e)
				{
				}
			}

			public int read(byte[] aBuffer, int aOffset, int aLength)
			{
				return -1;
			}

			public void close()
			{
			}
		});
		transmitter.start();
		transmitter.requestImpression(1, true);
		// Makes sure the first packet is in the middle of its write before the second request is
		// made.
		assertTrue(writing.await(WAIT_MS, TimeUnit.MILLISECONDS));
		// The second request runs on its own thread so that, if it blocks behind the write, the
		// test thread can still time out.
		FutureTask<Void> second = new FutureTask<>(() ->
		{
			transmitter.requestImpression(2, true);
			return null;
		});
		new Thread(second).start();
		try
		{
			// Throws TimeoutException, failing the test, if requestImpression waits for the write
			// in progress.
			second.get(5, TimeUnit.SECONDS);
		}
		finally
		{
			// Frees the blocked transmit before stop, so the transmitter's thread is not left
			// waiting on the latch.
			release.countDown();
			transmitter.stop();
		}
	}

	/** Starts the app, waits for its error screen, presses a key and returns the code the support website gets. */
	private String errorScreenCode()
	{
		activity = Robolectric.buildActivity(biNuMainActivity.class).setup();
		waitUntil("error screen", () -> ui() != null && ui().isDisplayingError());
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		Intent browser = nextStarted();
		assertNotNull(browser);
		String url = browser.getDataString();
		// Assumes an '&' follows "cd="; for "...?cd=602&x=1" the result is "cd=602".
		return url.substring(url.indexOf("cd="), url.indexOf('&'));
	}
}
