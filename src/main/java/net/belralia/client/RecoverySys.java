package net.belralia.client;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

/**
 * Reset manager for the client. Errors that arrive while IDLE trip a reset and ask the heartbeat
 * timer to run it. A failure during the reset escalates to a destructive resynchronisation (DRS).
 * The same reset reason repeating within 10 seconds shuts the application down.
 */
public class RecoverySys implements IRecoverySys {
	
	// reset management states
	private static final int IDLE = 0;
	private static final int RESETTING = 1;
	private static final int RUNNING_DRS = 2;
	private static final int SHUTTING_DOWN = 3;
	
	// failed request timeout thresholds
	private static final int MAX_REQUEST_TIMEOUTS = 3;
	
	private IEngine engine;
	private UIEngine uiEngine;
	private Controller controller;
	private HeartbeatTimer heartbeatTimer;
	
	// failed request timeout counter
	private volatile int cntRequestTimeouts;
	
	// current state of reset management
	private volatile int state;
	
	// reset code
	private int lastErrorCode = -1;
	
	// reset reason
	private int lastResetReason = -1;
	
	// reset action
	private int lastResetAction = -1;
	
	// reset error
	private Throwable lastError;
	
	// time of last reset error
	private long lastResetTime = -1;
	
	// reset parameter array
	private int[] resetInfo;
	
	public RecoverySys(Controller controller, IEngine engine, HeartbeatTimer heartbeatTimer, UIEngine uiEngine) {
		this.controller = controller;
		this.engine = engine;
		this.heartbeatTimer = heartbeatTimer;
		this.uiEngine = uiEngine;
		cntRequestTimeouts = 0;
		// Reused on every decision: slot 0 holds the reset reason and slot 1 holds the reset
		// action.
		resetInfo = new int[2];
		state = IDLE;
	}
	
	// Maps an error code to a reset reason (oInfo[0]) and a reset action (oInfo[1])
	private void getResetDecisionInfo(int iCode, int[] oInfo) {
		int iReason;
		int iAction;
		
		// Comms errors are tested before the switch, so any comms code maps to reason 9 whatever
		// its value.
		if (ErrorCodes.isCommsError(iCode)) {
			iReason = ClientEnumerations.RESET_RSN_COMMS_ERROR;
			iAction = ClientEnumerations.RESET_ACTION_ALL_EXCEPT_LTS;
		}
		else {
			switch (iCode) {
				// -7 maps to reason 2, the same pair onOutOfMemoryError uses, and scheduleReset
				// counts reason 2 as an out-of-memory reset.
				case ErrorCodes.ERROR_PAYLOAD_STORE_FULL_APP_LIMIT:
					iReason = ClientEnumerations.RESET_RSN_PAYLOAD_STORE_FULL_APP_LIMIT;
					iAction = ClientEnumerations.RESET_ACTION_SESSION_AND_PAYLOAD;
				break;
				case ErrorCodes.ERROR_PAYLOAD_STORE_FULL:
					iReason = ClientEnumerations.RESET_RSN_PAYLOAD_STORE_FULL;
					iAction = ClientEnumerations.RESET_ACTION_SESSION_AND_PAYLOAD;
				break;
				case ErrorCodes.ERROR_SESSION_STORE_FULL_APP_LIMIT:
					iReason = ClientEnumerations.RESET_RSN_SESSION_STORE_FULL_APP_LIMIT;
					iAction = ClientEnumerations.RESET_ACTION_SESSION;
				break;
				case ErrorCodes.ERROR_SESSION_STORE_FULL:
					iReason = ClientEnumerations.RESET_RSN_SESSION_STORE_FULL;
					iAction = ClientEnumerations.RESET_ACTION_SESSION;
				break;
				case ErrorCodes.ERROR_GLYPH_CACHE_FULL:
					iReason = ClientEnumerations.RESET_RSN_GLYPH_CACHE_FULL;
					iAction = ClientEnumerations.RESET_ACTION_ALL_EXCEPT_LTS;
				break;
				case ErrorCodes.ERROR_APP_STORE_FULL_APP_LIMIT:
					iReason = ClientEnumerations.RESET_RSN_GLYPH_STORE_FULL_APP_LIMIT;
					iAction = ClientEnumerations.RESET_ACTION_ALL_EXCEPT_LTS;
				break;
				case ErrorCodes.ERROR_APP_STORE_FULL:
					iReason = ClientEnumerations.RESET_RSN_GLYPH_STORE_FULL;
					iAction = ClientEnumerations.RESET_ACTION_ALL_EXCEPT_LTS;
				break;
				case ErrorCodes.ERROR_OUT_OF_MEMORY:
					iReason = ClientEnumerations.RESET_RSN_OUT_OF_MEMORY;
					iAction = ClientEnumerations.RESET_ACTION_ALL_EXCEPT_LTS;
				break;
				default:
					// Reason 10 with action 2 is also what onException schedules for any
					// exception.
					iReason = ClientEnumerations.RESET_RSN_GENERAL_ERROR;
					iAction = ClientEnumerations.RESET_ACTION_ALL_EXCEPT_LTS;
			}
		}
		oInfo[0] = iReason;
		oInfo[1] = iAction;
	}
	
