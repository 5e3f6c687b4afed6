/*
 * Bundles the settings of one entry field as public fields. Instances come only from four static
 * factories, which differ only in whether isSecure is set, and the full-screen pair passes
 * straight on to the standard pair.
 */
package net.belralia.client;

/**
 * One field of a text entry page as the text entry screen shows it. Whether the page is shown
 * full screen is kept on TextEntryInfo.
 */
public class TextEntryItem
{
	public String label;
	public int maxLength;
	public String defaultText;
	public boolean isMandatory;
	public boolean isSecure;
	public int inputType;			// TEXT_ENTRY_*
	public boolean suppressT9;

	/**
	 * Private, so each item is made by a factory, and the factory called decides isSecure.
	 */
	private TextEntryItem(String aLabel, int aMaxLength, String aDefaultText, boolean aMandatory, boolean aSecure, int aInputType, boolean aSuppressT9)
	{
		label = aLabel;
		maxLength = aMaxLength;
		defaultText = aDefaultText;
		isMandatory = aMandatory;
		isSecure = aSecure;
		inputType = aInputType;
		suppressT9 = aSuppressT9;
	}

	public static TextEntryItem getStandardTextBox(String aLabel, int aMaxLength, String aDefaultText, boolean aMandatory, int aInputType, boolean aSuppressT9)
	{
		return new TextEntryItem(aLabel, aMaxLength, aDefaultText, aMandatory, false, aInputType, aSuppressT9);
	}

	public static TextEntryItem getSecureStandardTextBox(String aLabel, int aMaxLength, String aDefaultText, boolean aMandatory, int aInputType, boolean aSuppressT9)
	{
		return new TextEntryItem(aLabel, aMaxLength, aDefaultText, aMandatory, true, aInputType, aSuppressT9);
	}

	/**
	 * Gives an item no different from getStandardTextBox with the same arguments; nothing on the
	 * item marks it full screen.
	 */
	public static TextEntryItem getFullScreenTextBox(String aLabel, int aMaxLength, String aDefaultText, boolean aMandatory, int aInputType, boolean aSuppressT9)
	{
		return getStandardTextBox(aLabel, aMaxLength, aDefaultText, aMandatory, aInputType, aSuppressT9);
	}

	/**
	 * Likewise yields the same as getSecureStandardTextBox, so isSecure is true.
	 */
	public static TextEntryItem getFullScreenSecureTextBox(String aLabel, int aMaxLength, String aDefaultText, boolean aMandatory, int aInputType, boolean aSuppressT9)
	{
		return getSecureStandardTextBox(aLabel, aMaxLength, aDefaultText, aMandatory, aInputType, aSuppressT9);
	}
}
