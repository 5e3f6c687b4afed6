package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

/**
 * The UI engine is responsible for controlling the behaviour of the BiNu application as viewed
 * by the user. It interacts closely with the rendering engine and event mapping facilities.
 * 
 */
public class UIEngine implements Runnable
{
    //////////////////////////////////////////////////////////////////////////////////
    // Enums
    //////////////////////////////////////////////////////////////////////////////////

	/**
	 * None.
	 */
    public static final int UI_STATE_NONE = 0;
    
	/**
	 * Connecting to the server.
	 */
    public static final int UI_STATE_CONNECTING = 1;
	
    /**
	 * Reconnecting to the server after a resume.
	 */
    public static final int UI_STATE_RECONNECTING = 2;
    
    /**
	 * Configuring the application.
	 */
    public static final int UI_STATE_INITIALISING = 3;
    
    /**
	 * Loading a new impression.
	 */
    public static final int UI_STATE_LOADING_IMPRESSION = 4;

    /**
	 * Displaying an impression.
	 */
    public static final int UI_STATE_DISPLAYING_IMPRESSION = 5;
    
    /**
	 * The active selection has changed.
	 */
    public static final int UI_STATE_SELECTION_CHANGED = 6;
    
    /**
	 * An impression request has failed.
	 */
    public static final int UI_STATE_REQUEST_FAILED = 7;
    
    /**
	 * The application is resetting.
	 */
    public static final int UI_STATE_RESETTING = 8;
    
    /**
	 * An invalid device orientation has been detected.
	 */
    public static final int UI_STATE_INVALID_ORIENTATION = 9;
    
    /**
	 * An error condition has been encountered.
	 */
    public static final int UI_STATE_DISPLAYING_ERROR = 10;
    
    ///////////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////////
    
	/**
	 * The engine state value that indicates the UI engine is idle. From this state
	 * it can be initialised.
	 */
	private static final int IDLE = 0;
	
	/**
     * The engine state value that indicates the UI engine is actively running.
     */ 
    private static final int RUNNING = 1;
    
	/**
	 * The engine state value that indicates the UI engine is actively engaged in
	 * a reset operation in preparation for being started and running again.
	 */
	private static final int RESETTING = 2;

	/**
	 * The period, in milliseconds, for which the worker thread sleeps between
	 * checks for outstanding requests.
	 */
	public static final int UI_WORKER_PERIOD = 500;
    
    ////////////////////////////////////////////////////////////////////////////////
    // Variables
    ////////////////////////////////////////////////////////////////////////////////
    
    /**
     * The controller that is managing the global application state.
     */
    private Controller controller;
    
    /**
     * The client wide engine for the application. 
     */
    private IEngine engine;
    
    /**
     * The descriptor for the execution environment.
     */
    private EnvironmentDesciptor environmentDescriptor;
    
    /**
     * The UI impression manager.
     */
    private ImpressionManager impressionManager;
    
    /**
     * The current state of the engine.
     */
    private volatile int state;
    
    /**
     * The main canvas.
     */
    private IMainCanvas mainCanvas;
    
    /**
     * The platform controller that is instantiating the UI engine.
     */
    private IPlatformController platformController;
    
    /**
     * The current state of the UI engine.
     */
    private volatile int uiState;
    
    /**
     * Flag which indicates whether the session first render has been achieved.
     */
   	private boolean sessionFirstRenderAchieved;

   	/**
     * Flag which indicates whether the current impression has been fully rendered.
     */
	private boolean impressionFullRenderCompleted;
	
	/**
	 * Flag which indicates whether the text entry is currently being shown.
	 */
	private boolean showingTextEntry;
    
    /**
     * The error code reported when shutting down due to an error.
     */
    private int shutDownErrorCode;
    
    /**
     * The platform event mapper.
     */
    private EventMapper eventMapper;
    
    /**
     * The worker thread for the UI engine.
     */
    private Thread workerThread;
    
    /**
     * Flag which indicates whether the worker thread has been stopped.
     */
    private volatile boolean workerThreadStopped;
    
    /**
     * The priority for the worker thread.
     */
    private int workerThreadPriority;
    
    /**
     * Array which is used to store the length of the request ids retrieved
     * from the impression manager. This array is only ever single element
     * in 'length'.
     */ 
    private int[] requestLength;
    
    /**
     * The queue of image objects for inflation.
     */
    private ADTQueue inflationQueue;
    
    /**
     * Indicates whether or not this is the first paint event
     */
    private boolean isFirstPaint;
    
