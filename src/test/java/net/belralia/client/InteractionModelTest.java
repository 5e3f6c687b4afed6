package net.belralia.client;

import static org.junit.Assert.*;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBufferWriter;

import org.junit.Test;

/**
 * Focus and touch navigation over a geometry packet, key map look-up, and the area polygon test.
 */
public class InteractionModelTest
{
	// {logical key, focusable, x, y} of 50x20 rectangles, deliberately out of screen order:
	// row 0: A(1) at x 0, B(2) at x 100; row 40: C(3) at 10, D(4) at 90; row 80: E(5, command) at 0, F(6) at 120
	private static final int[][] GRID = {
		{ 4, 1, 90, 40 }, { 1, 1, 0, 0 }, { 6, 1, 120, 80 }, { 3, 1, 10, 40 }, { 5, 0, 0, 80 }, { 2, 1, 100, 0 } };

	private static void signed13(ByteBufferWriter aW, int aValue)
	{
		aW.writeBits(aValue & 0x1FFF, 13);
	}

	/** A geometry packet in the PUPGeometryPacket layout: each area a 50x20 rectangle from 3 moves. */
	private static PUPRawPacket geometry(int[][] aAreas)
	{
		ByteBufferWriter w = ByteBufferWriter.getInstance();
		w.writeBits(0, 7);
		w.writeBits(2, 2);					// border width
		w.writeBits(0, 14);					// parent id
		w.writeBits(aAreas.length, 4);
		w.writeBits(0, 8);
		w.writeBits(7, 3); w.writeBits(0, 3); w.writeBits(0, 3);	// red highlight
		for (int[] a : aAreas)
		{
			w.writeBits(a[0], 8);
			w.writeBits(a[1], 1);
			signed13(w, a[2]);
			signed13(w, a[3]);
			w.writeBits(3, 4);
			w.writeBits(1, 1); signed13(w, 50);		// relative x
			w.writeBits(1, 1); signed13(w, 20);		// relative y
			w.writeBits(0, 1); signed13(w, a[2]);	// absolute x back to the start
		}
		PUPRawPacket raw = new PUPRawPacket();
		raw.initialise(0, 0, w.getBytes());
		return raw;
	}

	private static InteractionModel model(boolean aImpression, int[][] aAreas, PUPRawPacket aKeyMap) throws Exception
	{
		Impression imp = new Impression(7);
		imp.addGeometryDefinition(geometry(aAreas));
		imp.addNavMap(aKeyMap);
		InteractionModel m = new InteractionModel(4, 16, aImpression);
		m.onNewImpression(imp);
		return m;
	}

	private static int activeKey(InteractionModel aModel)
	{
		return aModel.getActiveLogicalKey();
	}

	@Test
	public void firstFocusableAreaInScreenOrderIsActive() throws Exception
	{
		InteractionModel m = model(true, GRID, null);
		assertEquals(1, activeKey(m));
		assertTrue(m.getActiveArea().isActive);
		assertEquals(0xFF0000, m.getActiveArea().highlightColour);
	}

	@Test
	public void downTakesHorizontallyClosestAreaOnNextRowSkippingCommandAreas() throws Exception
	{
		InteractionModel m = model(true, GRID, null);
		assertTrue(m.navDownToNext());
		assertEquals(3, activeKey(m));			// A(x 0) -> C(x 10), not D(x 90)
		m.touchAt(105, 5);
		assertEquals(2, activeKey(m));
		assertTrue(m.navDownToNext());
		assertEquals(4, activeKey(m));			// B(x 100) -> D(x 90)
		assertTrue(m.navDownToNext());
		assertEquals(6, activeKey(m));			// E is not focusable
		assertFalse(m.navDownToNext());			// a page does not wrap
		assertEquals(6, activeKey(m));
	}

	@Test
	public void upTakesHorizontallyClosestAreaOnRowAbove() throws Exception
	{
		InteractionModel m = model(true, GRID, null);
		m.touchAt(125, 85);
		assertTrue(m.navUpToPrevious());
		assertEquals(4, activeKey(m));
		assertTrue(m.navUpToPrevious());
		assertEquals(2, activeKey(m));
		assertFalse(m.navUpToPrevious());		// nothing lies strictly higher than the top row
		assertEquals(2, activeKey(m));
	}

	@Test
	public void rightAndLeftFollowScreenOrderAcrossRows() throws Exception
	{
		InteractionModel m = model(true, GRID, null);
		assertFalse(m.navLeftToPrevious());
		assertTrue(m.navRightToNext());
		assertEquals(2, activeKey(m));
		assertTrue(m.navRightToNext());
		assertEquals(3, activeKey(m));
		assertTrue(m.navLeftToPrevious());
		assertEquals(2, activeKey(m));
	}

	@Test
	public void areasSharingALogicalKeyMoveTogether() throws Exception
	{
		// a link wrapped over two lines between two other links
		InteractionModel m = model(true, new int[][] { { 9, 1, 0, 0 }, { 1, 1, 0, 30 }, { 1, 1, 0, 50 }, { 2, 1, 0, 80 } }, null);
		assertTrue(m.navDownToNext());
		assertEquals(1, activeKey(m));
		assertTrue(m.navDownToNext());
		assertEquals(2, activeKey(m));			// the link's second line is skipped
		assertTrue(m.navUpToPrevious());
		assertEquals(1, activeKey(m));
		assertEquals(30, m.getActiveArea().ypoints[0]);	// focus lands on the link's first line
	}

