/*
 * Drives the main activity under Robolectric with keys, touches, menu items and permission
 * answers, and checks the outcome in two ways: by counting captured view pixels near known
 * colours, and by the protocol lines the server records. The colour helpers at the end find the
 * focus highlight's top row and height, and several tests derive touch coordinates from those two
 * numbers. Outside links and error screens are checked through the next started intent's action
 * and URI prefix. The error tests stop the server or change its login reply, then check the
 * message text, the splash colour under it, the support address and the finish.
 */
package net.belralia.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.IntPredicate;

import net.belralia.client.UIEngine;
import net.belralia.platform.android.binufacebook.R;
import net.belralia.shared.ClientEnumerations;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The app's jobs from biNuMainActivity against the stand-in server.
 */
public class AppTest extends AppHarness
{
	// What the stand-in draws with, as Utilities.makeColor scales its 3-bit channels
	private static final int SPLASH = 0x1E5AA8, TITLE_BAR = 0x2448B6, LINK = 0x0000DA, RAW = 0x004800, ZIPPED = 0x910000;
	// The focus outline (0xFF9100), also where anti-aliasing blends it with white
	private static final IntPredicate HIGHLIGHT = p -> red(p) > 200 && green(p) - blue(p) > 40 && blue(p) < 170;

	@Test
	public void splashShowsLogoAndWordsWhileServerIsSilent() throws Exception
	{
		try (ServerSocket silent = listenInsteadOfServer())
		{
			// The client connects to this socket but never gets an answer, so it stays on its
			// splash screen; the timeout makes accept throw after WAIT_MS if no connection comes,
			// instead of blocking the test forever.
			silent.setSoTimeout((int)WAIT_MS);
			activity = Robolectric.buildActivity(biNuMainActivity.class).setup();
			try (Socket client = silent.accept())
			{
				waitUntil("logo and words", () ->
				{
					// Before layout the view's width is 0, so an empty 1×1 bitmap is tested
					// instead; it has no splash pixels, so the wait continues until the view has
					// been laid out.
					Bitmap shot = view().getWidth() > 0 ? capture() : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
					int h = shot.getHeight();
					// The logo must put over 1000 splash-coloured pixels in the top half, and the
					// words must put over 20 below the middle plus 24 rows; for a 480-row shot
					// those bands are rows 0–239 and 264–479.
					return count(shot, 0, h / 2, near(SPLASH)) > 1000 && count(shot, h / 2 + 24, h, near(SPLASH)) > 20;
				});
				// The state is compared as a number, so any state ordered before
				// UI_STATE_LOADING_IMPRESSION passes.
				assertTrue(ui().getUIState() < UIEngine.UI_STATE_LOADING_IMPRESSION);
			}
		}
	}

	@Test
	public void startPageIsDrawnAfterLogin()
	{
		launch();
		// The first line the server received must be the pre-login, and a later LOGIN line must
		// ask for the home page.
		assertTrue(server.received().get(0).startsWith("PRE_LOGIN"));
		assertTrue(waitForReceived("LOGIN ").contains("page=home"));
		Bitmap shot = capture();
		assertTrue("title bar", count(shot, near(TITLE_BAR)) > 1000);
		assertTrue("text glyphs", count(shot, near(0)) > 100);
		assertTrue("link glyphs", count(shot, near(LINK)) > 100);
		assertTrue("focus highlight", count(shot, HIGHLIGHT) > 100);
	}