    /////////////////////////////////////////////////////////////////////////////////
    // Constructors
    /////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Creates a new instance of the UI engine.
     * 
     * @param controller the controller managing the application state.
     * @param engine the client wide engine.
     * @param canvas the main canvas.
     * @param platformController the host platform controller.
     * @param uiEngineThreadPriority the priority of the worker thread.
     */
    public UIEngine(Controller controller, IEngine engine, IMainCanvas canvas, IPlatformController platformController, int uiEngineThreadPriority)
    {
        // store params for later usage
        this.controller = controller;
        this.engine = engine;
        // Cached once here. Later touch-screen checks use this snapshot rather than asking the
        // engine again.
        this.environmentDescriptor = engine.getEnvironmentDescriptor();
        this.mainCanvas = canvas;
        this.platformController = platformController;
        
        // create the ui impression manager
        this.impressionManager = new ImpressionManager(this.engine, this);
        
        // create the event mapper and configure the canvas with a 
        // reference to this engine and the event mapper.
        this.eventMapper = new EventMapper(this.controller, this.impressionManager, this.platformController, this.engine, this);
        // The event mapper must exist before this call because the canvas is handed it together
        // with this engine and the impression manager.
        this.mainCanvas.completeConstruction(this, this.eventMapper, this.impressionManager);
        
        // initialise the priority of the worker thread
        this.workerThreadPriority = uiEngineThreadPriority;
        
        // set the flag to indicate that the worker thread is stopped (i.e. it
        // does not yet exist). Note that the worker thread is created after the
        // UI engine is formally initialised. 
        this.workerThreadStopped = true;
        
        // allocate space for the return length
        this.requestLength = new int[1];
        
        // allocate the inflate queue
        this.inflationQueue = new ADTQueue(2);
        
        // set the first paint flag
        this.isFirstPaint = true;
        
        // configure other variables
        this.uiState = UI_STATE_NONE;
        // Stays IDLE until initialise or resume sets RUNNING.
        this.state = IDLE;
    }

    /**
     * Indicates whether the UI engine has any outstanding image inflation 
     * requests.
     * 
     * @return true if the inflation request queue is non empty, false otherwise.
     */
    private boolean hasOutstandingInflationRequests()
    {
        // Same lock used by addInflationRequest, processInflationRequests and resetInflationQueue,
        // so the size read here is consistent with those operations.
        synchronized(this.inflationQueue)
        {
            return (this.inflationQueue.getSize() != 0);
        }
    }
        
    /**
     * Indicates whether the UI engine has any outstanding resource requests.
     * 
     * @return true if it has oustanding requests of any type, false otherwise.
     */
    private boolean hasOutstandingResourceRequests()
    {
        synchronized(this.impressionManager)
        {
	        // access the impression manager to determine if there are any
	        // missing resources.
	        
	        int segmentRequestCount = 0;
	        int dictionaryRequestCount = 0;
	        int payloadRequestCount = 0;
	        int glyphRequestCount = 0;
	        
	        // get the number of segment requests
	        this.impressionManager.getSegmentRequests(this.requestLength);
	        // requestLength is a shared one-element out-parameter, so each count must be copied
	        // out before the next getter overwrites it. The monitor on impressionManager also
	        // guards processResourceRequests, which reuses the same array.
	        segmentRequestCount = this.requestLength[0];
	        
	        // get the number of dictionary requests
	        this.impressionManager.getDictionaryRequests(this.requestLength);
	        dictionaryRequestCount = this.requestLength[0];
	        
	        // get the number of payloads (image) requests
	        this.impressionManager.getPayloadRequests(this.requestLength);
	        payloadRequestCount = this.requestLength[0];
	        
	        // get the number of glyph requests
	        this.impressionManager.getGlyphRequests(this.requestLength);
	        glyphRequestCount = this.requestLength[0];
	        
	        // True as soon as any one of the four kinds has a positive count.
	        return segmentRequestCount > 0 || dictionaryRequestCount > 0 || payloadRequestCount > 0 || glyphRequestCount > 0;
        }
    }
    
    
    /**
     * Move to an error state and display the error on the main canvas. Do
     * this once.
     * 
     * @param errorCode the error-code.
     */
    private void moveToErrorState(int errorCode)
    {
        // Only the first error is handled. Later calls leave the screen and shutDownErrorCode
        // unchanged, so onErrorScreenKeyOrTouch reports the earliest code.
        if (this.uiState != UI_STATE_DISPLAYING_ERROR)
        {
            this.uiState = UI_STATE_DISPLAYING_ERROR;
            this.shutDownErrorCode = errorCode;

            // now add an error condition to the main canvas which will wrap 
            // any subsequent updates until the active error condition session
            // is ended.
            StringBuffer textBuffer = new StringBuffer();

            //lookup the string messages to use: entries 0..3 sit at the shutdown code minus 600
            String errorString = this.platformController.getStringResource(errorCode - 600);

            // If the first string resource is null, the canvas receives an empty string and no
            // hint text is added.
            if (errorString != null) {
                textBuffer.append(errorString).append(" ");

                // Picks between two hint resources depending on the touch capability captured at
                // construction.
                if (this.environmentDescriptor.hasTouchScreen)
                {
                    textBuffer.append(this.platformController.getStringResource(ClientEnumerations.RESOURCE_ERROR_MESSAGE_TOUCH_4_HELP));
                }
                else
                {
                    textBuffer.append(this.platformController.getStringResource(ClientEnumerations.RESOURCE_ERROR_MESSAGE_KEY_4_HELP));
                }                
            }
            
            this.mainCanvas.onErrorCondition(textBuffer.toString());
        }
    }

    /**
     * Move to an error state and display the supplied message on the main
     * canvas. Do this once.
     * 
     * @param errorCode the error-code.
     * @param message the error message to display.
     */
    private void moveToErrorState(int errorCode, String message)
    {
        if (this.uiState != UI_STATE_DISPLAYING_ERROR)
        {
            this.uiState = UI_STATE_DISPLAYING_ERROR;
            this.shutDownErrorCode = errorCode;

            // now add an error condition to the main canvas which will wrap 
            // any subsequent updates until the active error condition session
            // is ended.
            StringBuffer textBuffer = new StringBuffer();


            // A null message gives the canvas an empty string, as in the other overload.
            if (message != null) {
                textBuffer.append(message).append(" ");

                if (this.environmentDescriptor.hasTouchScreen)
                {
                    textBuffer.append(this.platformController.getStringResource(ClientEnumerations.RESOURCE_ERROR_MESSAGE_TOUCH_4_HELP));
                }
                else
                {
                    textBuffer.append(this.platformController.getStringResource(ClientEnumerations.RESOURCE_ERROR_MESSAGE_KEY_4_HELP));
                }
            }

            this.mainCanvas.onErrorCondition(textBuffer.toString());
        }
    }
    
