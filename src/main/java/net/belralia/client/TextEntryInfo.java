/*
 * Builds a text-entry description from a NativeScreenSegment. buildInstance sizes the item array
 * to the segment's raw packet count, then inflates each packet in turn. For each text-entry field
 * packet, it picks one of four TextEntryItem factories by the full-screen and hidden-value flags
 * and appends the result through addItem. addItem fills slots in order and refuses items once the
 * array is full.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtEntryFldPacket;

public class TextEntryInfo {

	/**
	 * Starts at -1 so the first addItem writes slot 0; it is never reset, so each instance fills
	 * its array only once.
	 */
	private int lastIndex = -1;

	public TextEntryItem[] textEntryItems;

	public String title;
	public String actionSoftKeylabel;
	public String navSoftKeylabel;
	public int numberOfEntries;
	public boolean isFullScreen;

	public String displayErrorMsg;

	public TextEntryInfo(String title, String actionSoftKeylabel, String navSoftKeylabel, int numberOfEntries) {
		this(title, actionSoftKeylabel, navSoftKeylabel, numberOfEntries, null);
	}

	public TextEntryInfo(String title, String actionSoftKeylabel, String navSoftKeylabel, int numberOfEntries, String displayErrorMsg) {
		this.title = title;
		this.navSoftKeylabel = navSoftKeylabel;
		this.actionSoftKeylabel = actionSoftKeylabel;
		this.numberOfEntries = numberOfEntries;
		this.displayErrorMsg= displayErrorMsg;

		textEntryItems = new TextEntryItem[numberOfEntries];
		isFullScreen = false;
	}

	public static TextEntryInfo buildInstance(NativeScreenSegment segment) throws Exception {

		// The array is sized to all raw packets, so packets that are not text-entry fields leave
		// trailing null slots; numberOfEntries counts packets, not added items.
		TextEntryInfo info = new TextEntryInfo(segment.iTitle, segment.iActionLabel, segment.iNavigationLabel, segment.getRawPackets().length, segment.iMsg);

        PUPRawPacket rawPackets[] = segment.getRawPackets();
        for (int i = 0; i < rawPackets.length; i++) {

			try {

                PUPPacket packet = rawPackets[i].inflate();
                if (packet != null && packet instanceof PUPTxtEntryFldPacket) {

                    PUPTxtEntryFldPacket txtFldPckt = (PUPTxtEntryFldPacket) packet;

					// A single full-screen field marks the whole info as full screen, and no later
					// field clears the flag.
					if (txtFldPckt.iIsFullScrn) {

						info.isFullScreen = true;

						if (txtFldPckt.iIsHideValue) {
							info.addItem(TextEntryItem.getFullScreenSecureTextBox(txtFldPckt.iName, txtFldPckt.iMaxLen, txtFldPckt.iValue, txtFldPckt.iIsMandatory, txtFldPckt.iInputType,txtFldPckt.iSuppressT9));
						}
						else {
							info.addItem(TextEntryItem.getFullScreenTextBox(txtFldPckt.iName, txtFldPckt.iMaxLen, txtFldPckt.iValue, txtFldPckt.iIsMandatory, txtFldPckt.iInputType, txtFldPckt.iSuppressT9));
						}
						
					}
					else {

						if (txtFldPckt.iIsHideValue) {
							info.addItem(TextEntryItem.getSecureStandardTextBox(txtFldPckt.iName, txtFldPckt.iMaxLen, txtFldPckt.iValue, txtFldPckt.iIsMandatory, txtFldPckt.iInputType, txtFldPckt.iSuppressT9));
						}
						else {
							info.addItem(TextEntryItem.getStandardTextBox(txtFldPckt.iName, txtFldPckt.iMaxLen, txtFldPckt.iValue, txtFldPckt.iIsMandatory, txtFldPckt.iInputType, txtFldPckt.iSuppressT9));
						}

					}

                }
            }
			catch (Exception ex) {
				// The exception propagates unchanged, so one failing packet aborts the build and
				// no partial info is returned.
				throw ex;
			}
        }

		return info;

	}

	public boolean addItem(TextEntryItem textEntryItem) {

		boolean result = false;

		// The index advances even when the item is rejected: with 2 entries, the third call sees
		// lastIndex 2 and returns false.
		lastIndex++;

		if (lastIndex < numberOfEntries) {

			textEntryItems[lastIndex] = textEntryItem;

			result = true;

		}

		return result;

	}

	/**
	 * The four-argument constructor passes null, so only instances given a message report true.
	 */
	public boolean showErrorMessage() {
		return displayErrorMsg != null;
	}

}
