package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPGeometryPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public class InteractionModel {
	private Component activeComponent;
	private int gcOriginX;
	private int gcOriginY;
	private boolean hasGeometry;
	private boolean inUse;
	private boolean isImpressionModel;
	private NavigationMap[] navigationMaps;
	private Area[] geometry;
	private int idxCommandTouch;

	/**
	 * Ctor.
	 */
	public InteractionModel(int navigationMapCount, int areaCount, boolean isImpressionModel) {
		this.isImpressionModel = isImpressionModel;

		// Both pools are filled up front and reused. Their sizes cap how many maps and areas the
		// model can hold.
		this.navigationMaps = new NavigationMap[navigationMapCount];
		for (int x = 0; x < this.navigationMaps.length; ++x)
			this.navigationMaps[x] = new NavigationMap();

		this.geometry = new Area[areaCount];
		for (int x = 0; x < this.geometry.length; ++x)
			this.geometry[x] = new Area();

		this.idxCommandTouch = -1; // meta value to indicate we havent touched a command area
	}

	/**
	 * Find the next logical key in the Impression geometry, where next is defined as being the closest item, logically, positioned below the currently active
	 * logical key to bottom of the impression viewing area.
	 * <p>
	 * Visually this involves looking down the geometry and skipping any areas with the same logical key as our current active one.
	 * </p>
	 * <p>
	 * Algorithm: <br>
	 * Use indexOfActive as start index. <br>
	 * Iterate forward till the end of the geometry (either free entries, or the array bounds). <br>
	 * Skipping non-focusable areas and logical keys that match our current active one. <br>
	 * Take the first focusable area lower than our current active one. <br>
	 * Then check for a horizontally closer match on the same row in a forward search from there. <br>
	 * Stop as soon as a lower row is reached.
	 * </p>
	 * <p>
	 * Call only from within sync block
	 * </p>
	 * 
	 * @param indexOfActive
	 *            The index of the active area
	 * @param logicalKeyOfActive
	 *            The logical key of the active area
	 */
	private int findBestIndexOfNextLogicalDown(int indexOfActive, byte logicalKeyOfActive) {
		Area activeArea = this.geometry[indexOfActive];
		int nextIndex = -1;
		// The loop examines x + 1, so the active area itself is never a candidate. The first lower
		// focusable area fixes the row. A same-row area that is closer in x replaces it, and a tie
		// keeps the earlier one. The first area on any further row ends the search. For example,
		// with the active area at x=50, same-row areas at x=10 and x=60 are 40 and 10 away, so the
		// one at x=60 wins.
		for (int x = indexOfActive; x < this.geometry.length; ++x) {
			if ((x + 1) < this.geometry.length) {
				Area areaToCheck = (this.geometry[x + 1]);
				if (areaToCheck.isFree())
					break;
				else if (!areaToCheck.isFocusable)
					continue;
				else if (areaToCheck.logicalKey == logicalKeyOfActive)
					continue;
				else if (areaToCheck.ypoints[0] > activeArea.ypoints[0]) { // potential candidate has to be lower
					if (nextIndex == -1)
						nextIndex = x + 1; // its the first match we've found so take it
					else if ((areaToCheck.ypoints[0] == this.geometry[nextIndex].ypoints[0])) {
						// its on the same row as our current candidate so could be a good match
						int currentCandidateDiff = Math.abs((activeArea.xpoints[0] - this.geometry[nextIndex].xpoints[0]));
						if (Math.abs(activeArea.xpoints[0] - areaToCheck.xpoints[0]) < currentCandidateDiff)
							nextIndex = x + 1; // its closer so replace the candidate
					} else
						break; // no point wasting more cycles we have our match
				} else
					continue; // can ditch it if its not lower
			}
		}

		// Returns -1 when no lower area with a different logical key appears before the first free
		// area.
		return nextIndex;
	}

	/**
	 * Find the best candidate for the previous logical key in the geometry list.
	 * <p>
	 * Algorithm: <br>
	 * Use indexOfActive as start index. <br>
	 * Iterate backwards till the beginning of the geometry. <br>
	 * Skipping non-focusable, unused areas and logical keys that match our current active one. <br>
	 * Take the first area higher than our current active one. <br>
	 * Then check for a horizontally closer match on the same row in a backward search from there. <br>
	 * Finally move back to the first area of the chosen logical key.
	 * </p>
	 * <p>
	 * Call only from within sync block
	 * </p>
	 */
	private int findBestIndexOfPrevLogicalUp(int indexOfActive, byte logicalKeyOfActive) {
		Area activeArea = (this.geometry[indexOfActive]);
		int prevIndex = -1;

		// This mirrors the downward search. Walking backwards, the first higher area fixes the
		// row, closer areas on the same row replace it, and reaching a row further up stops the
		// search.
		for (int x = indexOfActive; x >= 0; --x) {
			if ((x - 1) >= 0) {
				Area areaToCheck = (this.geometry[x - 1]);
				if (!areaToCheck.isFocusable || !areaToCheck.inUse())
					continue;
				else if (areaToCheck.logicalKey == logicalKeyOfActive)
					continue;
				// note that list is pre-sorted so we can make the assemption that if we find a row that is above the current active one that
				// must be the end of possible candidates because only valid possibilities are to the left or right
				else if (areaToCheck.ypoints[0] < activeArea.ypoints[0]) { // potential candidate has to be higher (on screen)
					if (prevIndex == -1)
						prevIndex = x - 1; // its the first match we've found so take it
					else if ((areaToCheck.ypoints[0] == (this.geometry[prevIndex].ypoints[0]))) {
						// its on the same row as our current candidate so could be a good match
						int currentCandidateDiff = Math.abs((activeArea.xpoints[0] - this.geometry[prevIndex].xpoints[0]));
						if (Math.abs(activeArea.xpoints[0] - areaToCheck.xpoints[0]) < currentCandidateDiff)
							prevIndex = x - 1; // its closer so replace the candidate
					} else
						break; // no point wasting more cycles we have our match
				} else
					continue; // can ditch it if its not higher
			}
		}

		if (prevIndex != -1) {
			// ok have our best candidate but we need to ensure that we move to the first in the logical area so look backward 
			// for a change of logical key and return the focusable index just after it
			byte logicalKey = (this.geometry[prevIndex].logicalKey);
			// If no change of logical key is found before index 0, the candidate index itself is
			// returned.
			for (int x = prevIndex; x >= 0; --x)
				if (((x - 1) >= 0) && this.geometry[x - 1].logicalKey != logicalKey && this.geometry[x].isFocusable)
					return x;
		}

		return prevIndex;
	}

	/**
	 * Returns the index of the first free area in the geometry list. <br/>
	 * If none are free, returns -1.
	 * <p>
	 * Call only from within sync block
	 * </p>
	 */
	private int findFirstFreeGeometry() {
		int index = -1;
		for (int x = 0; x < this.geometry.length; ++x) {
			if (geometry[x].isFree()) {
				index = x;
				break;
			}
		}
		return index;
	}

	/**
	 * Returns the index of the first free NavigationMap in the list.
	 * <p>
	 * Returns -1 if one wasn't found
	 * </p>
	 * <p>
	 * Call only from within sync block
	 * </p>
	 */
	private int findFirstFreeNavMap() {
		int index = -1;
		for (int idx = 0; idx < this.navigationMaps.length; ++idx) {
			if (this.navigationMaps[idx].isFree()) {
				index = idx;
				break;
			}
		}
		return index;
	}

	/**
	 * Find the next logical key in the Impression geometry, where next is defined as being the closest item, logically, positioned to the right of the
	 * currently active logical key
	 * <p>
	 * Algorithm: <br>
	 * Use indexOfActive as start index. <br>
	 * Iterate forward till either empty entry, end of list or we find an entry whose logical key doesn't match our active one & is focusable. <br>
	 * If found, return it, otherwise return -1
	 * </p>
	 * <p>
	 * Call only from within sync block
	 * </p>
	 */
	private int findFirstIndexOfNextLogicalRight(int indexOfActive, byte logicalKeyOfActive) {
		int nextIndex = -1;
		for (int x = indexOfActive; x < this.geometry.length; ++x) {
			if ((x + 1) < this.geometry.length) {
				Area areaToCheck = (this.geometry[x + 1]);
				// Free areas are sorted to the end, so no used area can follow a free one.
				if (areaToCheck.isFree()) // reached the end of valid entries
					break;
				else if (areaToCheck.isFocusable) {
					if (areaToCheck.logicalKey != logicalKeyOfActive) {
						nextIndex = x + 1; // first area of next logical key
						break;
					}
				}
			}
		}

		return nextIndex;
	}

	/**
	 * Find the previous logical key in the Impression geometry, where prev is defined as being the closest item, logically, positioned to the left of the
	 * currently active logical key
	 * <p>
	 * Algorithm: <br>
	 * Use indexOfActive as start index. <br>
	 * Iterate backwards till either the start of the list or we find an entry whose logical key doesn't match our active one & is focusable.
	 * <br>
	 * If found, return the first area of its logical key, otherwise return -1
	 * </p>
	 * <p>
	 * Call only from within sync block
	 * </p>
	 * 
	 * @param indexOfActive
	 *            The index of the active area
	 * @param logicalKeyOfActive
	 *            The logical key of the active area
	 * 
	 * @return int The index of the first selectable area on prev logical left or -1 if one wasnt found
	 */
	private int findFirstIndexOfPrevLogicalLeft(int indexOfActive, byte logicalKeyOfActive) {
		int prevIndex = -1;
		for (int x = indexOfActive; x >= 0; --x) {
			if ((x - 1) >= 0) {
				Area areaToCheck = (this.geometry[x - 1]);
				if (areaToCheck.isFocusable && areaToCheck.logicalKey != logicalKeyOfActive) {
					// have found an area on a different logical key.
					// cycle back to the first area in that logical key set and return
					// its index as the prev left
					byte logicalKey = areaToCheck.logicalKey;
					// Returns the first focusable index just after a change of logical key,
					// walking back from the found area. If index 0 is reached without a change, x
					// - 1 is returned instead.
					for (prevIndex = x - 1; prevIndex >= 0; --prevIndex) {
						if (((prevIndex - 1) >= 0) && this.geometry[prevIndex - 1].logicalKey != logicalKey && this.geometry[prevIndex].isFocusable) {
							return prevIndex;
						}
					}

					return x - 1;
				}
			}
		}
		return prevIndex;
	}

	/**
	 * Find the entry for a given componentId.
	 * <p>
	 * Call only from within sync block
	 * </p>
	 * 
	 * @param componentId
	 *            The Id of the component we want to find
	 * 
	 * @return int the index in the geometry list if it exists, -1 otherwise
	 */
	private int findGeometry(int componentId) {
		int pos = -1;
		for (int x = 0; x < this.geometry.length; ++x) {
			Area area = (this.geometry[x]);
			if (area.inUse() && area.componentId == componentId) {
				pos = x;
				break;
			}
		}

		return pos;
	}

	/**
	 * Find the navigation map for a given componentId. Return the index if it exists, -1 otherwise
	 * <p>
	 * Call only from within sync block
	 * </p>
	 * 
	 * @param componentId
	 *            The link id of the component that will identify the component that a navmap is for
	 * @param isImpressionMap
	 *            represents which map we're looking for. A key map or an impression map, remember that multiple Impressions, the same link id can use the same
	 *            key map
	 * 
	 * @return int the index of the navmap for the given link id, -1 if a match isn't found
	 */
	private int findNavMap(int componentId, boolean isImpressionMap) {
		int pos = -1;
		for (int x = 0; x < this.navigationMaps.length; ++x) {
			NavigationMap map = this.navigationMaps[x];
			if (map.iComponentId == componentId && map.isImpressionMap == isImpressionMap) {
				pos = x;
				break;
			}
		}

		return pos;
	}

	/**
	 * Returns the index of the logical key that encompasses the finger down point
	 * 
	 * @param xPos
	 *            The x pos of the touch
	 * @param yPos
	 *            The y pos of the touch
	 * 
	 * @return int The index of the touch point location, -1 if the point isn't within our geometry
	 */
	private int findTouchIndex(int xPos, int yPos) {
		int idx = -1;

		// Touches arrive in screen coordinates, while areas are relative to the origin. For
		// example, origin (10, 20) turns a touch at (15, 25) into (5, 5).
		if (this.gcOriginX != 0 || this.gcOriginY != 0) {
			// need to adjust the touch point
			xPos -= gcOriginX;
			yPos -= gcOriginY;
		}

		if (hasGeometry()) {
			for (int x = 0; x < this.geometry.length; ++x) {
				Area area = (this.geometry[x]);
				if (area.isFree())
					break;
				// The first area containing the point wins, so where areas overlap, the one
				// earliest in sorted order is chosen.
				if (area.contains(xPos, yPos)) {
					idx = x;
					break;
				}
			}
		}

		return idx;
	}

	/**
	 * Set the first focusable area in the impression geometry as active, this occurs on Impression initialisation.
	 * <p>
	 * Call from within sync block
	 * </p>
	 */
	private void setFirstFocusableActive() {
		boolean resetIndex = false;
		// With no active component there is nothing to focus. An existing index is kept only if it
		// points at a used, focusable area. Otherwise it is replaced by the first focusable area,
		// or by -1 when there is none.
		if (this.activeComponent != null) {
			// first check if our current index is within bounds. If it isn't we then need to reset it
			if (this.activeComponent.iLogicalIndex == -1)
				resetIndex = true;
			else if ((this.activeComponent.iLogicalIndex >= 0 && this.activeComponent.iLogicalIndex < this.geometry.length)) {
				if (this.geometry[this.activeComponent.iLogicalIndex].isFree() || !this.geometry[this.activeComponent.iLogicalIndex].isFocusable)
					resetIndex = true;
			} else
				// our current index is outside the bounds of what we hold so reset anyway
				resetIndex = true;	
		} else {
			return;
		}
		if (resetIndex) {
			// find first focusable area and set active
			this.activeComponent.iLogicalIndex = -1;
			for (int x = 0; x < this.geometry.length; ++x) {
				Area area = (this.geometry[x]);
				if (area.isFree())
					break;
				else if (area.isFocusable) {
					this.activeComponent.iLogicalIndex = x;
					break;
				}
			}
		}

		// Every area that shares the chosen logical key is marked active, not only the one at the
		// index.
		if (this.activeComponent.iLogicalIndex != -1)
			setLogicalActive((this.geometry[this.activeComponent.iLogicalIndex].logicalKey), true);
	}

	/**
	 * Sets the active state of every area belonging to the given logical key
	 * <p>
	 * Call from within sync block
	 * </p>
	 */
	private void setLogicalActive(byte logicalKey, boolean isActive) {
		for (int x = 0; x < this.geometry.length; ++x) {
			Area area = (this.geometry[x]);
			if (area.logicalKey == logicalKey)
				area.isActive = isActive;
		}
	}

	/**
	 * Performs an insertion sort on the given Area array, in place so we dont have any additional overhead creating a new array
	 * <p>
	 * All used items (ie ones returning false for isFree()) sorted by yPoint then xPoint values in ASC order. Free spaces are sorted to the end. <br>
	 * </p>
	 * <p>
	 * Call from within sync block
	 * </p>
	 */
	private void sortAreas(Area[] areas) {
		// Insertion sort that keeps used areas ordered by ypoints[0], then xpoints[0], with free
		// areas pushed to the end. The navigation and touch scans rely on this order: they stop at
		// the first free area and treat a change of row as the end of candidates. Only strictly
		// greater entries are shifted, so areas with equal y and x keep their relative order. For
		// example, areas at (y,x) = (20,5), free, (10,7) become (10,7), (20,5), free.
		for (int idxToCheck = 1; idxToCheck <= (areas.length - 1); ++idxToCheck) {
			Area areaToCheck = (areas[idxToCheck]);
			int slot = idxToCheck - 1;
			boolean slotFound = false;
			do {
				Area areaAtPos = (areas[slot]);
				// A free entry stays at its own index; used entries that come later move past it.
				if (areaToCheck.isFree())
					// free areas stay where they are
					slotFound = true;
				else if (areaAtPos.isFree()) {
					// move the free area up past our item
					areas[slot + 1] = areaAtPos;
					slot = slot - 1;
					if (slot < 0)
						slotFound = true;
				} else if ((areaAtPos.ypoints[0]) > (areaToCheck.ypoints[0])) {
					areas[slot + 1] = areaAtPos;
					slot = slot - 1;
					if (slot < 0)
						slotFound = true;
				} else if ((areaAtPos.ypoints[0]) == (areaToCheck.ypoints[0]))
					if ((areaAtPos.xpoints[0]) > (areaToCheck.xpoints[0])) {
						areas[slot + 1] = areaAtPos;
						slot = slot - 1;
						if (slot < 0)
							slotFound = true;
					}
					else
						slotFound = true; // our item will be placed at 'slot+1'
				else
					slotFound = true; // our item will be placed at 'slot+1'
			} while (!slotFound);
			areas[slot + 1] = areaToCheck;
		}
	}

	/**
	 * Add the navigation map for the given componentId
	 * <p>
	 * Call only from within sync block
	 * </p>
	 * 
	 * @param componentId
	 *            The link id to associate the map with
	 * @param isImpressionMap
	 *            represents which map we're initialising. A key map or an impression map. Remember that multiple Impressions, the same link id can use the same
	 *            key map, so we need to distinguish between the two map types
	 * @param mapPacket
	 *            The PUPKeyMap packet
	 * 
	 * @throws BiNuException
	 */
	protected void addNavigationMap(int componentId, boolean isImpressionMap, PUPRawPacket mapPacket) throws BiNuException {
		// point to the navigationmap for this event. This could be an addition to
		// an existing one if this is the second segment of it
		int idxCurrentNavMap = findNavMap(componentId, isImpressionMap);

		// A map already held for the same component and map type is initialised again with the new
		// packet instead of taking a second slot.
		if (idxCurrentNavMap != -1)
			this.navigationMaps[idxCurrentNavMap].initialise(componentId, isImpressionMap, mapPacket);
		else {
			int freeMapIndex = findFirstFreeNavMap();
			// When no map slot is free, the packet is dropped without error.
			if (freeMapIndex != -1)
				this.navigationMaps[freeMapIndex].initialise(componentId, isImpressionMap, mapPacket);
		}
	}

	/**
	 * Add a raw packet representing the geometry of an element to our geometry list
	 * 
	 * @param anchorId
	 *            The id of the object you want the geometry for
	 * @param geoPacket
	 *            The geometry packet
	 */
	public synchronized void addSegmentGeometryMap(int anchorId, PUPRawPacket geoPacket) throws BiNuException {
		// populate geometry
		this.updateGeometry(anchorId, (geoPacket.getBytes()));
	}

	/**
	 * Add a raw packet representing the nav map of an element to our nav map list
	 * 
	 * @param anchorId
	 *            The id of the Impression component the nav map is for
	 * @param navPacket
	 *            The key mapping packet
	 */
	public synchronized void addSegmentNavigationMap(int anchorId, PUPRawPacket navPacket) throws BiNuException {
		// populate the nav/key map
		this.addNavigationMap(anchorId, false, navPacket);
	}

	/**
	 * Returns the model's active area.
	 * 
	 * @return The active area, null if no geometry or active area not defined
	 */
	public synchronized Area getActiveArea() {
		Area active = null;

		// The bounds check covers an index that no longer fits the geometry. An index that points
		// at a free area yields null.
		if (hasGeometry() && this.activeComponent.iLogicalIndex != -1
				&& (this.activeComponent.iLogicalIndex >= 0 && this.activeComponent.iLogicalIndex < this.geometry.length)) {
			Area area = (this.geometry[this.activeComponent.iLogicalIndex]);
			if (area.inUse()) {
				active = area;
			}
		}

		return active;
	}

	public synchronized Area getActiveCommandArea() {
		Area active = null;

		if (this.hasGeometry() && this.idxCommandTouch != -1 && (this.idxCommandTouch >= 0 && this.idxCommandTouch < this.geometry.length)) {
			Area area = (this.geometry[this.idxCommandTouch]);
			if (area.inUse()) {
				active = area;
			}
		}
		return active;
	}

	/**
	 * Returns the logical key affiliated with the currently active area.
	 * <p>
	 * If no geometry curently, or the active index is out of range, return -1
	 * </p>
	 */
	public synchronized byte getActiveLogicalKey() {
		byte key = -1;

		if (hasGeometry()) {
			Area area = getActiveArea();
			if (area != null)
				key = area.logicalKey;
		}
		return key;
	}

	/**
	 * Returns the binu component ID currently mapped
	 */
	public int getComponentId() {
		return activeComponent != null ? this.activeComponent.iId : -1;
	}

	public boolean hasGeometry() {
		return this.hasGeometry;
	}

	/**
	 * Is the point within a touch area.
	 * 
	 * @param xPos
	 *            The x pos of the touch
	 * @param yPos
	 *            The y pos of the touch
	 * 
	 * @return true if the point is within a valid logical key area, false otherwise
	 */
	public synchronized boolean inTouchArea(int xPos, int yPos) {
		return findTouchIndex(xPos, yPos) != -1;
	}

	/**
	 * The touch area at a point, or null.
	 */
	public synchronized Area areaAt(int xPos, int yPos) {
		int touchIndex = findTouchIndex(xPos, yPos);
		return touchIndex != -1 ? this.geometry[touchIndex] : null;
	}

	public synchronized boolean inUse() {
		return this.inUse;
	}

	/**
	 * Initialise the model with an impression
	 * 
	 * @param comp
	 *            The impression to add to the model
	 */
	public synchronized void initialise(int gcOriginX, int gcOriginY, Component comp) throws BiNuException {
		ByteBuf reader = MainPool.getByteBuffer();
		try {
			this.gcOriginX = gcOriginX;
			this.gcOriginY = gcOriginY;
			// The component must be set before updateGeometry runs, because
			// setFirstFocusableActive reads and writes its iLogicalIndex.
			this.activeComponent = comp;

			// impression nav map
			if (this.activeComponent.hasKeyMap()) {
				// Impression components get an impression map and all other components get a key
				// map. This is the same flag findNavMap matches on.
				boolean isImpressionMap = this.activeComponent instanceof Impression;
				this.addNavigationMap(comp.iId, isImpressionMap, comp.iNavMapPacketRaw);
			}

			// add the geometry map
			if (this.activeComponent.hasGeometryDefinition())
				this.updateGeometry(this.activeComponent.iId, this.activeComponent.iGeometryPacketRaw.getBytes());
			// inUse becomes true only after both maps have loaded. An exception leaves it false,
			// even though the origin and component have already been replaced.
			this.inUse = true;
		} catch (BiNuException e) {
			throw e;
		} catch (OutOfMemoryError e) {
			throw e;
		} finally {
			MainPool.returnByteBuffer(reader);
		}
	}

	public synchronized boolean isPopUpModel() {
		return !this.isImpressionModel;
	}

	/**
	 * Looks for the given key code in the key maps in use and, if found, stores its target type and target id in the given arrays.
	 */
	public synchronized void mapKeyCode(int keyCode, int[] targetTypes, int[] targetIds) {
		NavigationMap map = null;
		int idxInNavMap = -1;
		// Do a search in each of our key maps
		for (int x = 0; x < this.navigationMaps.length; ++x) {
			map = this.navigationMaps[x];
			if (!map.inUse())
				continue;

			// does our key map have a mapping for this keycode?
			idxInNavMap = NavigationMap.mapKeyToIndex(keyCode, map.iMask);

			if (idxInNavMap >= 0) // yes, so we can break
				break;
		}

		// Only element 0 of each output array is written, and nothing is written when no map
		// matches, so callers must preset the arrays to detect a miss.
		if (idxInNavMap >= 0) {
			targetTypes[0] = (map.iTargetTypes[idxInNavMap]);
			targetIds[0] = (map.iTargetIds[idxInNavMap]);
		}

	}

	/**
	 * Move to the next logical key (same binu anchor) downwards in the geometry list
	 * 
	 * @return true if a move was possible
	 */
	public synchronized boolean navDownToNext() {
		boolean success = false;

		if (hasGeometry()) {
			Area active = getActiveArea();
			if (active != null) {
				int nextIndex = findBestIndexOfNextLogicalDown(this.activeComponent.iLogicalIndex, active.logicalKey);

				// Pop-ups wrap to the first focusable entry when nothing lies lower. Impressions
				// stay where they are.
				if (nextIndex == -1 && isPopUpModel()) {
					for (int x = 0; x < this.geometry.length; ++x) {
						if (this.geometry[x].isFocusable) {
							nextIndex = x;
							break;
						}
					}
				}

				if (nextIndex != -1) {
					// The old key is cleared before the new one is set. When both keys are the
					// same, which can happen after wrapping, the areas therefore end up active.
					setLogicalActive((active.logicalKey), false);
					setLogicalActive((this.geometry[nextIndex].logicalKey), true);

					this.activeComponent.iLogicalIndex = nextIndex;
					success = true;
				}
			}
		}
		return success;
	}

	/**
	 * Move to the previous logical key (same binu anchor) in the geometry list
	 * 
	 * @return true if a move was possible
	 */
	public synchronized boolean navLeftToPrevious() {
		boolean navSuccessful = false;
		if (hasGeometry()) {
			Area active = getActiveArea();
			if (active != null) {
				int prevIndex = findFirstIndexOfPrevLogicalLeft(this.activeComponent.iLogicalIndex, active.logicalKey);
				if (prevIndex != -1) {
					setLogicalActive((active.logicalKey), false);
					setLogicalActive((this.geometry[prevIndex].logicalKey), true);

					this.activeComponent.iLogicalIndex = prevIndex;
					navSuccessful = true;
				}
			}
		}

		return navSuccessful;
	}

	/**
	 * Move to the next logical key (same binu anchor) rightwards in the geometry list
	 * 
	 * @return true if a move was possible
	 */
	public synchronized boolean navRightToNext() {
		boolean nextSuccessful = false;
		if (hasGeometry()) {
			Area active = getActiveArea();
			if (active != null) {
				int nextIndex = findFirstIndexOfNextLogicalRight(this.activeComponent.iLogicalIndex, active.logicalKey);

				if (nextIndex != -1) {
					setLogicalActive((active.logicalKey), false);
					setLogicalActive((this.geometry[nextIndex].logicalKey), true);

					this.activeComponent.iLogicalIndex = nextIndex;
					nextSuccessful = true;
				}
			}
		}

		return nextSuccessful;
	}

	/**
	 * Move to the previous logical key (same binu anchor) upwards in the geometry list
	 * 
	 * @return true if a move was possible
	 */
	public synchronized boolean navUpToPrevious() {
		boolean success = false;

		if (hasGeometry()) {
			Area active = getActiveArea();
			if (active != null) {
				int prevIndex = findBestIndexOfPrevLogicalUp(this.activeComponent.iLogicalIndex, active.logicalKey);

				if (prevIndex == -1 && isPopUpModel()) {
					// Pop-ups wrap to the last focusable entry, scanning from the end of the
					// array. Index 0 is never picked by this scan.
					for (int x = this.geometry.length - 1; x > 0; --x) {
						if (this.geometry[x].isFocusable) {
							prevIndex = x;
							break;
						}
					}
				}

				if (prevIndex != -1) {
					setLogicalActive(active.logicalKey, false);
					setLogicalActive(this.geometry[prevIndex].logicalKey, true);

					this.activeComponent.iLogicalIndex = prevIndex;
					success = true;
				}
			}
		}
		return success;
	}

	/**
	 * Called when a new Impression is asked for
	 * 
	 * @param newImpression
	 *            The new Impression to use
	 */
	public synchronized void onNewImpression(Impression newImpression) throws BiNuException {
		// Reset empties every pool slot first, so the old impression's maps and geometry never mix
		// with the new ones. The new impression uses origin (0, 0).
		reset();
		initialise(0, 0, newImpression);
	}

	/**
	 * Reset the model to the same init state it was in when created
	 */
	public synchronized void reset() {
		for (int x = 0; x < this.navigationMaps.length; ++x)
			this.navigationMaps[x].reset();
		for (int x = 0; x < this.geometry.length; ++x)
			this.geometry[x].reset();
		this.idxCommandTouch = -1; // represents no touch
		this.activeComponent = null;
		this.inUse = false;
		this.hasGeometry = false;
	}

	/**
	 * Activate touch area at xPos & yPos
	 * 
	 * @param xPos
	 *            The x position
	 * @param yPos
	 *            The y position
	 */
	public synchronized boolean touchAt(int xPos, int yPos) {
		int touchIndex = findTouchIndex(xPos, yPos);
		if (touchIndex != -1) {
			// Non-focusable areas act as command areas. They are remembered for
			// getActiveCommandArea until touchUp, and focus does not move.
			if (!this.geometry[touchIndex].isFocusable) {
				idxCommandTouch = touchIndex;
				return true;
			} else if (touchIndex != this.activeComponent.iLogicalIndex) {
				Area active = this.getActiveArea();
				if (active != null)
					setLogicalActive((active.logicalKey), false);

				setLogicalActive((this.geometry[touchIndex].logicalKey), true);

				this.activeComponent.iLogicalIndex = touchIndex;
				return true;
			}
		}

		return false;
	}

	/**
	 * Get the logicalKey at the given touch point, so we can fire off an 'event' point at it.
	 * 
	 * @param xPos
	 *            The x position
	 * @param yPos
	 *            The y position
	 * @return The logical key at the given point, -1 if there isn't one
	 */
	public synchronized int touchUp(int xPos, int yPos) {
		int touchIndex = findTouchIndex(xPos, yPos);
		// The key is taken at the release point, which may differ from the area that was pressed.
		// A stored key of byte -1 widens to int -1 and reads as no hit.
		byte logicalKey = touchIndex != -1 ? (this.geometry[touchIndex].logicalKey) : -1;
		// check is a 'command' touch area
		if (this.idxCommandTouch != -1) {
			// Any release ends a command touch, wherever the release happens.
			idxCommandTouch = -1; //reset this area
		}
		return logicalKey;
	}

	/**
	 * Add a class representing a single bit of geometry, to the model, by append it to the array of geometry.
	 * <p>
	 * Call only from within sync block
	 * </p>
	 * 
	 * @throws BiNuException
	 */
	protected void updateGeometry(int compId, byte[] data) throws BiNuException {

		ByteBuf reader = MainPool.getByteBuffer();
		// hasGeometry is set before the duplicate and capacity checks, so it is true even when no
		// area gets stored.
		try {
			// flick it on
			this.hasGeometry = true;

			// Find our record in the geometry. It may already exist
			// if so silently return
			if (findGeometry(compId) != -1)
				return;

			// find the first free space in the geometry, copy up to
			// the number of areas actually in the packet
			int freeSpace = findFirstFreeGeometry();
			if (freeSpace != -1) {
				reader.initialise(data);

				PUPGeometryPacket geo = MainPool.geometryPacket;
				geo.initialise(reader);

				// Every slot from freeSpace onward is free because sortAreas keeps free areas at
				// the end, so the new areas are written into consecutive slots. Areas beyond the
				// array's capacity are dropped without error.
				for (int x = 0; x < geo.numberOfAreas && freeSpace != this.geometry.length; ++freeSpace, ++x)
					geo.initialiseArea(compId, this.geometry[freeSpace], reader);

				// Sorting must happen before setFirstFocusableActive, which picks the first
				// focusable entry in sorted order. The new areas may belong anywhere in the array.
				sortAreas(this.geometry);
				// now ensure first focusable is active
				this.setFirstFocusableActive();
			}
		} catch (BiNuException e) {
			throw e;
		} catch (OutOfMemoryError e) {
			throw e;
		} finally {
			// MainPool.geometryPacket is a single shared instance, so it is reset on every exit,
			// including exceptions, before any other caller uses it.
			MainPool.geometryPacket.reset();
			MainPool.returnByteBuffer(reader);
		}
	}
}