    /**
     * Processes any outstanding requests for image inflations. This method will
     * perform as many as necessary and then return. It will be called on the 
     * worker thread and the facility is protected by monitor.
     * 
     * @throws BiNuException if an unrecoverable system exception occurs and the
     * application must exit.
     * @throws OutOfMemoryError if the JVM runs out of memory and must terminate.
     */
    private void processInflationRequests() throws OutOfMemoryError, BiNuException
    {
        Img[] images = null;
        int inflatedCount = 0;
        
        // access the image inflation queue and construct the arrays to hold
        // the list of images that have been inflated.
        synchronized(this.inflationQueue)
        {
	        int size = this.inflationQueue.getSize();
	        if (size != 0)
	        {
		        // Sized to the whole queue, but only successful inflations are stored, packed at
		        // the front. Unused slots stay null at the end. Example: queue [a, b, c] where b
		        // fails to inflate gives [a, c, null].
		        images = new Img[size];
		        
		        // inflate the images, removing them from the queue
		        while(! this.inflationQueue.isEmpty())
		        {
		            // Every entry is removed, whether it inflates or not. Null entries and failed
		            // inflations are dropped and not requeued.
		            Img image = (Img) this.inflationQueue.dequeueObject();
		            if(image != null)
		            {   	                
		                if(image.inflate())
		                {
		                    images[inflatedCount] = image;
		                    inflatedCount++;
		                }
		            }
		        }
	        }
        }

        // now notify the main canvas that some images have been
        // inflated. Do this outside the synch as the operations may be 
        // lengthy and we dont want to block the caller.
        if (images != null && inflatedCount > 0)
        {
            // The full array, trailing nulls included, is passed outside the queue lock so a
            // lengthy canvas update doesn't block addInflationRequest.
            this.mainCanvas.imageInflationCompleted(images);
        }
    }
    
    /**
     * Processes any outstanding resource requests. This method will perform as
     * many as necessary and then return. It will be called on the worker thread
     * and the facility is protected by a monitor.
     * 
     * @throws BiNuException if an unrecoverable system exception occurs and the
     * application must exit.
     * @throws OutOfMemoryError if the JVM runs out of memory and must terminate.
     */
    private void processResourceRequests() throws OutOfMemoryError, BiNuException
    {
        // access the impression manager to determine if there are any
        // missing resources
        
        synchronized(this.impressionManager)
        {
        	// get the number of segment requests
        	short[] requests = this.impressionManager.getSegmentRequests(this.requestLength);
        	// The length travels with the array to the engine. A zero count sends nothing and
        	// leaves the statistics unchanged.
        	int length = this.requestLength[0];
        	if(length != 0) {
        		// The statistic counts individual resource ids, not batches. Example: 3 segment
        		// ids plus 2 glyph ids add 5.
        		Statistics.numberResourceRequests += length;
        		this.engine.requestSegments(length, requests);
        	}
        	
        	// get the number of dictionary requests
	        requests = this.impressionManager.getDictionaryRequests(this.requestLength);
	        length = this.requestLength[0];
	        if(length != 0) {
        		Statistics.numberResourceRequests += length;
	        	this.engine.requestDictionaries(length, requests);
	        }
	        
      	    // get the number of payloads (image) requests
	        requests = this.impressionManager.getPayloadRequests(this.requestLength);
	        length = this.requestLength[0];
	        if(length != 0) {
        		Statistics.numberResourceRequests += length;
	        	this.engine.requestPayloads(length, requests);	        
	        }
	        
	        // get the number of glyph requests
	        requests = this.impressionManager.getGlyphRequests(this.requestLength);
	        length = this.requestLength[0];
	        if(length != 0) {
        		Statistics.numberResourceRequests += length;
	        	this.engine.requestGlyphs(length, requests);
	        }
        }
    }
    
    /**
     * Reset the inflation queue.
     */
    private void resetInflationQueue()
    {
        synchronized(this.inflationQueue)
        {
            this.inflationQueue.reset();
        }
    }

    /**
     * Begin execution of the worker thread for this UI engine.
     */
    private void startWorkerThread()
    {
        // sanity check  
        if (this.workerThreadStopped)
        {
            // now configure and start the worker thread for the UI engine 
            // which will allow it to carry out idle processing.
            this.workerThreadStopped = false;
            // A fresh Thread is created on every start. workerThreadStopped is already false
            // before start(), so run() does not exit on its first check.
            this.workerThread = new Thread(this, "WorkerThread");
            this.workerThread.setPriority(this.workerThreadPriority);
            this.workerThread.start();
        }
    }
    
