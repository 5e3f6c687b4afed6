package net.belralia.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;

/**
 * An image payload (PNG or JPEG bytes) and, once inflated, its bitmap for drawing.
 */
public class Img
{
	public int iId;
	public byte[] iBytes;
	public Bitmap iBitmap;
	public int iWidth;
	public int iHeight;

	public Img(PUPPayloadPacket aPayload)
	{
		iId = aPayload.iId;
		iBytes = aPayload.iPayloadData;
		iWidth = aPayload.iWidth;
		iHeight = aPayload.iHeight;
	}

	/**
	 * Decodes the bytes into the bitmap; false when they are no image BitmapFactory can read.
	 */
	public boolean inflate()
	{
		if (iBitmap != null)
			return true;
		long start = System.currentTimeMillis();
		Bitmap bitmap = (iBytes == null) ? null : BitmapFactory.decodeByteArray(iBytes, 0, iBytes.length);
		Statistics.totalTimeImageInflations += System.currentTimeMillis() - start;
		if (bitmap == null)
		{
			Statistics.numberImageInflationsFailed++;
			return false;
		}
		Statistics.numberImageInflations++;
		iBitmap = bitmap;
		iWidth = bitmap.getWidth();
		iHeight = bitmap.getHeight();
		return true;
	}
}