	/**
	 * Entered from IDLE on comms errors or from RESETTING on failure. Once state is RUNNING_DRS,
	 * the acknowledgement handlers and every IDLE-guarded handler ignore events until
	 * onDRSCompleted.
	 */
	private void initiateDRS() {
		/////////////////////////////////////////////////////////////////////////////
		//
		// Purpose: To start the execution of a destructive resynchronisation (DRS).
		//
		// Post: State = RUNNING_DRS
		//       Reset in progress completed
		//       DRS scheduled with the heartbeat timer
		//
		/////////////////////////////////////////////////////////////////////////////
		
		// change state
		state = RUNNING_DRS;
		
		// clean up UI engine
		uiEngine.completeReset();
		
		// clean up engine
		engine.completeSystemReset();
		
		// schedule DRS
		heartbeatTimer.scheduleDRS();
	}
	
	private void onApplicationStartupFailed(String description) {
		if (description != null) {
			uiEngine.onApplicationStartupFailed(description);
		}
		else uiEngine.onApplicationStartupFailed();
		heartbeatTimer.scheduleShutdown();
	}
	
	private void onConnectionDenied() {
		uiEngine.onConnectionDenied();
		heartbeatTimer.scheduleShutdown();
	}
	
	private void onInitialConnectionFailed() {
		uiEngine.onFailedToEstablishConnection();
		heartbeatTimer.scheduleShutdown();
	}
	
	/**
	 * Leaves state unchanged. With a threshold of 3, the third timeout without an intervening
	 * response schedules a DRS and the count restarts at 0.
	 */
	private synchronized void onRequestTimeout() {
		cntRequestTimeouts++;
		if (cntRequestTimeouts == MAX_REQUEST_TIMEOUTS) {
			cntRequestTimeouts = 0;
            heartbeatTimer.scheduleDRS();
		}
	}
	
	/**
	 * Non-BiNu exceptions carry no code and are recorded as -1.
	 */
	private void onResetException(Exception ex) {
		
		if (ex instanceof BiNuException) {
			BiNuException exception = (BiNuException) ex;
			lastError = exception;
			lastErrorCode = exception.getCode();
		}
		else {
			lastErrorCode = -1;
			lastError = ex;
		}
		initiateDRS();
	}
	
	/**
	 * Chosen at compile time for the BiNuException catch in executeResetSequence.
	 */
	private void onResetException(BiNuException exception) {
		lastErrorCode = exception.getCode();
		lastError = exception;
		initiateDRS();
	}
	
	private void onResetLoopingDetected() {
		uiEngine.onUnrecoverableSystemError();
		heartbeatTimer.scheduleShutdown();
	}
	
	/**
	 * Recorded as -7, matching the code set by onOutOfMemoryError.
	 */
	private void onResetOutOfMemoryError(OutOfMemoryError ex) {
		lastErrorCode = ErrorCodes.ERROR_OUT_OF_MEMORY;
		lastError = ex;
		initiateDRS();
	}
	
	/**
	 * Looping example: reason 2 accepted at t=0 and again at t=9000 ms shuts down, but at t=10001
	 * ms it resets. Only accepted resets update lastResetReason and lastResetTime, so the window
	 * runs from the last accepted reset. A lastResetTime of -1 means no earlier reset, and this is
	 * set by initialise and resume.
	 */
	private void scheduleReset(int iReason, int iAction) {
		boolean flgScheduleReset = true;
		long timeAtErrorCaught = System.currentTimeMillis();
		
		// same reason again within 10 seconds of the last reset counts as looping
		if ((iReason == lastResetReason) &&
			(lastResetTime != -1) &&
			((timeAtErrorCaught - lastResetTime) <= 10000L)) {
			
			// no need to reset, completely clean up
			flgScheduleReset = false;
			
			// resetting again so kill application
			onResetLoopingDetected();
		}
		
		if (flgScheduleReset) {
			lastResetAction = iAction;
			lastResetReason = iReason;
			lastResetTime = timeAtErrorCaught;
			Statistics.numberClientResets++;
			
			if (iReason == ClientEnumerations.RESET_RSN_OUT_OF_MEMORY) {
				Statistics.numberOOMErrors++;
			}
			
			// kick off heartbeatTimer controlled reset
			heartbeatTimer.scheduleReset();
		}
	}
	