	@Test
	public void rawTextAndImagesAreDrawn()
	{
		launch();
		key(KeyEvent.KEYCODE_1);
		waitForPage(server.pageId("text"));
		Bitmap shot = capture();
		assertTrue("plain text payload", count(shot, near(RAW)) > 20);
		assertTrue("compressed text payload", count(shot, near(ZIPPED)) > 20);
		key(KeyEvent.KEYCODE_BACK);
		waitForPage(server.pageId("home"));
		key(KeyEvent.KEYCODE_2);
		waitForPage(server.pageId("media"));
		shot = capture();
		// Both pictures share a green channel within 15 of 120; the blue and red tests below tell
		// the PNG from the JPEG.
		IntPredicate green = p -> Math.abs(green(p) - 120) < 16;
		assertTrue("png", count(shot, green.and(p -> Math.abs(blue(p) - 60) < 16)) > 3000);
		assertTrue("jpeg", count(shot, green.and(p -> blue(p) > 100 && red(p) > 30)) > 3000);
		// a page in compressed packet payloads, its noisy picture in parts
		key(KeyEvent.KEYCODE_1);
		waitForPage(server.pageId("big"));
		shot = capture();
		assertTrue("packed text", count(shot, near(0)) > 100);
		// Green must be exactly 60 above blue here, a stricter test than near(), and it needs over
		// 20000 pixels, so most of the partitioned picture must be drawn.
		assertTrue("partitioned png", count(shot, p -> green(p) - blue(p) == 60 && green(p) >= 120) > 20000);
	}

	@Test
	public void arrowKeysAndTouchMoveTheFocus()
	{
		launch();
		Bitmap shot = capture();
		// The first link is focused after login; its highlight's top row and height give the row
		// pitch that the key and touch checks below rely on.
		int top = top(shot, HIGHLIGHT);
		int height = bottom(shot, HIGHLIGHT) - top;
		assertTrue("highlight at " + top + " height " + height, top > 0 && height > 10);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		// One DPAD_DOWN moves the outline down by one link height; 2 pixels of tolerance absorb
		// the outline's anti-aliased edges.
		assertEquals(top + height, top(capture(), HIGHLIGHT), 2);
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(top, top(capture(), HIGHLIGHT), 2);
		// pressed on the third link and released on the title: the focus moves, nothing is followed
		MainView v = view();
		long now = SystemClock.uptimeMillis();
		// The press lands at top plus 2.5 heights, the middle of the third link: with top 100 and
		// height 20 that is y 150, inside the 140–160 link. The release is at y 2, on the title
		// bar.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, v.getWidth() / 2, top + height * 5 / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, v.getWidth() / 2, 2, 0));
		idle();
		// The focus sits on the third link (top plus two heights), yet the page id below shows
		// that no link was followed.
		assertEquals(top + 2 * height, top(capture(), HIGHLIGHT), 2);
		assertEquals(server.pageId("home"), engine().getCurrentImpressionId());
	}

	@Test
	public void downThenSelectFollowsLinkAndNotifiesServer()
	{
		launch();
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		int media = server.pageId("media");
		waitForPage(media);
		// flag 0: forward
		waitForReceived("NAV_NOTIFY " + media + " 0");
	}

	@Test
	public void touchOnLinkFollowsIt()
	{
		launch();
		Bitmap shot = capture();
		int top = top(shot, HIGHLIGHT);
		// the fifth link, under the focused first one
		touch(view().getWidth() / 2, top + (bottom(shot, HIGHLIGHT) - top) * 9 / 2);
		waitForPage(server.pageId("outside"));
		waitForReceived("NAV_NOTIFY " + server.pageId("outside") + " 0");
	}

	@Test
	public void backReturnsAndAnEmptyStackAsksTheServer()
	{
		launch();
		int home = server.pageId("home");
		key(KeyEvent.KEYCODE_1);
		waitForPage(server.pageId("text"));
		// Clearing first makes the NAV_NOTIFY wait below match the back step, not an earlier
		// forward notice.
		server.clearReceived();
		key(KeyEvent.KEYCODE_BACK);
		waitForPage(home);
		// Flag 1 marks a backward move, where a followed link sends 0.
		waitForReceived("NAV_NOTIFY " + home + " 1");
		// the page's Back line (an action target) does the same
		key(KeyEvent.KEYCODE_1);
		waitForPage(server.pageId("text"));
		// On the text page, key 2 picks its Back line; from home, the Back key then finds the
		// history empty.
		key(KeyEvent.KEYCODE_2);
		waitForPage(home);
		key(KeyEvent.KEYCODE_BACK);
		// With no page to go back to, the client sends BACKSTACK_REQUEST, and the home page is
		// shown again.
		waitForReceived("BACKSTACK_REQUEST");
		waitForPage(home);
	}

