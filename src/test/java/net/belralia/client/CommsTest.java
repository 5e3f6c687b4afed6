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
import java.util.List;

import net.belralia.platform.android.AppHarness;
import net.belralia.platform.android.biNuMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * CommsSys with Engine: connect, pre-login, login, the start page assembled from the server's
 * packets, pre-login and connect failures, compressed packet payloads.
 */
public class CommsTest extends AppHarness
{
	@Test
	public void logsInAndHoldsStartImpressionAndItsSegments()
	{
		launch();
		int home = server.pageId("home");
		List<String> got = server.received();
		int login = indexOf(got, "LOGIN ");
		int request = indexOf(got, "IMPRESSION_REQUEST " + home);
		assertTrue(got.toString(), got.get(0).startsWith("PRE_LOGIN") && 0 < login && login < request
			&& request < indexOf(got, "SEGMENT_REQUEST"));
		Impression imp = engine().getImpression(home);
		assertEquals(home, imp.iId);
		int[] segs = imp.getSegmentInfo();
		assertTrue(segs.length >= 2 * Utilities.SEGMENT_ENTRY_SIZE);
		for (int i = 1; i < segs.length; i += Utilities.SEGMENT_ENTRY_SIZE)
		{
			assertNotNull("segment " + segs[i], engine().getSegment(segs[i]));
		}
	}

	@Test
	public void preLoginAnsweredWith500EndsStartUp() throws Exception
	{
		try (ServerSocket fake = listenInsteadOfServer())
		{
			int[] after = {-1};
			Thread peer = new Thread(() ->
			{
				try (Socket s = fake.accept())
				{
					InputStream in = s.getInputStream();
					for (int n = 0; n < 4; )
					{
						n = in.read() == (n % 2 == 0 ? '\r' : '\n') ? n + 1 : 0;
					}
					s.getOutputStream().write("HTTP/1.1 500 Internal Server Error\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					int count = 0;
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
			peer.join(WAIT_MS);
			assertEquals(0, after[0]);
		}
	}

	@Test
	public void nothingListeningShowsConnectionFailure() throws Exception
	{
		server.stop();
		// -201: the connection failure screen (601)
		assertEquals("cd=601", errorScreenCode());
	}

	@Test
	public void packedPageIsInflatedAndRouted()
	{
		launch();
		key(KeyEvent.KEYCODE_2);
		waitForPage(server.pageId("media"));
		server.clearReceived();
		key(KeyEvent.KEYCODE_1);
		// the segments of page big come only inside compressed packet payloads
		waitForPage(server.pageId("big"));
		assertTrue(server.received().toString(), indexOf(server.received(), "SEGMENT_REQUEST") >= 0);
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
		return url.substring(url.indexOf("cd="), url.indexOf('&'));
	}

	private static int indexOf(List<String> aLines, String aPrefix)
	{
		for (int i = 0; i < aLines.size(); i++)
		{
			if (aLines.get(i).startsWith(aPrefix))
			{
				return i;
			}
		}
		return -1;
	}
}
