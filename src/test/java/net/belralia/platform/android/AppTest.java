package net.belralia.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import org.junit.Test;

/**
 * The app's jobs from biNuMainActivity against the stand-in server.
 */
public class AppTest extends AppHarness
{
	@Test
	public void startPageIsDrawnAfterLogin()
	{
		launch();
		assertTrue(server.received().get(0).startsWith("PRE_LOGIN"));
		assertTrue(waitForReceived("LOGIN ").contains("page=home"));
		Bitmap shot = capture();
		int inked = 0;
		for (int y = 0; y < shot.getHeight(); y += 2)
		{
			for (int x = 0; x < shot.getWidth(); x += 2)
			{
				if ((shot.getPixel(x, y) & 0xFFFFFF) != 0xFFFFFF)
				{
					inked++;
				}
			}
		}
		assertTrue("page has drawn pixels: " + inked, inked > 500);
	}

	@Test
	public void downThenSelectFollowsLinkAndNotifiesServer()
	{
		launch();
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		int media = server.pageId("media");
		waitForPage(media);
		assertEquals("NAV_NOTIFY " + media, waitForReceived("NAV_NOTIFY " + media).substring(0, ("NAV_NOTIFY " + media).length()));
	}
}
