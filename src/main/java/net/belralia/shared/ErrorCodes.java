package net.belralia.shared;

/**
 * contains error codes
 */
public class ErrorCodes {
    /**
     * General error
     */
    public static final int ERROR_GENERAL = -1;

    /**
     * Unable to peek data - exceeding maximum peek window
     */
    public static final int ERROR_MAX_PEEK_EXCEEDED = -2;

    /**
     * Unable to buffer data - buffer underflow
     */
    public static final int ERROR_BUFFER_UNDERFLOW = -3;

    /**
     * Buffer too small to store data
     */
    public static final int ERROR_BUFFER_TOO_SMALL = -4;

    /**
     * Unable to buffer data - buffer overflow
     */
    public static final int ERROR_BUFFER_OVERFLOW = -5;

    /**
     * Linear buffer not large enough to accept data
     */
    public static final int ERROR_LINEAR_BUFFER_TOO_SMALL = -6;

    /**
     * Out of memory - unable to allocate required memory to service request
     */
    public static final int ERROR_OUT_OF_MEMORY = -7;

    /**
     * Platform startup timeout has expired
     */
    public static final int ERROR_STARTUP_TIMEOUT = -8;

    /**
     * Initialisation error
     */
    public static final int ERROR_INITIALISATION_FAILURE = -9;

    /**
     * Unable to load the parameters from file
     */
    public static final int ERROR_APP_PARAMETER_LOAD_FAILURE = -10;

    /**
     * Unable to save the parameters to file
     */
    public static final int ERROR_APP_PARAMETER_SAVE_FAILURE = -11;

    /**
     * Invalid control packet - cannot unmarshal
     */
    public static final int ERROR_INVALID_CONTROL_PACKET = -12;

    /**
     * One or more definitions is invalid
     */
    public static final int ERROR_INVALID_DEFINITION = -13;

    /**
     * Unable to initialise the meta data store
     */
    public static final int ERROR_META_STORE_INITIALISATION_FAILURE = -14;

    /**
     * The requested storage impl is not supported
     */
    public static final int ERROR_STORAGE_IMPL_NOT_FOUND = -15;

    /**
     * The storage impl creation failed
     */
    public static final int ERROR_STORAGE_IMPL_CREATION_FAILED = -16;
    
    /**
     * Unable to locate a socket impl for the specified type
     */
    public static final int ERROR_SOCKET_IMPL_NOT_FOUND = -17;
    
    /**
     * Unable to create a socket impl for the specified type
     */
    public static final int ERROR_SOCKET_IMPL_CREATION_FAILED = -18;
    
    /**
     * The encoding type is not supported
     */
    public static final int ERROR_ENCODING_NOT_SUPPORTED = -19;
    
    /**
     * Bad unicode timezone bytes
     */
    public static final int ERROR_BAD_TIMEZONE_ENCODING = -20;
    
    /**
     * Bad unicode platform bytes
     */
    public static final int ERROR_BAD_PLATFORM_ENCODING = -21;
    
    /**
     * Bad unicode homepage bytes
     */
    public static final int ERROR_BAD_HOMEPAGE_ENCODING = -22;
    
    /**
     * Bad unicode startpage bytes
     */
    public static final int ERROR_BAD_STARTPAGE_ENCODING = -23;
    
    /**
     * Bad monochrome pixel bit value
     */
    public static final int ERROR_BAD_GLYPH_PIXEL_BIT_VALUE = -24;
    
    /**
     * Failed to create a pooled instance
     */
    public static final int ERROR_POOLED_INSTANCE_CREATION_FAILED = -25;
    
    /**
     * Unable to unzip the data
     */
    public static final int ERROR_UNZIP_FAILED = -26;
    
    /**
     * Reset failed due to OOM
     */
    public static final int ERROR_RESET_OOM_FAILED = -27;
    
    /**
     * Reset failed for another reason
     */
    public static final int ERROR_RESET_FAILED = -28;
    
    /**
     * Bad unicode audio types bytes
     */
    public static final int ERROR_BAD_AUDIOTYPES_ENCODING = -29;
    
    /**
     * Bad unicode data bytes
     */
    public static final int ERROR_BAD_DATA_ENCODING = -30;
    
    /**
     * Invalid enumerated value
     */
    public static final int ERROR_INVALID_ENUMERATION_VALUE = -31;
    
