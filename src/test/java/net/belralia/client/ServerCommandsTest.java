/*
 * Drives the launched client with commands and heartbeat pings from PageServer, then checks the
 * lines the server logged and the page the client ends on. Each test launches through AppHarness
 * and calls server.clearReceived just before the step under test, so later checks see only traffic
 * caused by that step. Some tests shorten HeartbeatTimer periods before launch, and the harness's
 * stopAll puts them back after every test.
 */
package net.belralia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import net.belralia.platform.android.AppHarness;
import net.belralia.platform.android.binufacebook.R;
import net.belralia.shared.ClientEnumerations;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Server commands and the heartbeat, from biNuMainActivity against the stand-in server.
 */
public class ServerCommandsTest extends AppHarness
{
	/**
	 * Looks at the log as it stands and does not wait, so callers first wait on a line that
	 * arrives later than the ones they test.
	 */
	private boolean anyReceived(String aPrefix)
	{
		return server.received().stream().anyMatch(l -> l.startsWith(aPrefix));
	}

	@Test
	public void resetCommandClearsWhatItsActionNamesAndReloadsThePage()
	{
		launch();
		int text = server.pageId("text");
		key(KeyEvent.KEYCODE_1);
		waitForPage(text);
		// Cleared after the page has loaded, so the request checks below count only what the reset
		// caused.
		server.clearReceived();
		// Read before the command, because the statistics answer below must show exactly one more
		// reset.
		long resets = Statistics.numberServerResets;
		server.sendResetCommand(ClientEnumerations.RESET_ACTION_SESSION_AND_PAYLOAD);
		// reason 0: a server command
		assertEquals("RESET_NOTIFY 4 0", waitForReceived("RESET_NOTIFY"));
		waitForReceived("IMPRESSION_REQUEST " + text);
		waitForPage(text);
		assertTrue(anyReceived("DICTIONARY_REQUEST") && anyReceived("PAYLOAD_REQUEST"));
		assertFalse("glyphs are kept", anyReceived("GLYPH_REQUEST"));
		assertFalse("a commanded reset reports no error", anyReceived("ERROR"));
		assertFalse("the acknowledgement completed it: no resync", anyReceived("LOGIN"));
		// the reset's own statistics restart does not lose the count of resets
		server.queryStatistics();
		assertTrue(waitForReceived("STATISTICS").contains(" " + ClientEnumerations.STAT_NUM_SERVER_RESETS + "=" + (resets + 1) + " "));
	}

	@Test
	public void unacknowledgedResetEndsInResyncWithResetLogin()
	{
		// Shortened so that the unanswered reset runs out well within the harness's WAIT_MS.
		HeartbeatTimer.RESET_ACK_TIMEOUT = 500;
		launch();
		server.setAnswers(false, true);
		server.clearReceived();
		server.sendResetCommand(ClientEnumerations.RESET_ACTION_SESSION);
		waitForReceived("RESET_NOTIFY 3 0");
		assertTrue(waitForReceived("LOGIN ").endsWith("reset=true"));
		waitForReceived("IMPRESSION_REQUEST " + server.pageId("home"));
		waitForPage(server.pageId("home"));
	}

	@Test
	public void secondResetCommandWithinTenSecondsShutsDownOnFatalScreen()
	{
		launch();
		server.clearReceived();
		server.sendResetCommand(ClientEnumerations.RESET_ACTION_SESSION);
		waitForReceived("IMPRESSION_REQUEST");
		server.clearReceived();
		// The first reset has completed, as the page re-request shows, so this second command
		// falls within ten seconds of it.
		server.sendResetCommand(ClientEnumerations.RESET_ACTION_SESSION);
		waitUntil("error screen", () -> ui().isDisplayingError() && shownError() != null);
		assertTrue(shownError(), shownError().startsWith(app().getString(R.string.error_fatal) + " "));
		// requestStatus returning false means the client has closed its connection.
		waitUntil("client hangs up", () -> !server.requestStatus());
		// The log was cleared after the first reset, so this shows the second command was never
		// acknowledged.
		assertFalse(anyReceived("RESET_NOTIFY"));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(nextStarted().getDataString().contains("cd=603"));
		assertTrue(activity.get().isFinishing());
	}

	@Test
	public void impressionPushShowsItsNoteAndThePage()
	{
		launch();
		server.pushImpression(server.pageId("text"), "Pushed by the server");
		waitForPage(server.pageId("text"));
		assertEquals("Pushed by the server", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void parameterStatisticsStatusLocationAndBandwidthQueriesAreAnswered()
	{
		launch();
		// The static page-cache limit is saved here because setParameter changes it, and it is
		// restored before the later checks.
		int kept = AppParameters.PAGE_MAX_CACHE_SIZE;
		server.clearReceived();
		server.setParameter(ClientEnumerations.PARAM_TYPE_PAGE_CACHE_MAX_SIZE, 70000);
		// the glyph cache has no parameter: ignored, so the first answer is the page cache's
		server.getParameter(ClientEnumerations.PARAM_TYPE_GLYPH_CACHE_MAX_SIZE);
		server.getParameter(ClientEnumerations.PARAM_TYPE_PAGE_CACHE_MAX_SIZE);
		assertEquals("PARAMETER 7 70000", waitForReceived("PARAMETER"));
		AppParameters.PAGE_MAX_CACHE_SIZE = kept;

		server.queryStatistics();
		String[] rows = waitForReceived("STATISTICS").split(" ");
		// One entry for each statistic, plus the leading STATISTICS word.
		assertEquals(Statistics.getStatistics().length + 1, rows.length);
		assertTrue("packets received counted: " + rows[1], rows[1].startsWith("0=") && !rows[1].equals("0=0"));

		server.requestStatus();
		waitForReceived("STATUS " + ClientEnumerations.STATUS_RSN_SERVER_COMMAND);
		server.requestLocation();
		assertEquals("ERROR 400 Location not supported | location", waitForReceived("ERROR"));
		server.bandwidthPing(77);
		waitForReceived("PING 77");
	}

	@Test
	public void answeredPingsKeepTheSessionAnUnansweredOneResyncs()
	{
		// Shortened so that three beat pings arrive quickly.
		HeartbeatTimer.BEAT_PERIOD = 800;
		launch();
		server.clearReceived();
		waitUntil("three pings", () -> server.received().stream().filter(l -> l.startsWith("PING")).count() >= 3);
		assertFalse(anyReceived("PRE_LOGIN") || anyReceived("RESET_NOTIFY"));
		server.setAnswers(true, false);
		// the replies to bandwidth pings, answered all the while, do not answer the beat's own ping
		Thread bandwidth = new Thread(() ->
		{
			// The non-short-circuit | still calls bandwidthPing on every pass but makes the
			// condition always true, so only an interrupt during the sleep ends the thread.
			while (server.bandwidthPing(300) | true)
			{
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		});
		bandwidth.start();
		try
		{
			assertTrue(waitForReceived("LOGIN ").endsWith("reset=true"));
		}
		finally
		{
			// Done in finally so the pinging thread stops even when the LOGIN wait fails.
			bandwidth.interrupt();
		}
		// Both answers are turned back on so that the resynced session can fetch its home page.
		server.setAnswers(true, true);
		waitForReceived("IMPRESSION_REQUEST " + server.pageId("home"));
		waitForPage(server.pageId("home"));
	}
}
