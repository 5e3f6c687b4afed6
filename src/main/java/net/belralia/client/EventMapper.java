package net.belralia.client;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

/**
 * Turns keys and touches into focus moves and navigation. The page model holds the impression's
 * geometry and key maps plus those of its segments; the pop-up model holds the open menu
 * segment's. A fired key is looked up in the key maps and its target carried out.
 */
public class EventMapper
{
	private static final int PAGE_NAV_MAPS = 32;
	private static final int PAGE_AREAS = 128;
	private static final int POPUP_NAV_MAPS = 2;
	private static final int POPUP_AREAS = 32;

	// key maps hold keys 0 to 23
	private static final int MAX_MAPPED_KEY = 23;

	private Controller controller;
	private IPlatformController platform;
	private IEngine engine;
	private UIEngine uiEngine;

	private InteractionModel pageModel = new InteractionModel(PAGE_NAV_MAPS, PAGE_AREAS, true);
	private InteractionModel popupModel = new InteractionModel(POPUP_NAV_MAPS, POPUP_AREAS, false);
	private volatile Impression currentImpression;
	// the menu last opened, so a selection arriving after the close still finds its key map
	private volatile MenuSegment currentMenu;

	/**
	 * Segments are read from the engine's cache; the impression manager is not needed here.
	 */
	public EventMapper(Controller aController, ImpressionManager aImpressionManager, IPlatformController aPlatform, IEngine aEngine, UIEngine aUIEngine)
	{
		controller = aController;
		platform = aPlatform;
		engine = aEngine;
		uiEngine = aUIEngine;
	}

	public void onNewImpression(Impression aImpression) throws BiNuException
	{
		loadPage(aImpression);
	}

	/**
	 * The same page again: the focus stays where it was.
	 */
	public void onUpdateImpression(Impression aImpression) throws BiNuException
	{
		Impression previous = currentImpression;
		if (previous != null && previous != aImpression && previous.iId == aImpression.iId)
		{
			aImpression.iLogicalIndex = previous.iLogicalIndex;
		}
		loadPage(aImpression);
	}

	private void loadPage(Impression aImpression) throws BiNuException
	{
		popupModel.reset();
		currentMenu = null;
		currentImpression = aImpression;
		pageModel.onNewImpression(aImpression);
		controller.onImpressionShown();

		// segments already cached are added now, the others as they arrive (updateModel)
		int[] segs = aImpression.getStartPacket() != null ? aImpression.getSegmentInfo() : null;
		if (segs != null)
		{
			for (int i = 1; i < segs.length; i += Utilities.SEGMENT_ENTRY_SIZE)
			{
				SegmentBase seg = engine.getSegment(segs[i]);
				updateModel(seg);
				if (seg instanceof ReplaceableSegment)
				{
					updateModel(engine.getSegment(((ReplaceableSegment) seg).iReplacementSegId));
				}
			}
		}
	}

	/**
	 * Adds a segment's geometry and key map to the page model. Menu segments belong to the
	 * pop-up model, which is loaded when the menu opens.
	 */
	public void updateModel(SegmentBase aSegment) throws BiNuException
	{
		if (aSegment == null || aSegment instanceof MenuSegment || !pageModel.inUse())
		{
			return;
		}
		if (aSegment.hasGeometryDefinition())
		{
			pageModel.addSegmentGeometryMap(aSegment.iId, aSegment.iGeometryPacketRaw);
		}
		if (aSegment.hasKeyMap())
		{
			pageModel.addSegmentNavigationMap(aSegment.iId, aSegment.iNavMapPacketRaw);
		}
	}

	public void onNativeMenuOpened(MenuSegment aMenu) throws BiNuException
	{
		currentMenu = aMenu;
		popupModel.reset();
		popupModel.initialise(0, 0, aMenu);
	}

	public void onNativeMenuClosed()
	{
		popupModel.reset();
	}

	/**
	 * Item aIndex of the native menu was chosen: fires key aIndex in the pop-up model.
	 */
	public void onNativeMenuItemSelected(int aIndex)
	{
		if (isInputBlocked())
		{
			return;
		}
		try
		{
			MenuSegment menu = currentMenu;
			if (!popupModel.inUse() && menu != null)
			{
				popupModel.initialise(0, 0, menu);
			}
			fireKey(popupModel, aIndex);
		}
		catch (Exception | OutOfMemoryError e)
		{
			report(e);
		}
	}

	// Input errors go to the reset manager.
	private void report(Throwable aError)
	{
		IRecoverySys recovery = controller.getRecoverySys();
		if (aError instanceof BiNuException)
		{
			recovery.onBiNuException((BiNuException)aError);
		}
		else if (aError instanceof OutOfMemoryError)
		{
			recovery.onOutOfMemoryError((OutOfMemoryError)aError);
		}
		else
		{
			recovery.onException((Exception)aError);
		}
	}

	private InteractionModel activeModel()
	{
		return popupModel.inUse() ? popupModel : pageModel;
	}

	public boolean inTouchArea(int x, int y)
	{
		return activeModel().inTouchArea(x, y);
	}

	public Area areaAt(int x, int y)
	{
		return activeModel().areaAt(x, y);
	}

	/**
	 * The area to highlight: a pressed command area, else the focused one (or null).
	 */
	public Area getActiveArea()
	{
		Area area = pageModel.getActiveCommandArea();
		return area != null ? area : pageModel.getActiveArea();
	}

	public void reset()
	{
		pageModel.reset();
		popupModel.reset();
		currentImpression = null;
		currentMenu = null;
	}

