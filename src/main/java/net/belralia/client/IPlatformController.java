/*
 * Declares the services the platform layer supplies to the client code. These include environment
 * setup with comms and storage priorities, phone calls, the browser and native text entry, error
 * and info notes, key-code translation, string resources, and start-up and shutdown callbacks,
 * together with a link to the Controller.
 */
package net.belralia.client;

public interface IPlatformController 
{
	public EnvironmentDesciptor setupEnvironment( int aCommsPriority, int aStoragePriority);

	public void makePhoneCall( String aTelNo );

	public void platformStarted( int aErrorCode );
	public void openBrowser( String aUrl );
	public boolean showTextEntry( int aImpressionId, long aDeviceId, NativeScreenSegment aSegment );
	public void setControllerDelegator( Controller aController );
	public Controller getController();
	public boolean supportsInactivation();
	public void showMainCanvas();
	public void showErrorNote(String aIdentifier, String aMessage);
	public void showInfoNote(String aIdentifier, String aMessage);
	public void submitTextEntry( int aImpressionId, boolean aIsAction, byte[] aFieldTypes, String[] aValues );
	public String getClientVersion();

	public void 		onShutDownDueToError( int aShutDownReason, long aDeviceId );
	
	public int toApplicationKey( int aKeyCode );
	public void platformShutDown();

	public String getStringResource(int id);
}
