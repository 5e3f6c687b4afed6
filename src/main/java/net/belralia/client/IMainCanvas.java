package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;

/**
 * The screen the UI engine draws on: it shows the splash, the impression, pop-up menus and the
 * error screen, and tells the engine what it shows.
 */
public interface IMainCanvas
{
	public void completeConstruction(UIEngine aUIEngine, EventMapper aEventMapper, ImpressionManager aImpressionManager);
	public void initialise(Controller aController, IEngine aEngine);
	public void onErrorCondition(String aMessage);
	public void imageInflationCompleted(Img[] aImages);
	public void stopLoadingAnimation();
	public void startLoadingAnimation();
	public int getHeight();
	public int getWidth();
	public boolean isVisible();
	public void updateScreen();
	public void onBackStackRequestExpired();
	public void onConnectAttemptStarted(boolean aIsRetry);
	public void onEngineInitialisationCompleted();
	public void onClosePopupMenu();
	public void onImpressionRequestExpired();
	public void onShowPopupMenu(SegmentBase aSegment);
	public void onLoginStarted();
	public void onNewImpression(Impression aImpression);
	public void resume();
	public void shutDown();
	public void reset();
	// Plays an audio payload of the current impression.
	public void play(PUPPayloadPacket aPayload);
}