    /**
     * Stop execution of the worker thread for this UI engine.
     */
    private void stopWorkerThread()
    {
        // stop the worker thread before we leave. If this kills the thread 
        // dead or not, i don't really care.
        
        try
        {	            
            // signal to the thread that it is to stop
            this.workerThreadStopped = true;
            
            if (this.workerThread != null)
            {
                // Only wakes the thread from wait or sleep. It does not join, so a pass already in
                // progress may still finish after this returns.
                this.workerThread.interrupt();
            }
        }
        catch(Exception e)
        {
            // nothing of any consequence to do here
        }
        finally
        {
            // The reference is cleared even if interrupt throws, leaving workerThreadStopped true
            // and startWorkerThread able to create a new thread.
            this.workerThread = null;
        }        
    }
    
    ///////////////////////////////////////////////////////////////////////////////
	// Public Methods
	///////////////////////////////////////////////////////////////////////////////
    
    /**
     * Adds an image to a queue of images for asynchronous image inflation.
     * 
     * @param privateId the private BiNu assigned id for the image.
     * @param image the object representing the indicated image.
     * @throws BiNuException if the image request cannot be added to the queue.
     */
    public synchronized void addInflationRequest(int privateId, Img image) throws BiNuException
    {
        // access the image inflation queue and queue the image object for 
        // processing. The elements in the inflation request queue may be 
        // accessed by multiple threads.
        synchronized(this.inflationQueue)
        {
            // The whole method is synchronized on this because notify below requires holding this
            // object's monitor. Without it, notify throws IllegalMonitorStateException.
            this.inflationQueue.enqueue(privateId, -1, image);
        }
        
        // now notify the work thread.
        this.notify();
    }
    
    /**
     * Complete a reset operation.
     */
    public synchronized void completeReset()
    {
        // Only a reset in progress is completed. From IDLE or RUNNING the state is left as it is.
        if (this.state == RESETTING)
        {
	        // move into the running state, its okay if this is overridden by
            // a shutdown as thats probably superseding.
	        
            this.state = RUNNING;
        }
    }

    /**
     * Display and show the text entry box.
     * 
     * @param impression the impression containing the text entry segment.
     * @return true if the text entry is being shown, false otherwise.
     * @throws BiNuException if the impression is not a text entry impression.
     */
    public boolean displayTextEntry(Impression impression) throws BiNuException
    {
        // indicate that we are displaying an impression
    	this.uiState = UI_STATE_DISPLAYING_IMPRESSION;
    	boolean capable = false;
    	// A repeat call while text entry is showing returns true without counting another page or
    	// asking the platform again.
    	if (this.showingTextEntry) {
    		// text entry is already being displayed.
    		capable = true;
    	}
    	else {
    		// Set before the capability checks, so it remains true even when false is returned or
    		// an exception is thrown, until onNewImpression clears it.
    		this.showingTextEntry = true;
	        // increment the counter that keeps tracks of the number of pages 
	        // fetched.
	        Statistics.numberPagesNavigatedTo++;
	        
	        // determine if we are capable of showing the text entry via the
	        // native facilities.
	        int segIds[] = impression.getSegmentInfo();
	        // An impression with no segment info cannot use native text entry.
	        if(segIds.length == 0) {
	        	capable = false;
	        }
	        else {
	        	int segId = segIds[1];
	        	SegmentBase segment = this.impressionManager.getSegment(segId);
	        	if(segment == null) {
	        		capable = false;
	        	}
	        	else {
	        		// Only a native screen segment can be shown through the platform's text entry.
	        		if(segment instanceof NativeScreenSegment == false) {
	        			capable = false;
	        		}
	        		else {
	        			long deviceId = this.engine.getDeviceId();
	                	NativeScreenSegment s = (NativeScreenSegment)segment;
	                	// Only this subtype and native screen type combination is handed to the
	                	// platform. Any other combination throws instead of returning false.
	                	if  (impression.iImpressionSubType == ClientEnumerations.IMPRESSION_TYPE_TEXT_ENTRY && 
	        					s.iNativeScreenType == ClientEnumerations.NATIVE_SCREEN_TEXT_ENTRY){
	        				capable = this.platformController.showTextEntry(impression.iId, deviceId, s);
	        			} else {
	        				throw new BiNuException(ErrorCodes.ERROR_INVALID_SEGMENT_FOR_NATIVE_SCREEN_TYPE);
	        			}
	        			// Reached whether or not the platform accepted the request, but skipped
	        			// when the exception above is thrown.
	        			this.mainCanvas.stopLoadingAnimation();
	        		}
	        	}
	        }
        }
        
        return capable;
    }
    
    /**
     * End a reset operation.
     */
    public synchronized void endReset()
    {   
        if (this.state == RESETTING)
        {
        }
    }
    
    /**
     * @return The event mapper.
     */
    public EventMapper getEventMapper()
    {
        return this.eventMapper;
    }
    
    /**
     * The state of the engine.
     * 
     * @return The state of the engine.
     * @see UIEngine#IDLE
     * @see UIEngine#RUNNING
     */
    public int getState()
    {
        // Values are the private IDLE, RUNNING and RESETTING constants. Callers outside this class
        // compare through isRunning and isResetting.
        return this.state;
    }
    
    /**
     * The state of the user interface engine.
     * 
     * @return The state of the UI engine.
     */
    public int getUIState()
    {
        return this.uiState;
    }
    /**
     * Get the height of the underlying platforms viewport. This method
     * basically gets a proxy called to the main canvas.
     * 
     * @return The height of the viewport.
     */
    public int getViewHeight()
    {
        return this.mainCanvas.getHeight();
    }
    
