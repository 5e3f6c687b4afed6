/*
 * Opens page 'live' through key 4 on home and checks its two special segments, and separately the
 * audio on page 'media'. find walks the impression's flat segment table to get a segment and its
 * position, and rows copies a block of pixels, so screens can be compared before and after a
 * change. The replaceable segment test waits for a fresh request and a redraw; the scroll tests
 * compare shifted pixel blocks and the focused area; the audio test captures the created
 * MediaPlayer and checks the cached file it plays.
 */
package net.belralia.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import net.belralia.client.Area;
import net.belralia.client.ReplaceableSegment;
import net.belralia.client.ScrollArea;
import net.belralia.client.SegmentBase;
import net.belralia.client.UIEngine;
import net.belralia.client.Utilities;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Page 'live' (a scroll area and a replaceable segment) and the audio of page 'media'.
 */
public class LiveContentTest extends AppHarness
{
	/** {x, y} of the first segment of this type on page aPage, and the segment in aSeg[0]. */
	private int[] find(int aPage, Class<?> aType, SegmentBase[] aSeg)
	{
		// The segment info is a flat int array of SEGMENT_ENTRY_SIZE entries; in each entry,
		// offset 1 holds the segment id, and offsets 3 and 4 hold its x and y.
		int[] segs = engine().getImpression(aPage).getSegmentInfo();
		for (int i = 0; i < segs.length; i += Utilities.SEGMENT_ENTRY_SIZE)
		{
			if (aType.isInstance(aSeg[0] = engine().getSegment(segs[i + 1])))
			{
				return new int[] {segs[i + 3], segs[i + 4]};
			}
		}
		throw new AssertionError("no " + aType.getSimpleName());
	}

	private static int[] rows(Bitmap aShot, int aX, int aY, int aW, int aH)
	{
		int[] px = new int[aW * aH];
		aShot.getPixels(px, 0, aW, aX, aY, aW, aH);
		return px;
	}

	private int openLive()
	{
		launch();
		key(KeyEvent.KEYCODE_4);
		int live = server.pageId("live");
		waitForPage(live);
		return live;
	}

	@Test
	public void replaceableSegmentIsFetchedAgainAndRedrawnWhenItsTimeToLiveEnds()
	{
		int live = openLive();
		SegmentBase[] seg = new SegmentBase[1];
		int[] at = find(live, ReplaceableSegment.class, seg);
		ReplaceableSegment r = (ReplaceableSegment)seg[0];
		// The rows compared are as tall as the current replacement segment, starting at the
		// replaceable segment's y.
		int h = engine().getSegment(r.iReplacementSegId).iHeight;
		int[] before = rows(capture(), 0, at[1], view().getWidth(), h);
		server.clearReceived();
		// When the time to live ends, the client asks for the replaceable segment again by its id.
		waitForReceived("SEGMENT_REQUEST " + r.iId);
		waitUntil("new replacement drawn", () ->
		{
			int[] now = rows(capture(), 0, at[1], view().getWidth(), h);
			// Ink counts the non-white pixels, so a blank strip cannot pass as the new content.
			long ink = Arrays.stream(now).filter(p -> p != 0xFFFFFFFF).count();
			return ((ReplaceableSegment)engine().getSegment(r.iId)).iReplacementSegId != r.iReplacementSegId
				&& ink > 50 && !Arrays.equals(before, now);
		});
	}

	@Test
	public void arrowKeysScrollTheFocusedScrollAreaByItsStepThenMoveTheFocus()
	{
		int live = openLive();
		SegmentBase[] seg = new SegmentBase[1];
		int[] at = find(live, ScrollArea.class, seg);
		ScrollArea s = (ScrollArea)seg[0];
		// The box is inset by 4 pixels on each side and shortened by one step, so the block
		// shifted up by one step stays inside the area: with height 100 and step 20, h is 72.
		int step = s.iVStepSize, x = at[0] + 4, w = s.iWidth - 8, y = at[1] + 4, h = s.iHeight - step - 8;
		Area focus = ui().getEventMapper().getActiveArea();
		Bitmap before = capture();
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		// After one DOWN, the content that was one step lower must now sit at the area's top.
		assertTrue("moved up by one step", Arrays.equals(rows(before, x, y + step, w, h), rows(capture(), x, y, w, h)));
		assertEquals(focus, ui().getEventMapper().getActiveArea());
		// Together with the first press, this scrolls (virtual height − height) / step times: with
		// 200, 100 and 20 that is 5 presses, all keeping the focus.
		for (int i = 1; i < (s.iVirtualHeight - s.iHeight) / step; i++)
		{
			key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		assertEquals(focus, ui().getEventMapper().getActiveArea());
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		// Once the area can scroll no further, the next DOWN moves the focus to another area.
		assertNotEquals("at the end the focus moves on", focus, ui().getEventMapper().getActiveArea());
	}

	@Test
	public void touchInAScrolledScrollAreaHitsTheLineShownThere()
	{
		openLive();
		key(KeyEvent.KEYCODE_2);
		int list = server.pageId("list");
		waitForPage(list);
		SegmentBase[] seg = new SegmentBase[1];
		int[] at = find(list, ScrollArea.class, seg);
		int step = ((ScrollArea)seg[0]).iVStepSize;
		// unscrolled, line 7 would lie below Back, outside the area's box: a touch there hits nothing
		touch(at[0] + 20, at[1] + 6 * step + step / 2);
		assertEquals(list, engine().getCurrentImpressionId());
		assertEquals(UIEngine.UI_STATE_DISPLAYING_IMPRESSION, ui().getUIState());
		// line 7, the link, takes the focus: the area scrolls by three lines to show it fourth
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		touch(at[0] + 20, at[1] + 3 * step + step / 2);
		waitForPage(server.pageId("text"));
	}

	@Test
	public void audioPayloadIsPlayed() throws Exception
	{
		// Each media source reports 60000 ms, and the create listener keeps the player the client
		// makes.
		ShadowMediaPlayer.setMediaInfoProvider(aSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((aPlayer, aShadow) -> player[0] = aPlayer);
		launch();
		key(KeyEvent.KEYCODE_2);
		waitForPage(server.pageId("media"));
		waitUntil("player started", () -> player[0] != null && shadowOf(player[0]).getState() == ShadowMediaPlayer.State.STARTED);
		// The audio is written to the cache directory as a binu*.wav file; exactly one must exist,
		// and it must be the player's source with a RIFF header.
		File[] wav = app().getCacheDir().listFiles((aDir, aName) -> aName.startsWith("binu") && aName.endsWith(".wav"));
		assertEquals(1, wav.length);
		assertEquals(DataSource.toDataSource(wav[0].getPath()), shadowOf(player[0]).getDataSource());
		assertEquals("RIFF", new String(Files.readAllBytes(wav[0].toPath()), 0, 4, "US-ASCII"));
	}
}
