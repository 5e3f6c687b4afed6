/*
 * Runs the app against the harness's server and checks which navigation steps are served from
 * cache and which send IMPRESSION_REQUEST or BACKSTACK_REQUEST. It also covers how a session
 * reset, request time-outs, the page cache size parameter and a dictionary addendum change that.
 * The client is observed through the text lines the server records and the page on display. The
 * record is cleared just before the step under test, so earlier traffic cannot satisfy a wait.
 */
package net.belralia.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Arrays;

import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.platform.android.AppHarness;
import net.belralia.shared.ClientEnumerations;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Engine with Controller and UIEngine: the impression cache,
 * expires-on-use pages, the back stack, request time-outs leading to a resync, cache rules.
 */
public class EngineTest extends AppHarness
{
	@Test
	public void backPopsStackAndCachedPagesNeedNoRequest()
	{
		launch();
		int home = server.pageId("home");
		int text = server.pageId("text");
		key(KeyEvent.KEYCODE_1);
		waitForPage(text);
		// From here on, only messages caused by the back press and what follows count.
		server.clearReceived();
		key(KeyEvent.KEYCODE_BACK);
		waitForPage(home);
		// The last field is 1 after a back press and 0 after a key press, as the two waits show.
		waitForReceived("NAV_NOTIFY " + home + " 1");
		key(KeyEvent.KEYCODE_1);
		waitForPage(text);
		waitForReceived("NAV_NOTIFY " + text + " 0");
		key(KeyEvent.KEYCODE_BACK);
		waitForPage(home);
		// Both later visits came from the cache, so no impression request was recorded.
		assertFalse(server.received().toString(), server.received().toString().contains("IMPRESSION_REQUEST"));
	}

	@Test
	public void emptyBackStackIsRefilledFromServer()
	{
		launch();
		int media = server.pageId("media");
		int big = server.pageId("big");
		key(KeyEvent.KEYCODE_2);
		waitForPage(media);
		key(KeyEvent.KEYCODE_1);
		waitForPage(big);
		// a session reset empties the back stack (and the caches); the page is fetched again
		server.clearReceived();
		server.sendResetCommand(ClientEnumerations.RESET_ACTION_SESSION);
		waitForReceived("IMPRESSION_REQUEST " + big);
		waitForPage(big);
		key(KeyEvent.KEYCODE_BACK);
		// The reset left the stack empty, so back has to ask the server for it.
		waitForReceived("BACKSTACK_REQUEST");
		waitForPage(media);
		key(KeyEvent.KEYCODE_BACK);
		waitForPage(server.pageId("home"));
	}

	@Test
	public void segmentActionAnswerIsShownAndFetchedAgainAsItExpiresOnUse()
	{
		launch();
		key(KeyEvent.KEYCODE_5);
		waitForPage(server.pageId("outside"));
		// the server answers a segment action with a page it makes (expires on use)
		server.clearReceived();
		key(KeyEvent.KEYCODE_4);
		waitForReceived("SEGMENT_ACTION ");
		// split(" ")[1] takes the page id from "NAV_NOTIFY <id> <n>".
		int answer = Integer.parseInt(waitForReceived("NAV_NOTIFY ").split(" ")[1]);
		waitForPage(answer);
		assertEquals("Action received: Tell the server", ShadowToast.getTextOfLatestToast());
		assertTrue(answer >= 3000 && engine().getImpression(answer).iExpiresOnUse);
		key(KeyEvent.KEYCODE_1);
		waitForPage(server.pageId("home"));
		server.clearReceived();
		key(KeyEvent.KEYCODE_BACK);
		// The answer page expired once it was shown, so going back to it requests it again instead
		// of using the cache.
		waitForReceived("IMPRESSION_REQUEST " + answer);
		waitForPage(answer);
	}

