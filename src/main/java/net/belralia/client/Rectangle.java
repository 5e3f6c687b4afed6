/*
 * Holds one rectangle's position, size, corner flags, corner radius and colour as plain public
 * fields, set together by initialise with no checks on any value.
 */
package net.belralia.client;

/**
 * A filled rectangle of a display segment, with optionally rounded corners.
 */
public class Rectangle
{
	public int iX;
	public int iY;
	public int iWidth;
	public int iHeight;
	public boolean iTopLeftRounded;
	public boolean iTopRightRounded;
	public boolean iBottomLeftRounded;
	public boolean iBottomRightRounded;
	public int iCornerRadius;
	public int iColour;

	/**
	 * Overwrites every field, so a reused instance keeps nothing from its last shape; the flags go
	 * top left, top right, bottom left, bottom right.
	 */
	public void initialise(int aX, int aY, int aWidth, int aHeight, boolean aTopLeft, boolean aTopRight, boolean aBottomLeft, boolean aBottomRight, int aRadius, int aColour)
	{
		iX = aX;
		iY = aY;
		iWidth = aWidth;
		iHeight = aHeight;
		iTopLeftRounded = aTopLeft;
		iTopRightRounded = aTopRight;
		iBottomLeftRounded = aBottomLeft;
		iBottomRightRounded = aBottomRight;
		iCornerRadius = aRadius;
		iColour = aColour;
	}
}