	@Test
	public void menuKeyOpensTheMenuAndAnItemFollowsItsTarget()
	{
		launch();
		key(KeyEvent.KEYCODE_MENU);
		Menu menu = shadowOf(activity.get()).getOptionsMenu();
		// The options menu holds 6 items, and item index 1 carries the media page's title.
		assertEquals(6, menu.size());
		assertEquals("Pictures and sound", menu.getItem(1).getTitle().toString());
		// closed (as by Back), the menu opens again
		activity.get().closeOptionsMenu();
		idle();
		key(KeyEvent.KEYCODE_MENU);
		// Two window views, the activity's and the reopened menu's, show that closing did not
		// block a second opening.
		assertEquals("menu window", 2, ((ShadowWindowManagerImpl)Shadow.extract(activity.get().getWindowManager())).getViews().size());
		menu.performIdentifierAction(1, 0);
		waitForPage(server.pageId("media"));
	}

	@Test
	public void outsideLinksStartBrowserCallAndSms()
	{
		openOutside();
		key(KeyEvent.KEYCODE_1);
		assertStarted(Intent.ACTION_VIEW, "http://127.0.0.1:7001/help");
		// a call asks for CALL_PHONE first: refused, none is made; granted, it is placed
		for (int answer : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED})
		{
			key(KeyEvent.KEYCODE_2);
			Intent[] request = new Intent[1];
			// The permission request appears as a started intent that carries the asked permission
			// names as an extra.
			waitUntil("CALL_PHONE asked for", () -> (request[0] = nextStarted()) != null);
			String[] asked = request[0].getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
			assertEquals(Manifest.permission.CALL_PHONE, asked[0]);
			if (answer == PackageManager.PERMISSION_GRANTED)
			{
				// Granting before delivering the result lets a permission check made on the result
				// pass as well.
				shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
			}
			// the answer comes back as the system gives it
			shadowOf(activity.get()).receiveResult(request[0], Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {answer}));
			idle();
		}
		// The first intent after the loop must be the call; had the denied round started one, it
		// would come first and the action check would fail.
		assertStarted(Intent.ACTION_CALL, "tel:+15550100");
		// No further intent means exactly one call was placed.
		assertNull(nextStarted());
		key(KeyEvent.KEYCODE_3);
		assertStarted(Intent.ACTION_VIEW, "sms:+15550101");
	}

	@Test
	public void exitLogsOutAndFinishes()
	{
		openOutside();
		key(KeyEvent.KEYCODE_5);
		waitForReceived("LOGOUT");
		waitUntil("finish", () -> activity.get().isFinishing());
	}

	@Test
	public void noServerShowsNetworkErrorAndAKeyOpensSupportSite()
	{
		server.stop();
		launchToError(app().getString(R.string.error_network_problem));
		// a turn to landscape and back keeps the error screen
		for (String turn : new String[] {"+land", "+port"})
		{
			RuntimeEnvironment.setQualifiers(turn);
			activity.configurationChange();
			idle();
		}
		assertTrue(ui().isDisplayingError());
		// any key, also one the client maps to nothing
		key(KeyEvent.KEYCODE_A);
		// The prefix includes a cd code; the refused-login test expects another code.
		assertStarted(Intent.ACTION_VIEW, "http://127.0.0.1/support?cd=601&");
		waitUntil("finish", () -> activity.get().isFinishing());
		// the host ends the finished activity: the client shuts down
		activity.pause().stop().destroy();
		assertEquals(ClientEnumerations.APPLICATION_SHUTDOWN_COMPLETED, controller().getState());
	}

	@Test
	public void refusedLoginShowsItsErrorAndATouchOpensSupportSite()
	{
		// A login reply with status 0 and no message must give the connect-required error.
		server.setLoginReply(0, null);
		launchToError(app().getString(R.string.error_connect_required));
		touch(10, 10);
		assertStarted(Intent.ACTION_VIEW, "http://127.0.0.1/support?cd=600&");
		waitUntil("finish", () -> activity.get().isFinishing());
	}

	@Test
	public void loginServerMessageIsShown()
	{
		// With status 3 the reply's own message text is shown as the error.
		server.setLoginReply(3, "Closed for maintenance");
		launchToError("Closed for maintenance");
	}

	/**
	 * Opens the outside page with key 5 on home and waits for both the page and its forward
	 * notice.
	 */
	private void openOutside()
	{
		launch();
		key(KeyEvent.KEYCODE_5);
		waitForPage(server.pageId("outside"));
		waitForReceived("NAV_NOTIFY " + server.pageId("outside") + " 0");
	}

	// Launches (unless running), waits for the error screen and checks that it shows aMessage (and
	// the help line after it) under the failed image.
	private void launchToError(String aMessage)
	{
		// Tests that built the activity themselves keep theirs; the others build and set one up
		// here.
		activity = activity != null ? activity : Robolectric.buildActivity(biNuMainActivity.class).setup();
		waitUntil("error screen", () -> ui() != null && ui().isDisplayingError() && shownError() != null);
		// The message must be followed by a space and the help line; on failure the assertion
		// shows the text actually shown.
		assertTrue(shownError(), shownError().startsWith(aMessage + " "));
		Bitmap shot = capture();
		// The failed image is found by over 100 splash-coloured pixels from a quarter of the
		// height plus 48 rows down.
		assertTrue(count(shot, shot.getHeight() / 4 + 48, shot.getHeight(), near(SPLASH)) > 100);
	}

	private void assertStarted(String aAction, String aUriStart)
	{
		// The one-slot array lets the lambda keep the intent it took, because nextStarted is asked
		// only once per poll.
		Intent[] started = new Intent[1];
		waitUntil("an activity started", () -> (started[0] = nextStarted()) != null);
		assertEquals(aAction, started[0].getAction());
		assertTrue(started[0].getDataString(), started[0].getDataString().startsWith(aUriStart));
	}

	private static int red(int p)
	{
		// Channels come from a packed ARGB int; alpha is ignored by all three.
		return (p >> 16) & 0xFF;
	}

	private static int green(int p)
	{
		return (p >> 8) & 0xFF;
	}

	private static int blue(int p)
	{
		return p & 0xFF;
	}

	private static IntPredicate near(int aRgb)
	{
		// A pixel matches when each channel is within 23 of the target; 24 or more on any channel
		// fails.
		return p -> Math.abs(red(p) - red(aRgb)) < 24 && Math.abs(green(p) - green(aRgb)) < 24 && Math.abs(blue(p) - blue(aRgb)) < 24;
	}

	private static int count(Bitmap aShot, IntPredicate aPixel)
	{
		return count(aShot, 0, aShot.getHeight(), aPixel);
	}

	// Pixels matching aPixel in rows aFrom (inclusive) to aTo.
	private static int count(Bitmap aShot, int aFrom, int aTo, IntPredicate aPixel)
	{
		// One row buffer is reused for each row, and the range is clamped to the bitmap, so bands
		// past the edge count 0.
		int n = 0, w = aShot.getWidth();
		int[] row = new int[w];
		for (int y = Math.max(0, aFrom); y < Math.min(aTo, aShot.getHeight()); y++)
		{
			aShot.getPixels(row, 0, w, 0, y, w, 1);
			for (int p : row)
			{
				n += aPixel.test(p) ? 1 : 0;
			}
		}
		return n;
	}

	// The first row with more than 20 pixels matching aPixel, or -1.
	private static int top(Bitmap aShot, IntPredicate aPixel)
	{
		for (int y = 0; y < aShot.getHeight(); y++)
		{
			// More than 20 pixels are needed, so a row holding only a few stray matching pixels is
			// not taken as the highlight's edge.
			if (count(aShot, y, y + 1, aPixel) > 20)
			{
				return y;
			}
		}
		return -1;
	}

	// The last row with more than 20 pixels matching aPixel, or -1.
	private static int bottom(Bitmap aShot, IntPredicate aPixel)
	{
		for (int y = aShot.getHeight() - 1; y >= 0; y--)
		{
			if (count(aShot, y, y + 1, aPixel) > 20)
			{
				return y;
			}
		}
		return -1;
	}
}