	private void sendErrorNotification() {
		/////////////////////////////////////////////////////////////////
		//
		// Send an error notification to the BiNu Server. Error code
		// is returned as a positive integer. Error type and description
		// are text descriptions.
		//
		/////////////////////////////////////////////////////////////////
		
		try {
			// get error code
			int errorCode = Math.abs(lastErrorCode);
			
			// get type and description
			String type = lastError.getClass().getName();
			String desc = lastError.getMessage();
			// A null or blank message is replaced by the fully qualified class name, so desc keeps
			// the package while type is cut to the simple name. For example,
			// "java.lang.OutOfMemoryError" becomes "OutOfMemoryError".
			if (desc == null || desc.trim().length() == 0) {
				desc = type;
			}
			type = type.substring(type.lastIndexOf('.') + 1);
			
			// send error notification
			engine.sendErrorNotification(errorCode, type, desc);
		}
		catch (Throwable ex) { // will catch OOM and any other nasty ones!

		}
	}
	
	/**
	 * Unlike tripReset, the heartbeat timer is not tripped, so its scheduled events stay in place
	 * when initiateDRS schedules the DRS.
	 */
	private void tripCommsErrorPreDRS() {
		/////////////////////////////////////////////////////////////////
		//
		// PURPOSE: Prepares the client for a destructive
		// resynchronisation (DRS) by tripping the reset in the
		// controller, the UI engine and the engine.
		//
		/////////////////////////////////////////////////////////////////
		
		controller.onResetTripped();
		uiEngine.tripReset();
		engine.tripReset();
	}
	
	private void tripReset() {
		/////////////////////////////////////////////////////////////////
		//
		// PURPOSE: Prepares the client for an engine reset
		//          by tripping the reset in the controller, the
		//          UI engine, the engine and the heartbeat timer.
		//
		/////////////////////////////////////////////////////////////////
		
		// stop the controller
		controller.onResetTripped();
		
		// set reset flag for UI engine
		uiEngine.tripReset();
		
		// reset engine reverse filters
		engine.tripReset();
		
		// cancel all time scheduled events
		heartbeatTimer.tripReset();
	}
	
	// Implement IRecoverySys
	public synchronized void executeResetSequence() {
		/////////////////////////////////////////////////////////////////
		//
		// Purpose: To execute the reset sequence using the settings
		//          from the last caught error.
		//
		// Pre: Key reset settings have been set:
		//      lastErrorCode, lastResetReason, lastResetAction
		//
		// Post: Reset sequence completed, awaiting acknowledgement
		//
		/////////////////////////////////////////////////////////////////
		
		try {
			// Runs only while RESETTING; in any other state the call does nothing. Any failure,
			// including OutOfMemoryError (an Error, not an Exception), records the error and
			// switches to DRS.
			if (state == RESETTING) {
				
				// start the controller reset
				controller.startSystemReset();
				
				// start the ui engine reset
				uiEngine.startReset();
				
				// start the engine reset
				engine.startSystemReset(lastResetAction, lastResetReason);
				
				// reset the statistics tracking
				Statistics.reset();
				
				// request garbage collection
				System.gc();
				
				// start the reset acknowledgement timer
				heartbeatTimer.startResetACKTimer();
				
				// clean up the controller
				controller.endSystemReset();
				
				// finish ui engine reset
				uiEngine.endReset();
				
				// finish engine reset
				engine.endSystemReset(lastResetAction, lastResetReason);
			}
		}
		catch (OutOfMemoryError ex) {
			onResetOutOfMemoryError(ex);
		}
		catch (BiNuException ex) {
			// BiNuException is caught before Exception so its code is recorded through the typed
			// overload.
			onResetException(ex);
		}
		catch (Exception ex) {
			onResetException(ex);
		}
	}
	
	public int getLastErrorCode() {
		return lastErrorCode;
	}
	