    /**
     * Get the width of the underlying platforms viewport. This method
     * basically gets a proxy called to the main canvas.
     * 
     * @return The width of the viewport.
     */
    public int getViewWidth()
    {
        return this.mainCanvas.getWidth();
    }

    /**
     * Indicates if the specified co-ordinates occur in the touch area for the 
     * application.
     * 
     * @param x the horizontal co-ordinate.
     * @param y the vertical co-ordinate.
     * @return true if it is reside in the touch area, false otherwise.
     */
    public boolean inTouchArea(int x, int y)
    {
        return this.eventMapper.inTouchArea(x, y);
    }
    
    /**
     * Initialise the UI engine prior to being put into play. This makes a
     * proxy call to the main canvas.
     */
    public synchronized void initialise()
    {
        // do whatever is necessary to intialise this engine
        this.state = RUNNING;
        // Starts the connection sequence: CONNECTING, then INITIALISING via onConnectedToServer.
        this.uiState = UI_STATE_CONNECTING;
        this.sessionFirstRenderAchieved = false;
        this.impressionFullRenderCompleted = false;
        this.mainCanvas.initialise(this.controller, this.engine);
        
        // kick off the worker thread.
        startWorkerThread();
    }
    
    /**
     * Indicates if the UI engine is currently display an error.
     * 
     * @return true if it is displaying an error, false otherwise.
     */
    public boolean isDisplayingError()
    {
        return this.uiState == UI_STATE_DISPLAYING_ERROR;
    }

    /**
     * Indicates whether this is the first paint event.
     * 
     * @return true indicates this is the first paint event, false otherwise.
     */
    public boolean isFirstPaint()
    {
        return this.isFirstPaint;
    }
    
    /**
     * Returns a flag which indicates whether the current page has been rendered
     * in a completely.
     * 
     * @return true indicates rendering completed, false otherwise.
     */
    public boolean isImpressionFullyRendered()
    {
        return this.impressionFullRenderCompleted;
    }
    
    /**
     * Indicates whether the engine is in the middle of a reset.
     * 
     * @return true if it is resetting, false otherwise.
     */
    public boolean isResetting()
    {
        return this.state == RESETTING;
    }
    
    /**
     * Indicates whether the engine is currently running.
     * 
     * @return true if it is running, false otherwise.
     */
    public boolean isRunning()
    {
        return this.state == RUNNING;
    }
    
    public boolean isShowingTextEntry()
    {
        return this.showingTextEntry;
    }
    
    
    /**
     * Called when the active selection changes.
     */
    public void onActiveSelectionChanged()
    {
        Statistics.resetActivityTime();
        
        // update the screen
        this.uiState = UI_STATE_SELECTION_CHANGED;
        this.mainCanvas.updateScreen();
    }
    
    /**
     * Called when the user makes use of the application in which UI engine is 
     * running. This keeps track of the last interaction with the machine.
     */
    public void onActivity()
    {
        // reset the user activity timer
    	Statistics.resetActivityTime();
    }
    
    /**
     * Called when we fail to startup the application.
     */
    public void onApplicationStartupFailed()
    {
        // do whatever is necessary to enter an error state
        this.moveToErrorState(ClientEnumerations.SHUTDOWN_CODE_FAILED_TO_START);
    }
    
    /**
     * Called when we fail to startup the application.
     * 
     * @param msg the error message to display.
     */
    public void onApplicationStartupFailed(String msg)
    {
        // do whatever is necessary to enter an error state
        this.moveToErrorState(ClientEnumerations.SHUTDOWN_CODE_FAILED_TO_START, msg);
    }

    /**
     * Called when the back stack request times out.
     */
    public void onBackStackRequestExpired()
    {
        // indicate that the current request has been cancelled
        this.uiState = UI_STATE_REQUEST_FAILED;

        // The state is set before the canvas callback so getUIState already reports REQUEST_FAILED
        // during it.
        this.mainCanvas.onBackStackRequestExpired();
    }
    
    /**
     * Called when the connection object instructs the engine that an attempt 
     * to connect to the BiNu server is in process.
     * 
     * @param isRetry indicates whether the attempt is a retry.
     */
    public void onConnectAttemptStarted(boolean isRetry)
    {        
        this.mainCanvas.onConnectAttemptStarted(isRetry);
    }
    
    
    /**
     * Called when the engine has connected to a BiNu server.
     */
    public void onConnectedToServer()
    {
        // Only advances from CONNECTING, so a late connect notification cannot overwrite an error,
        // reconnecting or displaying state.
        if (this.uiState == UI_STATE_CONNECTING)
        {
            this.uiState = UI_STATE_INITIALISING;
        }
    }
    
    /**
     * Called when the connection to the server is denied.
     */
    public void onConnectionDenied()
    {
        // do whatever is necessary to enter an error state
        this.moveToErrorState(ClientEnumerations.SHUTDOWN_CODE_CONNECT_REQUIRED);
    }
    
    /**
     * Called by the engine upon dictionary receipt.
     * 
     * @param dictionaryId the id of the received dictionary.
     * @return the result reported by the impression manager.
     * @throws BiNuException implies the state of the application is 
     * unrecoverable.
     */
    public boolean onDictionaryReceived(int dictionaryId) throws BiNuException
    {
        return this.impressionManager.onDictionaryReceived(dictionaryId);
    }
    
    /**
     * Indicates that initialisation of the engine has been completed. 
     */
    public void onEngineInitialisationCompleted()
    {
        // notify the main canvas
        this.mainCanvas.onEngineInitialisationCompleted();
    }
    