	@Test
	public void threeImpressionRequestTimeoutsLeadToResyncThatReconnects()
	{
		launch();
		// 300 ms keeps the three time-outs short.
		HeartbeatTimer.REQUEST_TIMEOUT = 300;
		int text = server.pageId("text");
		server.setSilent("IMPRESSION_REQUEST " + text);
		// Each pass sends the unanswered request and waits for the request-failed state; after the
		// third, the client reconnects.
		for (int i = 0; i < 3; i++)
		{
			server.clearReceived();
			key(KeyEvent.KEYCODE_1);
			waitForReceived("IMPRESSION_REQUEST " + text);
			waitUntil("time-out " + i, () -> ui().getUIState() == UIEngine.UI_STATE_REQUEST_FAILED);
		}
		// a new connection: pre-login, then a login marked as a reset
		waitForReceived("PRE_LOGIN");
		assertTrue(waitForReceived("LOGIN ").contains("reset=true"));
		waitForPage(server.pageId("home"));
	}

	@Test
	public void cachedPageShownInsteadEndsOutstandingRequestTimers() throws Exception
	{
		launch();
		int text = server.pageId("text");
		key(KeyEvent.KEYCODE_1);
		waitForPage(text);
		key(KeyEvent.KEYCODE_BACK);
		waitForPage(server.pageId("home"));
		HeartbeatTimer.REQUEST_TIMEOUT = 300;
		// an impression request left unanswered, then a cached page opened
		server.setSilent("IMPRESSION_REQUEST " + server.pageId("media"));
		// Key 2 requests the media page, which gets no answer; key 1 opens the cached text page
		// while that request is still open.
		key(KeyEvent.KEYCODE_2);
		key(KeyEvent.KEYCODE_1);
		assertDisplayingAfterTimeout(text);
		// the same for a back-stack request (the stack is empty at the start page)
		key(KeyEvent.KEYCODE_BACK);
		waitForPage(server.pageId("home"));
		server.setSilent("BACKSTACK_REQUEST");
		key(KeyEvent.KEYCODE_BACK);
		waitForReceived("BACKSTACK_REQUEST");
		key(KeyEvent.KEYCODE_1);
		assertDisplayingAfterTimeout(text);
	}

	private void assertDisplayingAfterTimeout(int aId) throws InterruptedException
	{
		waitForPage(aId);
		// 3 × 300 = 900 ms gives any request timer that was left running time to fire; the UI must
		// still show the page.
		Thread.sleep(3 * HeartbeatTimer.REQUEST_TIMEOUT);
		idle();
		assertEquals(UIEngine.UI_STATE_DISPLAYING_IMPRESSION, ui().getUIState());
	}

	@Test
	public void pageCacheIsBoundedByItsParameter()
	{
		launch();
		key(KeyEvent.KEYCODE_1);
		waitForPage(server.pageId("text"));
		server.setParameter(ClientEnumerations.PARAM_TYPE_PAGE_CACHE_MAX_SIZE, 1);
		server.getParameter(ClientEnumerations.PARAM_TYPE_PAGE_CACHE_MAX_SIZE);
		// Waits until the client reports the value 1, so the one-page limit is in force before
		// navigating.
		waitForReceived("PARAMETER " + ClientEnumerations.PARAM_TYPE_PAGE_CACHE_MAX_SIZE + " 1");
		server.clearReceived();
		// only the newest page is kept: the start page is fetched again
		key(KeyEvent.KEYCODE_BACK);
		// Only the text page fits, so the start page was evicted and must be fetched.
		waitForReceived("IMPRESSION_REQUEST " + server.pageId("home"));
		waitForPage(server.pageId("home"));
	}

	@Test
	public void dictionaryAddendumExtendsTheKeptDictionary() throws Exception
	{
		launch();
		// Takes the second entry of the home page's segment info as a segment id, then uses that
		// segment's dictionary id.
		int id = engine().getSegment(engine().getImpression(server.pageId("home")).getSegmentInfo()[1]).dictionaryId;
		// Cloned so the expected array does not share storage with the stored dictionary.
		int[] kept = engine().getDictionary(id).iImgIds.clone();
		PUPDictPacket addendum = new PUPDictPacket();
		addendum.iId = id;
		// A start index equal to the current length appends; with 5 entries, the new ids land at 5
		// and 6.
		addendum.iStartIndx = kept.length;
		addendum.iImgIds = new int[] {4001, 4002};
		engine().dictionaryReceived(addendum);
		int[] merged = Arrays.copyOf(kept, kept.length + 2);
		merged[kept.length] = 4001;
		merged[kept.length + 1] = 4002;
		assertArrayEquals(merged, engine().getDictionary(id).iImgIds);
	}
}
