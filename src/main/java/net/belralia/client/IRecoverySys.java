package net.belralia.client;

import net.belralia.shared.BiNuException;

/**
 * The reset manager as the engine, the comms system, the controller and the heartbeat timer see
 * it: errors, time-outs and acknowledgements go in, resets and resyncs come out.
 */
public interface IRecoverySys
{
	public void executeResetSequence();
	public int getLastErrorCode();
	public int getLastResetAction();
	public int getLastResetReason();
	public void initialise();
	public void onBackStackReceived();
	public void onBackStackRequestTimeout();
	public void onBiNuException(BiNuException bne);
	public void onDRSCompleted();
	public void onDRSFailed(Throwable ex);
	public void onException(Exception ex);
	public void onFailedToEstablishConnection();
	public void onImpressionRequestTimeout();
	public void onOutOfMemoryError(OutOfMemoryError oom);
	public void onRequestedImpressionReceived();
	public void onResetAcknowledgementFailed();
	public void onResetAcknowledgementReceived();
	public void onResetCommandReceived(int iAction);
	public void resume();
	public void shutDown();
}