	@Test
	public void popUpWrapsAtTheEnds() throws Exception
	{
		InteractionModel m = model(false, GRID, null);
		m.touchAt(125, 85);
		assertTrue(m.navDownToNext());
		assertEquals(1, activeKey(m));
		assertTrue(m.navUpToPrevious());
		assertEquals(6, activeKey(m));

		// a command area first in screen order is passed over when wrapping down
		InteractionModel c = model(false, new int[][] { { 5, 0, 0, 0 }, { 1, 1, 0, 40 }, { 2, 1, 0, 80 } }, null);
		assertTrue(c.navDownToNext());
		assertTrue(c.navDownToNext());
		assertEquals(1, activeKey(c));
	}

	@Test
	public void touchFocusesAreaCommandAreaKeepsFocusAndOriginShiftsTouches() throws Exception
	{
		InteractionModel m = model(true, GRID, null);
		assertFalse(m.touchAt(5, 5));				// already active
		assertTrue(m.touchAt(95, 45));
		assertEquals(4, activeKey(m));
		assertTrue(m.touchAt(5, 85));				// command area
		assertEquals(4, activeKey(m));
		assertEquals(5, m.getActiveCommandArea().logicalKey);
		assertEquals(5, m.touchUp(5, 85));
		assertNull(m.getActiveCommandArea());
		assertFalse(m.inTouchArea(60, 30));
		assertEquals(-1, m.touchUp(60, 30));

		Impression seg = new Impression(9);
		seg.addGeometryDefinition(geometry(GRID));
		InteractionModel shifted = new InteractionModel(1, 8, true);
		shifted.initialise(10, 20, seg);
		assertTrue(shifted.inTouchArea(15, 25));
		assertFalse(shifted.inTouchArea(5, 5));
	}

	@Test
	public void keyMapGivesTargetOfMappedKeysOnly() throws Exception
	{
		// keys 1, 5 and 18 mapped; ids 4 + 8 = 12 bits wide
		ByteBufferWriter w = ByteBufferWriter.getInstance();
		w.writeBits(0, 20);
		w.writeBits(0, 1);
		w.writeBits((0x800000 >> 1) | (0x800000 >> 5) | (0x800000 >> 18), 24);
		w.writeBits(8, 4);
		w.writeBits(0, 2); w.writeBits(300, 12);
		w.writeBits(1, 2); w.writeBits(42, 12);
		w.writeBits(2, 2); w.writeBits(2, 12);
		PUPRawPacket map = new PUPRawPacket();
		map.initialise(0, 0, w.getBytes());
		InteractionModel m = model(true, GRID, map);

		int[] types = { -1 }, ids = { -1 };
		m.mapKeyCode(5, types, ids);
		assertEquals(1, types[0]);
		assertEquals(42, ids[0]);
		m.mapKeyCode(18, types, ids);
		assertEquals(2, types[0]);
		assertEquals(2, ids[0]);
		m.mapKeyCode(1, types, ids);
		assertEquals(300, ids[0]);
		types[0] = ids[0] = -1;
		m.mapKeyCode(2, types, ids);
		assertEquals(-1, types[0]);
		assertEquals(-1, ids[0]);
	}

	private static Area area(int aX, int aY, boolean[] aAbsolute, int[] aMoves)
	{
		Area a = new Area();
		a.initialise(1, 0, 1, (byte)1, true, aX, aY, aMoves.length);
		for (int i = 0; i < aMoves.length; i++)
			a.addMove(aAbsolute[i], aMoves[i]);
		a.setCompleted();
		return a;
	}

	@Test
	public void rectangleIncludesLeftAndTopEdgesOnly() throws Exception
	{
		Area r = area(10, 10, new boolean[] { false, false, true }, new int[] { 20, 10, 10 });
		assertTrue(r.contains(10, 10));
		assertTrue(r.contains(29, 19));
		assertTrue(r.contains(10, 15));
		assertTrue(r.contains(20, 10));
		assertFalse(r.contains(30, 15));
		assertFalse(r.contains(20, 20));
		assertFalse(r.contains(9, 15));
		assertFalse(r.contains(20, 9));
	}

	@Test
	public void concavePolygonExcludesItsNotch() throws Exception
	{
		// L shape: (0,0) (20,0) (20,10) (10,10) (10,20) (0,20), with negative relative moves
		Area l = area(0, 0, new boolean[] { true, false, false, true, true }, new int[] { 20, 10, -10, 20, 0 });
		assertTrue(l.contains(15, 5));
		assertTrue(l.contains(5, 15));
		assertFalse(l.contains(15, 15));
		assertFalse(l.contains(10, 15));		// the notch's edges belong to it
		assertFalse(l.contains(15, 10));
	}

	@Test
	public void outlineOfFewerThanThreePointsOrResetAreaContainsNothing() throws Exception
	{
		Area line = area(0, 0, new boolean[] { false }, new int[] { 20 });
		assertFalse(line.contains(5, 0));
		Area r = area(0, 0, new boolean[] { false, false, true }, new int[] { 20, 10, 0 });
		r.reset();
		assertTrue(r.isFree());
		assertFalse(r.contains(5, 5));
	}
}