    /**
     * Invalid date/time value
     */
    public static final int ERROR_INVALID_DATE_TIME_VALUE = -32;
    
    /**
     * Invalid date value
     */
    public static final int ERROR_INVALID_DATE_VALUE = -33;
    
    /**
     * Invalid time value
     */
    public static final int ERROR_INVALID_TIME_VALUE = -34;
    
    /**
     * Invalid text entry value
     */
    public static final int ERROR_INVALID_TEXT_ENTRY_VALUE = -35;
    
    /**
     * Invalid resource request
     */
    public static final int ERROR_INVALID_RESOURCE_REQUEST = -36;
    
    /**
     * Statistics entry count mismatch
     */
    public static final int ERROR_STATISTICS_COUNT_MISMATCH = -37;
    
    /**
     * Bad unicode user agent bytes
     */
    public static final int ERROR_BAD_USER_AGENT_ENCODING = -38;
    
    /**
     * Bad unicode download source bytes
     */
    public static final int ERROR_BAD_DOWNLOAD_SOURCE_ENCODING = -39;
    
    /**
     * Bad unicode video types bytes
     */
    public static final int ERROR_BAD_VIDEOTYPES_ENCODING = -40;
    
    /**
     * The filename was not specified in the upload request
     */
    public static final int ERROR_UPLOAD_ASSET_FILENAME_NOT_SPECIFIED = -41;
    
    /**
     * The metadata was not specified in a impression metadata request
     */
    public static final int ERROR_IMPRESSION_METADATA_NOT_SPECIFIED = -42;
    
    /**
     * The native screen type is not valid for this installation
     */
    public static final int ERROR_INVALID_SEGMENT_FOR_NATIVE_SCREEN_TYPE = -43;

    /**
     * File browsing is not supported
     */
    public static final int ERROR_FILE_BROWSING_NOT_SUPPORTED = -44;
    
    /**
     * Camera capture is not supported
     */
    public static final int ERROR_CAMERA_CAPTURE_NOT_SUPPORTED = -45;
    
    /**
     * Service is not available
     */
    public static final int ERROR_SERVICE_UNAVAILABLE = -47;
    
    /**
     * Unmarshal failed to construct object from persisted state
     */
    public static final int ERROR_PUP_UNMARSHAL_FAILED = -48;
    
    /**
     * Audio recording is not supported
     */
    public static final int ERROR_AUDIO_CAPTURE_NOT_SUPPORTED = -46;
    
    /**
     * Failed to persist the index
     */
    public static final int ERROR_INDEX_PERSIST_FAILED = -100;
    
    /**
     * Failed to load the index
     */
    public static final int ERROR_INDEX_LOAD_FAILED = -101;

    /**
     * Error during storage
     */
    public static final int ERROR_APP_STORE_GENERAL = -102;
    
    /**
     * Store is not open
     */
    public static final int ERROR_APP_STORE_NOT_OPEN = -103;
    
    /**
     * Item identifier is invalid
     */
    public static final int ERROR_APP_STORE_INVALID_ID = -104;
    
    /**
     * The store is full
     */
    public static final int ERROR_APP_STORE_FULL = -105;
    
    /**
     * The store is full because the application limit has been reached
     */
    public static final int ERROR_APP_STORE_FULL_APP_LIMIT = -106;
    
    /**
     * Failed to persist the index
     */
    public static final int ERROR_APP_STORE_INDEX_PERSIST_FAILED = -107;
    
    /**
     * Failed to load the index
     */
    public static final int ERROR_APP_STORE_INDEX_LOAD_FAILED = -108;
    
    /**
     * Failed to reserve space for the info
     */
    public static final int ERROR_APP_STORE_INFO_RESERVE_FAILED = -109;
    
    /**
     * Failed to reserve space for the glyph index
     */
    public static final int ERROR_APP_STORE_GLYPH_INDEX_RESERVE_FAILED = -110;
    
    /**
     * Failed to reserve space for the glyphs
     */
    public static final int ERROR_APP_STORE_GLYPHS_REC_RESERVE_FAILED = -111;
    
    /**
     * Glyph cache full
     */
    public static final int ERROR_GLYPH_CACHE_FULL = -112;
    