    /**
     * Called when the user performs an error screen key or touch event.
     */
    public void onErrorScreenKeyOrTouch()
    {
        // shutdown the application
        this.platformController.onShutDownDueToError(this.shutDownErrorCode, this.engine.getDeviceId());
        this.platformController.platformShutDown();
    }
    
    /**
     * This notification is invoked by the engine to notify us that an attempt 
     * to establish a connection has failed.
     */
    public void onFailedToEstablishConnection()
    {
        // do whatever is necessary to enter an error state
        this.moveToErrorState(ClientEnumerations.SHUTDOWN_CODE_NETWORK_PROBLEM);
    }
    
    /**
     * Called by the main canvas to indicate that initial render has completed.
     */
    public void onFirstPaintCompleted()
    {
        // reset the condition
        this.isFirstPaint = false;
    }
    
    
    /**
     * Invoked when the impression has been fully rendered.
     */
    public synchronized void onFullRenderAchieved()
    {
        // Set on every full render. It is cleared again for each new impression, on initialise and
        // on resume.
        this.impressionFullRenderCompleted = true;
        
        // check if this is the first full render achieved during the current
        // session. If it is, then notify the controller.
        if (!this.sessionFirstRenderAchieved)
        {
            this.sessionFirstRenderAchieved = true;
            this.controller.onFirstRenderAchieved();
        }
    }
    
    /**
     * Called by the engine upon glyph receipt.
     * 
     * @param glyphId the id of the received glyph.
     * @return the result reported by the impression manager.
     * @throws BiNuException implies the state of the application is 
     * unrecoverable.
     */
    public boolean onGlyphReceived(int glyphId) throws BiNuException
    {
        return this.impressionManager.onGlyphReceived(glyphId);
    }

    /**
     * Called by the engine upon image receipt.
     * 
     * @param image the image data.
     * @return the result reported by the impression manager.
     * @throws BiNuException implies the state of the application is 
     * unrecoverable.
     */
    public boolean onImageReceived(PUPPayloadPacket image) throws BiNuException
    {
        // inform the impression manager that an image with the supplied id has 
        // arrived.
        return this.impressionManager.onImageReceived(image.iId);
    }
    
    /**
     * Called by the engine when we have a request to close a popup menu for the current
     * impression.
     */
    public void onImpressionClosePopupMenu()
    {
        // indicate that the current loaded impression is now active
        this.uiState = UI_STATE_DISPLAYING_IMPRESSION;
        
        // tell the main canvas to hide its popup menu
        this.mainCanvas.onClosePopupMenu();
    }
    
    /**
     * Called when an impression request times out.
     */
    public void onImpressionRequestExpired()
    {
        // indicate that the current request has been cancelled
        this.uiState = UI_STATE_REQUEST_FAILED;

        // The state is set before the canvas callback so getUIState already reports REQUEST_FAILED
        // during it.
        this.mainCanvas.onImpressionRequestExpired();
    }
    
    /**
     * Called by the engine when we have a request to show a popup menu for the current
     * impression.
     * 
     * @param segment the segment with which the popup menu is associated.
     */
    public void onImpressionShowPopupMenu(SegmentBase segment) throws BiNuException
    {
        // reset the logical segment index of the popup menu segment.
        segment.iLogicalIndex = 0;
        
        // indicate that the current loaded impression is now active
        this.uiState = UI_STATE_DISPLAYING_IMPRESSION;
        
        // tell the main canvas to show its popup menu and notify the engine.
        
        this.mainCanvas.onShowPopupMenu(segment);
        
        // The engine is notified only after the canvas has been asked to show the menu.
        this.engine.sendPopupNavigationNotification(segment.iId);
    }
    
    /**
     * Called when the application detects an invalid orientation.
     */
    public void onInvalidOrientationDetected()
    {
        // The canvas is asked to redraw so it can show the invalid orientation state.
        this.uiState = UI_STATE_INVALID_ORIENTATION;
        
        this.mainCanvas.updateScreen();
    }

    /**
     * Called when the login request starts.
     */
    public void onLoginStarted()
    {
        // The canvas is told about login only during the initialising phase reached through
        // onConnectedToServer.
        if (this.uiState == UI_STATE_INITIALISING)
        {
            this.mainCanvas.onLoginStarted();
        }
    }
    
    /**
     * Called when the native popup menu has been closed.
     */
    public void onNativeMenuClosed()
    {
        this.eventMapper.onNativeMenuClosed();
    }
    
    /**
     * Called when the native popup menu has been opened.
     */
    public void onNativeMenuOpened(MenuSegment segment) throws BiNuException
    {
        this.eventMapper.onNativeMenuOpened(segment);
    }
    
