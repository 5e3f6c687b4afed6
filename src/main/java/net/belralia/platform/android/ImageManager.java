/*
 * Turns the app's drawable resources into Bitmaps through BitmapFactory, one static getter per
 * image. Every getter except getLogo decodes anew on each call, so each call returns a new Bitmap
 * and costs a full decode. getLogo keeps its first result in a static field and returns that on
 * later calls.
 */
package net.belralia.platform.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.belralia.platform.android.binufacebook.R;

/*
 * Loads the application's bitmap resources.
 *
 */
public class ImageManager
{
	// prevent external instances
	private ImageManager () {}

	/**
	 * Callers must pass Resources on every call, because the class keeps no context of its own.
	 */
	public static Bitmap getAppDescription1 (Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.ad1);
	}

	public static Bitmap getAppDescription2 (Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.ad2);
	}

	public static Bitmap getConnectingSequenceImage(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.conn);
	}

	public static Bitmap getEmailHome(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.eml_home);
	}

	public static Bitmap getEmailOther(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.eml_other);
	}

	public static Bitmap getEmailWork(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.eml_work);
	}

	public static Bitmap getFailedImage(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.fd);
	}

	public static Bitmap getInitialisingSequenceImage(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.pg);
	}

	public static Bitmap getLoadingSequenceImage(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.ld);
	}

	/**
	 * Shared by every caller; it stays null until the first getLogo call.
	 */
	private static Bitmap logoImage = null;
	public static Bitmap getLogo(Resources resources)
	{
		// If the decode returns null, the field stays null, so the next call tries again. Once it
		// is set, later calls ignore their resources argument.
		if (null == logoImage)
		{
			// keep the logo cached for the life of the app
			logoImage = BitmapFactory.decodeResource(resources, R.drawable.lg);
		}
		return logoImage;
	}

	public static Bitmap getMissingImage(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.missing);
	}

	public static Bitmap getNoRotate(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.nr);
	}

	/**
	 * ContactInfoListActivity shows this icon for both the work fax and home fax types.
	 */
	public static Bitmap getPhoneFax(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.ph_fax);
	}

	public static Bitmap getPhoneHome(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.ph_home);
	}

	public static Bitmap getPhoneMobile(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.ph_mobile);
	}

	/**
	 * The fallback for any phone type that has no icon of its own.
	 */
	public static Bitmap getPhoneOther(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.ph_other);
	}

	public static Bitmap getPhonePager(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.ph_pager);
	}

	public static Bitmap getPhoneWork(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.ph_work);
	}

	public static Bitmap getScrollBarBottom(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.sbb);
	}

	public static Bitmap getScrollBarCentre(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.sbcv);
	}

	public static Bitmap getScrollBarTop(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.sbt);
	}
}