    /**
     * Inflation service request queue is full
     */
    public static final int ERROR_INFLATION_REQUEST_QUEUE_FULL = -113;
    
    /**
     * Payload service request queue is full
     */
    public static final int ERROR_PAYLOAD_REQUEST_QUEUE_FULL = -114;
    
    /**
     * Segment service request queue is full
     */
    public static final int ERROR_SEGMENT_REQUEST_QUEUE_FULL = -115;
    
    /**
     * Glyph service request queue is full
     */
    public static final int ERROR_GLYPH_REQUEST_QUEUE_FULL = -116;
    
    /**
     * Dictionary service request queue is full
     */
    public static final int ERROR_DICTIONARY_REQUEST_QUEUE_FULL = -117;
    
    /**
     * One or more parameters are invalid due to incorrect value or type
     */
    public static final int ERROR_INVALID_PARAMETER = -118;
    
    /**
     * Marker used to indicate end of range
     */
    private static final int ERROR_APP_STORE_END_MARKER = -119;
    
    /**
     * Error during session store
     */
    public static final int ERROR_SESSION_STORE_GENERAL = -120;
    
    /**
     * Store is not open
     */
    public static final int ERROR_SESSION_STORE_NOT_OPEN = -121;
    
    /**
     * Invalid id
     */
    public static final int ERROR_SESSION_STORE_INVALID_ID = -122;
    
    /**
     * The session store is full
     */
    public static final int ERROR_SESSION_STORE_FULL = -123;
    
    /**
     * The session store is full because the limit has been reached
     */
    public static final int ERROR_SESSION_STORE_FULL_APP_LIMIT = -124;
    
    /**
     * Failed to persist the index
     */
    public static final int ERROR_SESSION_STORE_INDEX_PERSIST_FAILED = -125;
    
    /**
     * Failed to load the index
     */
    public static final int ERROR_SESSION_STORE_INDEX_LOAD_FAILED = -126;
    
    /**
     * Failed to reserve space for the dictionary index
     */
    public static final int ERROR_SESSION_STORE_DICTIONARY_INDEX_RESERVE_FAILED= -127;
    
    /**
     * Failed to reserve space for the page index
     */
    public static final int ERROR_SESSION_STORE_PAGE_INDEX_RESERVE_FAILED = -128;
    
    /**
     * Failed to reserve space for the segments
     */
    public static final int ERROR_SESSION_STORE_SEGMENT_INDEX_RESERVE_FAILED = -129;
    
    /**
     * Failed to load a page
     */
    public static final int ERROR_SESSION_STORE_PAGE_LOAD_FAILED = -130;
    
    /**
     * Failed to persist a page
     */
    public static final int ERROR_SESSION_STORE_PAGE_PERSIST_FAILED = -131;
    
    /**
     * Failed to load a segment
     */
    public static final int ERROR_SESSION_STORE_SEGMENT_LOAD_FAILED = -132;
    
    /**
     * Failed to persist a segment
     */
    public static final int ERROR_SESSION_STORE_SEGMENT_PERSIST_FAILED = -133;
    
    /**
     * Failed to load the dictionary
     */
    public static final int ERROR_SESSION_STORE_DICT_LOAD_FAILED = -134;
    
    /**
     * Failed to persist the dictionary
     */
    public static final int ERROR_SESSION_STORE_DICT_PERSIST_FAILED = -135;
    
    /**
     * Marker used to indicate end of range
     */
    private static final int ERROR_SESSION_STORE_END_MARKER = -139;
    
    /**
     * Error during payload store
     */
    public static final int ERROR_PAYLOAD_STORE_GENERAL = -140;
    
    /**
     * Store is not open
     */
    public static final int ERROR_PAYLOAD_STORE_NOT_OPEN = -141;
    
    /**
     * Invalid id
     */
    public static final int ERROR_PAYLOAD_STORE_INVALID_ID = -142;
    
    /**
     * The payload store is full
     */
    public static final int ERROR_PAYLOAD_STORE_FULL = -143;
    
    /**
     * The payload store is full because the limit has been reached
     */
    public static final int ERROR_PAYLOAD_STORE_FULL_APP_LIMIT = -144;
    
    /**
     * Failed to reserve space for the index
     */
    public static final int ERROR_PAYLOAD_STORE_INDEX_RESERVE_FAILED= -145;
    