	public int getLastResetAction() {
		return lastResetAction;
	}
	
	public int getLastResetReason() {
		return lastResetReason;
	}
	
	public void initialise() {
		/////////////////////////////////////////////////////////////////
		//
		// Purpose: To initialise the contents of the class so no
		//          carried over settings from previous execution
		//          cause undesirable effects. This method should
		//          only ever be run on application start up.
		//          To resume from hibernation or backgrounding,
		//          use resume().
		//
		// Post: All contents are default as initialised
		//
		/////////////////////////////////////////////////////////////////
		
		cntRequestTimeouts = 0;
		// lastErrorCode, lastError and the last reason and action are not cleared here. Only the
		// looping window is disarmed.
		state = IDLE;
		lastResetTime = -1;
	}
	
	/**
	 * Responses arriving outside IDLE are ignored, so the timeout count is not cleared during a
	 * reset or DRS.
	 */
	public synchronized void onBackStackReceived() {
		if (state == IDLE) {
			heartbeatTimer.clearBackStackRequestTimer();
			cntRequestTimeouts = 0;
		}
	}
	
	public synchronized void onBackStackRequestTimeout() {
		if (state == IDLE) onRequestTimeout();
	}
	
	public void onBiNuException(BiNuException bne) {
		
		// The state is read without the lock. The codes -208, -201 and -9 lead to shutdown paths
		// and do not change state.
		if (state == IDLE) { // can only process error when not in a reset
			
			int errCode = bne.getCode();
			
			switch (errCode) {
				
				case ErrorCodes.ERROR_CONNECT_REQUIRED: {
					onConnectionDenied();
				} break;
				
				case ErrorCodes.ERROR_SOCKET_CONNECT: {
					onInitialConnectionFailed();
				} break;
				
				case ErrorCodes.ERROR_INITIALISATION_FAILURE: {
					this.onApplicationStartupFailed(null);
				} break;
				
				default: {
					
					// During start-up every other code ends the application, and only -47 passes
					// its message to the UI.
					if (controller.isStartingUp()) {
						if (errCode == ErrorCodes.ERROR_SERVICE_UNAVAILABLE) {
							onApplicationStartupFailed(bne.getMessage());
						}
						else onApplicationStartupFailed(null);
						
					}
					else {
						
						if (ErrorCodes.isCommsError(errCode)) {

							// While a text entry is showing, a comms error ends the session
							// through the controller instead, and state stays IDLE.
							boolean isShowErrorMsg = true;

							// test to see if a text entry is being shown
							// if not raise error, else end session
							if (controller.isShowingTextEntry()) {
								
								// got a text entry event going
								controller.onInactivatedByServer();
								isShowErrorMsg = false;

							}
							
							if (isShowErrorMsg) {
								lastErrorCode = errCode;
								lastError = bne;
								
								// trip reset prematurely
								// this will cease all activities and
								// force system to stop processing screens
								tripCommsErrorPreDRS();
								
								// initiate DRS
								initiateDRS();
							}
							
							
						}
						else {
								// mark as resetting
								synchronized (this) {
									if (state != IDLE) return; // another thread started a reset first
									// Marking RESETTING and tripping the reset under the lock
									// keeps them atomic relative to the synchronized reset and
									// acknowledgement handlers.
									state = RESETTING;
									lastErrorCode = errCode;
									lastError = bne;
									tripReset();
								}
								
								getResetDecisionInfo(errCode, resetInfo);
								scheduleReset(resetInfo[0], resetInfo[1]);

						}
					}
					
				} break;
			}
		}
	}
	
	/**
	 * Sets IDLE whatever the current state. Clearing the counter means timeouts from before the
	 * DRS do not count towards the next one.
	 */
	public void onDRSCompleted() {
		heartbeatTimer.onDRSCompleted();
		cntRequestTimeouts = 0;
		state = IDLE;
	}
	
	/**
	 * A failed DRS is terminal: no further recovery is attempted.
	 */
	public void onDRSFailed(Throwable ex) {
		uiEngine.onUnrecoverableSystemError();
		heartbeatTimer.scheduleShutdown();
	}
	
