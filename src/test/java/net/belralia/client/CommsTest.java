package net.belralia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.KeyEvent;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.belralia.platform.android.AppHarness;
import net.belralia.platform.android.biNuMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * CommsSys with Engine: a pre-login failure.
 */
public class CommsTest extends AppHarness
{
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
}