    /**
     * Failed to persist the index
     */
    public static final int ERROR_PAYLOAD_STORE_INDEX_PERSIST_FAILED = -146;
    
    /**
     * Failed to load the index
     */
    public static final int ERROR_PAYLOAD_STORE_INDEX_LOAD_FAILED = -147;
    
    /**
     * Failed to load the payload
     */
    public static final int ERROR_PAYLOAD_STORE_PAYLOAD_LOAD_FAILED = -149;
    
    /**
     * Failed to persist the payload
     */
    public static final int ERROR_PAYLOAD_STORE_PAYLOAD_PERSIST_FAILED = -150;
    
    /**
     * Marker used to indicate end of range
     */
    private static final int ERROR_PAYLOAD_STORE_END_MARKER = -159;
    
    /**
     * Error during LTS payload store
     */
    public static final int ERROR_LTS_PAYLOAD_STORE_GENERAL = -160;
    
    /**
     * Store is not open
     */
    public static final int ERROR_LTS_PAYLOAD_STORE_NOT_OPEN = -161;
    
    /**
     * Invalid id
     */
    public static final int ERROR_LTS_PAYLOAD_STORE_INVALID_ID = -162;
    
    /**
     * The payload store is full
     */
    public static final int ERROR_LTS_PAYLOAD_STORE_FULL = -163;
    
    /**
     * Failed to reserve space for the index
     */
    public static final int ERROR_LTS_PAYLOAD_STORE_INDEX_RESERVE_FAILED = -164;
    
    /**
     * Marker used to indicate end of range
     */
    private static final int ERROR_LTS_PAYLOAD_STORE_END_MARKER = -169;
    
    /**
     * Marker used to indicate end of range
     */
    private static final int ERROR_STORE_END_MARKER = -199;

    /**
     * A socket related error occurred
     */
    public static final int ERROR_COMMS_GENERAL = -200;

    /**
     * Failure to set the socket connection
     */
    public static final int ERROR_SOCKET_CONNECT = -201;

    /**
     * Failure during TX phase of socket operation
     */
    public static final int ERROR_SOCKET_TX = -202;

    /**
     * Failure during RX phase of socket operation
     */
    public static final int ERROR_SOCKET_RX = -203;
    
    /**
     * End of stream detected
     */
    public static final int ERROR_SOCKET_END_OF_STREAM_DETECTED = -205;
    
    /**
     * Socket connection interrupted
     */
    public static final int ERROR_SOCKET_INTERRUPTED = -206;
    
    /**
     * Request timed-out
     */
    public static final int ERROR_REQUEST_TIMEOUT = -207;
    
    /**
     * Connection required but not active
     */
    public static final int ERROR_CONNECT_REQUIRED = -208;
    
    /**
     * Invalid HTTP login response
     */
    public static final int ERROR_INVALID_HTTP_LOGIN_RESPONSE = -209;
    
    /**
     * Marker used to indicate end of range
     */
    private static final int ERROR_COMMS_END_MARKER = -299;

    /**
     * Possible marshalling/unmarshalling bug
     */
    public static final int ERROR_PROTOCOL_MARSHALLED_BAD_PACKET = -300;
    
    /**
     * Invalid packet type
     */
    public static final int ERROR_INVALID_PACKET_TYPE = -220;
    
    /**
     * Invalid component start sub type
     */
    public static final int ERROR_INVALID_COMPONENT_START_SUB_TYPE = -221;
    
    /**
     * Invalid component end sub type
     */
    public static final int ERROR_INVALID_COMPONENT_END_SUB_TYPE = -222;
    
    /**
     * Invalid segment sub type
     */
    public static final int ERROR_INVALID_SEGMENT_SUB_TYPE = -223;
    
    /**
     * Invalid control command type
     */
    public static final int ERROR_INVALID_CONTROL_COMMAND_TYPE = -224;
    
    /**
     * Invalid parameter command type
     */
    public static final int ERROR_INVALID_PARAMETER_COMMAND_TYPE = -225;
    
    /**
     * Invalid payload type
     */
    public static final int ERROR_INVALID_PAYLOAD_TYPE = -226;
    
    /**
     * Unsupported payload type
     */
    public static final int ERROR_UNSUPPORTED_PAYLOAD_TYPE = -227;
    