    /**
     * Invoked by the engine when a new impression has been received.
     * 
     * @param impression the newly arrived impression.
     * @param isUpdate true if the impression updates the current one.
     */
    public void onNewImpression(Impression impression, boolean isUpdate) throws BiNuException
    {
        // indicate that the current loaded impression is now active
        this.uiState = UI_STATE_DISPLAYING_IMPRESSION;
        // Clearing this lets the next displayTextEntry run its full capability check for the new
        // impression.
        this.showingTextEntry = false;
        
        // increment the counter that contains the number of pages fetched
        Statistics.numberPagesNavigatedTo++;
        
        // reset the inflation queue
        this.resetInflationQueue();
        
       
        // The impression manager learns of the impression before the event mapper and canvas,
        // which read from it.
        this.impressionManager.onNewImpression(impression);
        
        if (isUpdate)
        {
            this.eventMapper.onUpdateImpression(impression);
        }
        else
        {
            this.eventMapper.onNewImpression(impression);
        }
        
        // notify the main canvas that a new impression has arrived.
        
        this.impressionFullRenderCompleted = false;
        // impressionFullRenderCompleted is cleared before this call, so a full render reported
        // while the canvas handles the impression is not overwritten afterwards.
        this.mainCanvas.onNewImpression(impression);
        
        // stop any animation being used to designate activity, show the main
        // canvas and update the screen.
        this.mainCanvas.stopLoadingAnimation();
        // The main canvas is shown before the update is requested, so the first redraw of the new
        // impression happens on a visible canvas.
        this.platformController.showMainCanvas();
        this.mainCanvas.updateScreen();
    }
    
    /**
     * Called by the engine upon payload receipt.
     * 
     * @param payload the payload data.
     * @return the result reported by the impression manager.
     * @throws BiNuException implies the state of the application is 
     * unrecoverable.
     */
    public boolean onPayloadReceived(PUPPayloadPacket payload) throws BiNuException
    {
        // inform the impression manager that a payload with the supplied id has 
        // arrived.
        return this.impressionManager.onPayloadReceived(payload.iId);
    }
    
    /**
     * Called when we issue an back->stack navigation request.
     * 
     * @throws BiNuException as part of the call stack.
     */
    public void onRequestNavigateBack() throws BiNuException
    {
        // grab the back-stack entry at the top of the stack. if there is
        // none there then request the back-stack.
        
        int id = this.engine.getNextImpressionIdFromBackStack();
        
        // navigate back if there is an entry
        if (id != -1)
        {
            // -1 from the engine means the local back stack is empty.
            this.controller.onNavigateBack(id);
        }
        else
        {
            // we have an empty back-stack. request an update and place the
            // UI engine into the loading state.
            this.controller.onRequestBackStack();
            // The loading state and animation are set before the back stack is requested, so the
            // loading state is already in place when the request goes out.
            this.uiState = UI_STATE_LOADING_IMPRESSION;
            this.mainCanvas.startLoadingAnimation();
            this.engine.requestBackStack();
        }
    }
    
    /**
     * Called when an impression request is made to the engine.
     */
    public void onRequestImpression()
    {
        // set the UI state to loading and set the animating glyph in motion.
        this.uiState = UI_STATE_LOADING_IMPRESSION;
        this.mainCanvas.startLoadingAnimation();
    }

    /**
     * This is called by the engine to inform the UI engine that a pre-requisite
     * asset has been received i.e. icon/segment.
     */
    public void onRequiredAssetReceived()
    {
        // Assets arriving while loading, in an error or in an invalid orientation do not touch the
        // screen. A pending selection change collapses back to DISPLAYING_IMPRESSION.
        if (this.uiState == UI_STATE_DISPLAYING_IMPRESSION || this.uiState == UI_STATE_SELECTION_CHANGED)
        {
            this.uiState = UI_STATE_DISPLAYING_IMPRESSION;
            // Skips redraw work while the canvas is hidden. The state is still updated.
            if (this.mainCanvas.isVisible())
            {
	            // stop the activity animation and update the screen
	            this.mainCanvas.stopLoadingAnimation();
	            this.mainCanvas.updateScreen();
            }
        }
    }
    
    
    /**
     * This is called by the engine to inform us that we have new resource 
     * requests.
     */
    public synchronized void onResourceRequestAdded()
    {
        // whenever we get a new request added we wake the worker thread and
        // allow it to retrieve any missing resources.
        
        this.notify();
    }
    
    /**
     * This is called by the engine to inform the UI engine that a new segment
     * has arrived. The return value indicates whether or not the call relates
     * to a page that is currently loaded and therefore impacted by the received
     * resource.
     * 
     * @param segment the newly received segment which has arrived.
     * @return true if the receipt of the specified segment impacted the 
     * completion state for the current page and therefore an update operation
     * should be performed. false, otherwise.
     */
    public boolean onSegmentReceived(SegmentBase segment) throws BiNuException
    {
    	// Receiving a segment counts as activity and restarts the activity timer.
    	onActivity();
		// inform the impression manager that a segment with the supplied id has 
        // arrived.
        boolean currentImpressionPending = this.impressionManager.onSegmentReceived(segment.iId);

        // if there is an interest in the segment, then update the event
        // mapper model.
        if(currentImpressionPending)
        {
            this.eventMapper.updateModel(segment);
            // A replaceable segment also updates the model with the segment it refers to, looked
            // up from the engine.
            if (segment instanceof ReplaceableSegment)
            {
                ReplaceableSegment replaceableSeg = (ReplaceableSegment) segment;
                SegmentBase realSegment = this.engine.getSegment(replaceableSeg.iReplacementSegId);
                this.eventMapper.updateModel(realSegment);
            }
        }
        
        // True only when the segment belongs to the impression currently pending, which is also
        // the only case in which the event mapper model was updated.
        return currentImpressionPending;
    }
    
    /**
     * Called when an unrecoverable system error occurs.
     */
    public void onUnrecoverableSystemError()
    {
        this.moveToErrorState(ClientEnumerations.SHUTDOWN_CODE_FATAL_SYSTEM_ERROR);
    }
    
