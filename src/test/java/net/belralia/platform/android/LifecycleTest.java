/*
 * Changes the activity's configuration and drives it through pause, resume, finish and destroy,
 * then checks the UI state, the controller state and the lines the server receives. Layout width
 * is read from the focused area's right edge.
 */
package net.belralia.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import net.belralia.client.Area;
import net.belralia.client.UIEngine;
import net.belralia.shared.ClientEnumerations;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Screen and lifecycle: size changes, the invalid (landscape) orientation, pause and resume,
 * finishing.
 */
public class LifecycleTest extends AppHarness
{
	private void configure(String aQualifiers)
	{
		// The new qualifiers take effect only after configurationChange; idle then runs the posted
		// work before the test checks anything.
		RuntimeEnvironment.setQualifiers(aQualifiers);
		activity.configurationChange();
		idle();
	}

	private int activeRight()
	{
		// Takes the largest x over the active area's polygon points, its right edge, and returns 0
		// if it has none.
		Area a = ui().getEventMapper().getActiveArea();
		int right = 0;
		for (int p = 0; p < a.npoints; p++)
		{
			right = Math.max(right, a.xpoints[p]);
		}
		return right;
	}

	@Test
	public void portraitSizeChangeIsSentAndThePageLaidOutAgain()
	{
		launch();
		// At first the layout fits within 320 pixels.
		assertTrue(activeRight() <= 320);
		// the text page is kept from a visit before the change
		key(KeyEvent.KEYCODE_1);
		waitForPage(server.pageId("text"));
		key(KeyEvent.KEYCODE_BACK);
		waitForPage(server.pageId("home"));
		server.clearReceived();
		configure("sw320dp-w360dp-h520dp");
		// The client reports the new width and height from the qualifiers, 360 by 520.
		assertEquals("SIZE_CHANGED 360 520", waitForReceived("SIZE_CHANGED"));
		waitForReceived("IMPRESSION_REQUEST " + server.pageId("home"));
		waitForPage(server.pageId("home"));
		assertTrue("laid out for the new width", activeRight() > 320);
		key(KeyEvent.KEYCODE_1);
		waitForPage(server.pageId("text"));
		// The text page visited before the change must also be laid out at the new width when it
		// is shown again.
		assertTrue("a kept page is not shown at the old width", activeRight() > 320);
	}

	@Test
	public void landscapeShowsNoRotateImageUntilPortraitReturns()
	{
		launch();
		configure("+land");
		// Waits 600 ms of wall time, so the state is checked after the orientation change has been
		// handled.
		long settled = System.currentTimeMillis() + 600;
		waitUntil("settled", () -> System.currentTimeMillis() > settled);
		assertEquals(UIEngine.UI_STATE_INVALID_ORIENTATION, ui().getUIState());
		// drawn centred: its middle pixel in the middle of the view
		Bitmap noRotate = ImageManager.getNoRotate(view().getResources());
		int w = noRotate.getWidth(), h = noRotate.getHeight();
		// The image's middle pixel must appear in the view's middle: with a view 360 wide and an
		// image 100 wide, x is 130 + 50 = 180.
		assertEquals(noRotate.getPixel(w / 2, h / 2), capture().getPixel((view().getWidth() - w) / 2 + w / 2, view().getHeight() / 2 - h / 2 + h / 2));
		configure("+port");
		waitForPage(server.pageId("home"));
	}

	@Test
	public void pauseInactivatesAndResumeReconnectsAndReloads()
	{
		launch();
		activity.pause();
		assertEquals(ClientEnumerations.APPLICATION_INACTIVE, controller().getState());
		assertFalse(engine().isOnline());
		server.clearReceived();
		activity.resume();
		// On resume the client logs in again with reset=false and asks for the home page.
		assertTrue(waitForReceived("LOGIN ").endsWith("reset=false"));
		waitForReceived("IMPRESSION_REQUEST " + server.pageId("home"));
		waitForPage(server.pageId("home"));
	}

	@Test
	public void finishingLogsOutAndShutsDown()
	{
		launch();
		activity.get().finish();
		activity.pause().stop().destroy();
		waitForReceived("LOGOUT");
		// After destroy the platform drops its main activity, and the controller reports shutdown
		// completed.
		waitUntil("platform shut down", () -> app().getMainActivity() == null);
		assertEquals(ClientEnumerations.APPLICATION_SHUTDOWN_COMPLETED, controller().getState());
	}
}
