package net.belralia.client;

import net.belralia.shared.IPoolable;

/**
 * One touch / focus polygon of a component's geometry. The outline starts at point 0 and each
 * move adds a point, changing x and y in turn, so the outline is made of horizontal and vertical
 * edges.
 */
public class Area implements IPoolable
{
	public int[] xpoints = new int[4];
	public int[] ypoints = new int[4];
	public int npoints;
	public int componentId = -1;
	public byte logicalKey = -1;
	public boolean isFocusable;
	public boolean isActive;
	public int highlightColour;
	public int borderWidth;
	private boolean completed;

	public void initialise(int aComponentId, int aHighlightColour, int aBorderWidth, byte aLogicalKey, boolean aFocusable, int aX, int aY, int aMoveCount)
	{
		componentId = aComponentId;
		highlightColour = aHighlightColour;
		borderWidth = aBorderWidth;
		logicalKey = aLogicalKey;
		isFocusable = aFocusable;
		isActive = false;
		completed = false;
		if (xpoints.length < aMoveCount + 1)
		{
			xpoints = new int[aMoveCount + 1];
			ypoints = new int[aMoveCount + 1];
		}
		xpoints[0] = aX;
		ypoints[0] = aY;
		npoints = 1;
	}

	/**
	 * Adds the next point: odd moves change x, even moves change y. An absolute move sets the
	 * coordinate, any other adds the offset to the previous point's.
	 */
	public void addMove(boolean aAbsolute, int aOffset)
	{
		if (npoints == xpoints.length)
		{
			int[] xs = new int[npoints * 2];
			int[] ys = new int[npoints * 2];
			System.arraycopy(xpoints, 0, xs, 0, npoints);
			System.arraycopy(ypoints, 0, ys, 0, npoints);
			xpoints = xs;
			ypoints = ys;
		}
		int x = xpoints[npoints - 1];
		int y = ypoints[npoints - 1];
		if ((npoints & 1) == 1)
			x = aAbsolute ? aOffset : x + aOffset;
		else
			y = aAbsolute ? aOffset : y + aOffset;
		xpoints[npoints] = x;
		ypoints[npoints] = y;
		npoints++;
	}

	public void setCompleted()
	{
		completed = true;
	}

	public boolean isFree()
	{
		return !completed;
	}

	public boolean inUse()
	{
		return completed;
	}

	/**
	 * Even-odd test of the closed outline. A point on a left or top edge is inside, one on a right
	 * or bottom edge is outside, so areas sharing an edge never both claim a point.
	 */
	public boolean contains(int aX, int aY)
	{
		if (npoints < 3)
			return false;
		boolean inside = false;
		for (int i = 0, j = npoints - 1; i < npoints; j = i++)
		{
			int yi = ypoints[i];
			int yj = ypoints[j];
			if ((yi > aY) != (yj > aY))
			{
				double crossX = xpoints[i] + (double)(aY - yi) * (xpoints[j] - xpoints[i]) / (yj - yi);
				if (aX < crossX)
					inside = !inside;
			}
		}
		return inside;
	}

	public void reset()
	{
		npoints = 0;
		componentId = -1;
		logicalKey = -1;
		isFocusable = false;
		isActive = false;
		highlightColour = 0;
		borderWidth = 0;
		completed = false;
	}
}