	/**
	 * Handles an application key (PlatformController.toApplicationKey); true when consumed.
	 */
	public boolean onKeyPressed(int aAppKey)
	{
		// on the error screen any key leaves
		if (uiEngine.isDisplayingError())
		{
			uiEngine.onErrorScreenKeyOrTouch();
			return true;
		}
		if (aAppKey < 0 || aAppKey > ClientEnumerations.KEY_SELECT)
		{
			return false;
		}
		if (isInputBlocked())
		{
			return true;
		}
		uiEngine.onActivity();
		try
		{
			InteractionModel model = activeModel();
			switch (aAppKey)
			{
				case ClientEnumerations.KEY_LEFT:
					return moved(model.navLeftToPrevious());
				case ClientEnumerations.KEY_RIGHT:
					return moved(model.navRightToNext());
				case ClientEnumerations.KEY_UP:
					return moved(model.navUpToPrevious());
				case ClientEnumerations.KEY_DOWN:
					return moved(model.navDownToNext());
				case ClientEnumerations.KEY_SELECT:
					return fireKey(model, model.getActiveLogicalKey());
				case ClientEnumerations.KEY_NAVIGATE:
					if (model == popupModel)
					{
						closePopup();
					}
					else if (!fireKey(model, ClientEnumerations.KEY_NAVIGATE))
					{
						uiEngine.onRequestNavigateBack();
					}
					return true;
				default:
					// digits, star, pound and menu fire themselves
					return fireKey(model, aAppKey);
			}
		}
		catch (Exception | OutOfMemoryError e)
		{
			report(e);
		}
		return true;
	}

	public void onTouchDown(int x, int y)
	{
		if (uiEngine.isDisplayingError())
		{
			uiEngine.onErrorScreenKeyOrTouch();
			return;
		}
		if (isInputBlocked())
		{
			return;
		}
		uiEngine.onActivity();
		moved(activeModel().touchAt(x, y));
	}

	public void onTouchUp(int x, int y)
	{
		if (uiEngine.isDisplayingError() || isInputBlocked())
		{
			return;
		}
		try
		{
			InteractionModel model = activeModel();
			boolean wasCommand = model.getActiveCommandArea() != null;
			int key = model.touchUp(x, y);
			// a pressed command area's highlight goes with the release
			moved(wasCommand);
			fireKey(model, key);
		}
		catch (Exception | OutOfMemoryError e)
		{
			report(e);
		}
	}

	private boolean isInputBlocked()
	{
		return controller.isResetting();
	}

	private boolean moved(boolean aMoved)
	{
		if (aMoved)
		{
			uiEngine.onActiveSelectionChanged();
		}
		return aMoved;
	}

	private void closePopup()
	{
		popupModel.reset();
		uiEngine.onImpressionClosePopupMenu();
	}

	/**
	 * Looks the key up in the model's key maps and carries out its target; false when unmapped.
	 */
	private boolean fireKey(InteractionModel aModel, int aKey) throws BiNuException
	{
		if (aKey < 0 || aKey > MAX_MAPPED_KEY)
		{
			return false;
		}
		int[] type = { -1 };
		int[] id = { -1 };
		aModel.mapKeyCode(aKey, type, id);
		switch (type[0])
		{
			case ClientEnumerations.KEYMAP_TARGET_IMPRESSION:
				requestImpression(id[0]);
				return true;
			case ClientEnumerations.KEYMAP_TARGET_SEGMENT:
				onSegmentTarget(id[0]);
				return true;
			case ClientEnumerations.KEYMAP_TARGET_ACTION:
				onActionTarget(id[0]);
				return true;
			default:
				return false;
		}
	}

	private void requestImpression(int aId) throws BiNuException
	{
		// loading state first: a cached page may be shown inside requestImpression
		uiEngine.onRequestImpression();
		engine.requestImpression(aId, false);
	}

	private void onSegmentTarget(int aSegmentId) throws BiNuException
	{
		SegmentBase seg = engine.getSegment(aSegmentId);
		if (seg instanceof MenuSegment)
		{
			uiEngine.onImpressionShowPopupMenu(seg);
		}
		else if (seg instanceof ExternalAppSegment)
		{
			onExternalApp((ExternalAppSegment) seg);
		}
		else
		{
			engine.sendSegmentActionNotification(aSegmentId);
		}
	}

	private void onExternalApp(ExternalAppSegment aSegment)
	{
		switch (aSegment.iApplicationType)
		{
			case ClientEnumerations.APP_EXT_OPEN_BROWSER:
				openBrowser(aSegment.iParameter);
				break;
			case ClientEnumerations.APP_EXT_PHONE_CALL:
				platform.makePhoneCall(aSegment.iParameter);
				break;
			case ClientEnumerations.APP_EXT_SEND_SMS:
				openBrowser("sms:" + (aSegment.iParameter != null ? aSegment.iParameter : ""));
				break;
			case ClientEnumerations.APP_EXT_EXIT_BINU:
				controller.shutDown();
				break;
			case ClientEnumerations.APP_EXT_CLOSE_POPUP:
				closePopup();
				break;
		}
	}

	private void openBrowser(String aUrl)
	{
		try
		{
			platform.openBrowser(aUrl);
		}
		catch (Exception e)
		{
			platform.showErrorNote("Browser", "Cannot open " + aUrl);
		}
	}

	private void onActionTarget(int aAction) throws BiNuException
	{
		switch (aAction)
		{
			case ClientEnumerations.ACTION_TARGET_CLOSE_POPUP:
				closePopup();
				break;
			case ClientEnumerations.ACTION_TARGET_EXIT_BINU:
				controller.shutDown();
				break;
			case ClientEnumerations.ACTION_TARGET_BACK:
				if (popupModel.inUse())
				{
					closePopup();
				}
				uiEngine.onRequestNavigateBack();
				break;
		}
	}
}