	public void onException(Exception ex) {
		
		// Non-BiNu exceptions are recorded with code -1, and every exception here gets reason 10
		// and action 2.
		if (state == IDLE) {
			synchronized (this) {
				if (state != IDLE) return; // another thread started a reset first
				state = RESETTING;
				if (ex instanceof BiNuException) {
					BiNuException exception = (BiNuException) ex;
					lastError = exception;
					lastErrorCode = exception.getCode();
				}
				else {
					lastErrorCode = -1;
					lastError = ex;
				}
				tripReset();
			}
			scheduleReset(ClientEnumerations.RESET_RSN_GENERAL_ERROR, ClientEnumerations.RESET_ACTION_ALL_EXCEPT_LTS);
		}
	}
	
	public void onFailedToEstablishConnection() {
		uiEngine.onFailedToEstablishConnection();
		heartbeatTimer.scheduleShutdown();
	}
	
	public synchronized void onImpressionRequestTimeout() {
		if (state == IDLE) onRequestTimeout();
	}
	
	public void onOutOfMemoryError(OutOfMemoryError oom) {
		
		if (state == IDLE) { // can only process exception when not in a reset
			
			// mark as resetting
			synchronized (this) {
				if (state != IDLE) return; // another thread started a reset first
				state = RESETTING;
				lastErrorCode = ErrorCodes.ERROR_OUT_OF_MEMORY;
				lastError = oom;
				tripReset();
			}
			
			// Reason 2 and action 2 match the mapping for code -7.
			scheduleReset(ClientEnumerations.RESET_RSN_OUT_OF_MEMORY, ClientEnumerations.RESET_ACTION_ALL_EXCEPT_LTS);
		}
	}
	
	public synchronized void onRequestedImpressionReceived() {
		if (state == IDLE) {
			heartbeatTimer.clearImpressionRequestTimer();
			cntRequestTimeouts = 0;
		}
	}
	
	public synchronized void onResetAcknowledgementFailed() {
		/////////////////////////////////////////////////////////////////
		//
		// Purpose: To handle a failure to acknowledge reset request by
		//          switching to destructive resynchronisation (DRS) mode.
		//
		// Post: State = RUNNING_DRS
		//
		/////////////////////////////////////////////////////////////////
		
		if (state == RESETTING) initiateDRS();
	}
	
	public synchronized void onResetAcknowledgementReceived() {
		/////////////////////////////////////////////////////////////////
		//
		// Purpose: Called when the BiNuServer acknowledged a reset has
		//          occurred.
		//
		// Post: State = IDLE
		//
		/////////////////////////////////////////////////////////////////
		
		if (state == RESETTING) {
			// State returns to IDLE before cleanup, so a reset request raised during cleanup is
			// accepted as a new reset.
			state = IDLE;
			
			// clean up UI engine
			uiEngine.completeReset();
			
			// clean up engine
			engine.completeSystemReset();
			
			// Server-commanded resets clear lastError, so they send no notification.
			if (lastError != null) sendErrorNotification();
		}
	}
	
	public void onResetCommandReceived(int iAction) {
		/////////////////////////////////////////////////////////////////
		//
		// Purpose: To handle a command to initiate resetting the client
		//          system.
		//
		// Pre: State = IDLE
		//      iAction has been retrieved from the BiNu Server
		//
		// Post: State = RESETTING
		//
		/////////////////////////////////////////////////////////////////
		
		if (state == IDLE) {
			
			// mark as resetting
			synchronized (this) {
				if (state != IDLE) return; // another thread started a reset first
				state = RESETTING;
				lastErrorCode = -1;
				lastError = null;
				tripReset();
			}
			
			// Reason 0 marks a server command, and the looping check applies to it too: two
			// commands within 10 seconds shut the application down.
			scheduleReset(ClientEnumerations.RESET_RSN_SERVER_COMMAND, iAction);
		}
	}
	
	public void resume() {
		/////////////////////////////////////////////////////////////////
		//
		// Purpose: To resume the contents of the class so accurate
		//          execution proceeds, ignoring prior settings.
		//
		// Post: All contents are ready for resuming execution
		//
		/////////////////////////////////////////////////////////////////
		
		cntRequestTimeouts = 0;
		// Same effect as initialise.
		state = IDLE;
		lastResetTime = -1;
	}

	
	/**
	 * Handlers guarded by IDLE or RESETTING ignore events afterwards, but initialise, resume and
	 * onDRSCompleted set IDLE without checking.
	 */
	public void shutDown() {
		/////////////////////////////////////////////////////////////////
		//
		// Purpose: To lock the state of the reset management permanently
		//          so no further recovery is possible.
		//
		// Post: State = SHUTTING_DOWN
		//
		/////////////////////////////////////////////////////////////////
		
		state = SHUTTING_DOWN;
	}
}