    /**
     * Called when the device orientation switches from invalid to valid.
     */
    public void onValidOrientationRestored()
    {
        // Always returns to DISPLAYING_IMPRESSION, whatever state was active before the
        // orientation became invalid.
        this.uiState = UI_STATE_DISPLAYING_IMPRESSION;
        this.mainCanvas.updateScreen();
    }

    /**
     * Resume execution of the UI engine.
     */
    public synchronized void resume()
    {
        // Resume discards the impression manager's data and both render flags before the worker
        // restarts, so work queued before suspension is not replayed.
        this.state = RUNNING;
        this.uiState = UI_STATE_RECONNECTING;
        
        // reset the impression manager so all stale data is discarded.
        this.impressionManager.reset();
        
        this.sessionFirstRenderAchieved = false;
        this.impressionFullRenderCompleted = false;
        
        // configure the main canvas so that it too is in the requisite state
        // for resumption
        this.mainCanvas.resume();
        
        // restart the worker thread
        startWorkerThread();
    }
    
    /**
     * Thread which carries out idle processing for the UI engine. It sleeps
     * for half a second between scans for outstanding requests. If none are
     * outstanding then it will await a notification when a further request
     * is added.
     */
    @Override
    public void run()
    {
        // continue processing while this flag is false, its value is set by 
        // caller as required
        while (!this.workerThreadStopped)
        {
            // Every Throwable a pass can raise is caught here, including OutOfMemoryError, so a
            // failed pass never ends the thread. Only workerThreadStopped ends the loop.
            try
            {
                // process the outstanding requests until none remain and
                // then wait for something else to pick up our slack.
                
                boolean noOutstandingRequests = false;

                // The inner loop keeps draining both kinds of work, pausing UI_WORKER_PERIOD ms
                // between passes. It leaves without sleeping once a pass finds both sources empty,
                // and then waits for a notify.
                while(noOutstandingRequests == false)
                {
                    // first of all process any outstanding resource requests
                    this.processResourceRequests();
                    
                    // The stop flag is checked between every step so a stop request takes effect
                    // without finishing the remaining work of the pass.
                    if (this.workerThreadStopped)
                    {
                        break;
                    }
                    
                    // then process any outstanding inflation requests
                    this.processInflationRequests();
                    
                    if (this.workerThreadStopped)
                    {
                        break;
                    }
                    
                    if (!this.hasOutstandingResourceRequests() && 
                          !this.hasOutstandingInflationRequests())
                    {
                        noOutstandingRequests = true;
                    }
                    
                    // When nothing is outstanding, the loop breaks straight to wait() rather than
                    // sleeping for another period first.
                    if (this.workerThreadStopped || noOutstandingRequests)
                    {
                        break;
                    }

                    // sleep for a while, we have a small number of requests
                    // to process.
                    try
                    {
                        // An interrupt during this sleep is swallowed. The loop then runs one more
                        // pass before it reaches the next stop check.
                        Thread.sleep(UI_WORKER_PERIOD);
                    }
                    catch(InterruptedException ie)
                    {
                        // ignored
                    }
                }
                
                // there are no outstanding requests, sleep indefinitely
                // awaiting notification.
                synchronized(this)
                {
                    // Blocks until addInflationRequest or onResourceRequestAdded calls notify on
                    // this object, or until stopWorkerThread or startReset interrupts the thread.
                    // An interrupt surfaces as InterruptedException in the outer catch, and the
                    // loop then rechecks workerThreadStopped. Checked again under the lock: a
                    // notify made since the check above would otherwise be lost.
                    if (!this.hasOutstandingResourceRequests() && !this.hasOutstandingInflationRequests())
                    {
                        wait();
                    }
                }
            }
            catch(InterruptedException ie)
            {
                // interrupted while waiting, loop again
            }
            catch (OutOfMemoryError oom)
            {
                // dont try to do anything clever, just carry on.
            }
            catch(Exception e)
            {
                // dont kill the thread, just carry on.
            }
        }
    }
    
    /**
     * Shutdown the UI engine and any associated state.
     */
    public synchronized void shutDown()
    {
        // shutdown the main canvas and stop the worker thread.
        this.mainCanvas.shutDown();
        
        // The canvas is shut down first. The worker is only signalled to stop, not joined, so it
        // may run briefly after this returns.
        this.stopWorkerThread();
    }
    
    /**
     * Start a reset operation.
     */
    public synchronized void startReset()
    {
        // Does nothing unless tripReset has already moved the state to RESETTING.
        if (this.state == RESETTING)
        {
            // reset the main canvas, event mapper and impression manager
            
        	this.mainCanvas.reset();
        	// The canvas, event mapper and impression manager are reset in this order, all while
        	// holding this object's monitor.
        	this.eventMapper.reset();
        	this.impressionManager.reset();
            
            // interrupt the worker thread and reset the inflation queue
            this.workerThread.interrupt();
            // Pending inflations belong to the content just discarded, so they are dropped here as
            // well.
            this.resetInflationQueue();
        }
    }

    /**
     * Trip an engine reset. Whilst in the tripped state, callers can check
     * via a call to isResetting(). */
    public void tripReset()
    {
        // First step of a reset: tripReset, then startReset, then completeReset. The state field
        // is volatile, so other threads calling isResetting see the change without taking the
        // monitor.
        this.state = RESETTING;
    }
}