    /**
     * Invalid impression push
     */
    public static final int ERROR_INVALID_IMPRESSION_PUSH = -228;
    
    /**
     * Invalid ping reply
     */
    public static final int ERROR_INVALID_PING_REPLY = -229;
    
    /**
     * Marker used to indicate end of range
     */
    private static final int ERROR_PROTOCOL_END_MARKER = -399;
    
    /**
     * Failed to determine location
     */
    public static final int ERROR_LOCATION_GENERAL = -400;

    /**
     * Failed to retrieve valid location data
     */
    public static final int ERROR_LOCATION_RETRIEVAL_FAILED = -401;

    /**
     * Marker used to indicate end of range
     */
    private static final int ERROR_GENERAL_MARKER = -99;
    
    /**
     * General audio error
     */
    public static final int ERROR_AUDIO_GENERAL = -450;
    
    /**
     * Holds constants and static range checks only, so it is never instantiated. Each check below
     * treats a range as half-open: the range's first code is included and its private end marker
     * is excluded. All bounds are negative, so 0 or any positive value gives false from every
     * check.
     */
    private ErrorCodes() {}

    /**
     * Counts any value from -102 down to -118 inclusive, with the marker -119 excluded. The span
     * takes in every code numbered there, including the glyph cache and request queue codes and
     * ERROR_INVALID_PARAMETER. A new code given a value in this span becomes a main storage error
     * with no change here.
     */
    public static boolean isMainStorageError(int error_code) {
        return error_code <= ERROR_APP_STORE_GENERAL && error_code > ERROR_APP_STORE_END_MARKER;
    }
    
    /**
     * Counts any value from -120 down to -138 inclusive. The bound is the marker -139 and not the
     * last declared code, so the undeclared values -136 to -138 also give true.
     */
    public static boolean isSessionStorageError(int error_code) {
        return error_code <= ERROR_SESSION_STORE_GENERAL && error_code > ERROR_SESSION_STORE_END_MARKER;
    }

    /**
     * This is the widest storage range, -100 down to -198 inclusive. It contains the main,
     * session, payload and LTS payload ranges. For example, -125 gives true here and from
     * isSessionStorageError, but false from isMainStorageError. It is also true for -100 and -101,
     * which no narrower storage check accepts.
     */
    public static boolean isStorageError(int error_code) {
        return error_code <= ERROR_INDEX_PERSIST_FAILED && error_code > ERROR_STORE_END_MARKER;
    }

    /**
     * Counts any value from -300 down to -398 inclusive. The only constant declared in that span
     * is ERROR_PROTOCOL_MARSHALLED_BAD_PACKET.
     */
    public static boolean isProtocolError(int error_code) {
        return error_code <= ERROR_PROTOCOL_MARSHALLED_BAD_PACKET && error_code > ERROR_PROTOCOL_END_MARKER;
    }

    /**
     * Counts any value from -200 down to -298 inclusive. This span also holds the packet type, sub
     * type, command type, payload, impression and ping codes numbered -220 to -229. Those codes
     * therefore give true here and false from isProtocolError.
     */
    public static boolean isCommsError(int error_code) {
        return error_code <= ERROR_COMMS_GENERAL && error_code > ERROR_COMMS_END_MARKER;
    }

    /**
     * Counts any value from -160 down to -168 inclusive. The values -165 to -168 have no constant
     * but still give true.
     */
    public static boolean isLTSPayloadStorageError(int error_code) {
        return error_code <= ERROR_LTS_PAYLOAD_STORE_GENERAL && error_code > ERROR_LTS_PAYLOAD_STORE_END_MARKER;
    }

    /**
     * Counts any value from -140 down to -158 inclusive. Values with no constant, such as -148 and
     * -151 to -158, still give true.
     */
    public static boolean isPayloadStorageError(int error_code) {
        return error_code <= ERROR_PAYLOAD_STORE_GENERAL && error_code > ERROR_PAYLOAD_STORE_END_MARKER;
    }

    /**
     * Counts any value from -1 down to -98 inclusive, with the marker -99 excluded. The location
     * codes -400 and -401 and the audio code -450 lie outside every range checked in this class,
     * so each check returns false for them.
     */
    public static boolean isGeneralError(int error_code) {
        return error_code <= ERROR_GENERAL && error_code > ERROR_GENERAL_MARKER;
    }

}
