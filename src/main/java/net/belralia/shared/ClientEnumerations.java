/*
 * Collects the shared integer codes, plus one string key, that name states, keys, payload and
 * image formats, reset reasons, request kinds, parameters and statistics. Each group is a run of
 * static final int constants told apart only by name prefix. Nothing in the type system stops a
 * value from one group being passed where another group is expected. Most groups start at zero, so
 * zero is a real member rather than an unset marker.
 */
package net.belralia.shared;

public class ClientEnumerations {

	/**
	 * Private and never called inside the class, so the class cannot be instantiated and its
	 * members are reached statically.
	 */
	private ClientEnumerations() {
		;
	}

	/**
	 * The only String constant in the class; every other member is an int code.
	 */
	public static final String HTTP_LOAD_ID = "LoadId";

	/**
	 * Lifecycle states run 0 to 7 without gaps, so a value above 7 is not a declared state.
	 */
	public static final int APPLICATION_NONE = 0;
	public static final int APPLICATION_INITIALISING = 1;
	public static final int APPLICATION_STARTED = 2;
	public static final int APPLICATION_PAUSED = 3;
	public static final int APPLICATION_INACTIVE = 4;
	public static final int APPLICATION_STOPPED = 5;
	public static final int APPLICATION_STOP_ERROR = 6;
	public static final int APPLICATION_SHUTDOWN_COMPLETED = 7;

	/**
	 * The font size, effect and spacing groups each reuse 0 to 2, so a lone value of 1 cannot show
	 * which group it belongs to.
	 */
	public static final int FONT_SIZE_MEDIUM = 0;
	public static final int FONT_SIZE_SMALL = 1;
	public static final int FONT_SIZE_LARGE = 2;

	public static final int FONT_EFFECT_BOLD = 0;
	public static final int FONT_EFFECT_ITALIC = 1;
	public static final int FONT_EFFECT_UNDERLINED = 2;

	public static final int FONT_SPACING_SYSTEM = 0;
	public static final int FONT_SPACING_MONOSPACED = 1;
	public static final int FONT_SPACING_PROPORTIONAL = 2;

	/**
	 * These four kinds reappear as IMPRESSION_TYPE_ values 13 to 16 in reverse order. TEXT_ENTRY
	 * is 0 here but 16 there, so converting between the two groups needs a mapping, not a copy.
	 */
	public static final int NATIVE_SCREEN_TEXT_ENTRY = 0;
	public static final int NATIVE_SCREEN_FILE_UPLOAD = 1;
	public static final int NATIVE_SCREEN_CAMERA_CAPTURE = 2;
	public static final int NATIVE_SCREEN_AUDIO_CAPTURE = 3;

	/**
	 * Text entry kinds 0 to 8, with 0 as the NONE member.
	 */
	public static final int TEXT_ENTRY_NONE = 0;
	public static final int TEXT_ENTRY_NUMERIC = 1;
	public static final int TEXT_ENTRY_DECIMAL = 2;
	public static final int TEXT_ENTRY_PHONE_NUMBER = 3;
	public static final int TEXT_ENTRY_EMAIL_ADDRESS = 4;
	public static final int TEXT_ENTRY_URL = 5;
	public static final int TEXT_ENTRY_DATE = 6;
	public static final int TEXT_ENTRY_TIME = 7;
	public static final int TEXT_ENTRY_DATE_TIME = 8;

	public static final int UPLOAD_FILE_TYPE_ANY = 0;
	public static final int UPLOAD_FILE_TYPE_IMAGES = 1;
	public static final int UPLOAD_FILE_TYPE_VIDEO = 2;
	public static final int UPLOAD_FILE_TYPE_AUDIO = 3;

	/**
	 * 0 is the single SUCCEEDED value, so a success test can compare against 0 alone; 1 to 7 are
	 * all other outcomes.
	 */
	public static final int UPLOAD_RESULT_SUCCEEDED = 0;
	public static final int UPLOAD_RESULT_FAILED_GENERAL = 1;
	public static final int UPLOAD_RESULT_FAILED_SECURITY_CHECK = 2;
	public static final int UPLOAD_RESULT_FAILED_MAX_SIZE_EXCEEDED = 3;
	public static final int UPLOAD_RESULT_FAILED_FILE_TYPE_NOT_ALLOWED = 4;
	public static final int UPLOAD_RESULT_FAILED_FILE_NAME_NOT_SPECIFIED = 5;
	public static final int UPLOAD_RESULT_CANCELLED = 6;
	public static final int UPLOAD_RESULT_OOM = 7;

	/**
	 * These are indexes 0 to 5, not the numbers in their names. RESOURCE_ERROR_MESSAGE_600 is 0,
	 * while the SHUTDOWN_CODE_ constants below hold 600 to 603. Subtracting 600 from a shutdown
	 * code gives the index whose name carries that code; for example, 602 minus 600 is 2.
	 */
	public static final int RESOURCE_ERROR_MESSAGE_600 = 0;
	public static final int RESOURCE_ERROR_MESSAGE_601 = 1;
	public static final int RESOURCE_ERROR_MESSAGE_602 = 2;
	public static final int RESOURCE_ERROR_MESSAGE_603 = 3;
	public static final int RESOURCE_ERROR_MESSAGE_TOUCH_4_HELP = 4;
	public static final int RESOURCE_ERROR_MESSAGE_KEY_4_HELP = 5;

	public static final int SHUTDOWN_CODE_CONNECT_REQUIRED = 600;
	public static final int SHUTDOWN_CODE_NETWORK_PROBLEM = 601;
	public static final int SHUTDOWN_CODE_FAILED_TO_START = 602;
	public static final int SHUTDOWN_CODE_FATAL_SYSTEM_ERROR = 603;

	/**
	 * Key codes start at 10, and 0 to 9 are not declared here. KEY_INVALID sits at 99, outside the
	 * 10 to 18 run.
	 */
	public static final int KEY_INVALID = 99;
	public static final int KEY_STAR = 10;
	public static final int KEY_POUND = 11;
	public static final int KEY_ACTION = 12;
	public static final int KEY_NAVIGATE = 13;
	/**
	 * These are aliases rather than new codes: the left soft key equals KEY_ACTION (12) and the
	 * right equals KEY_NAVIGATE (13). A switch therefore cannot list both names of a pair as
	 * separate cases.
	 */
	public static final int KEY_LEFT_SOFT_KEY = KEY_ACTION;
	public static final int KEY_RIGHT_SOFT_KEY = KEY_NAVIGATE;
	public static final int KEY_LEFT = 14;
	public static final int KEY_RIGHT = 15;
	public static final int KEY_UP = 16;
	public static final int KEY_DOWN = 17;
	public static final int KEY_SELECT = 18;

	public static final int APP_EXT_OPEN_BROWSER = 0;
	public static final int APP_EXT_EXIT_BINU = 1;
	public static final int APP_EXT_CLOSE_POPUP = 2;
	public static final int APP_EXT_PHONE_CALL = 3;
	public static final int APP_EXT_SEND_SMS = 4;

	public static final int SEGMENT_DISPLAY = 0;
	public static final int SEGMENT_DISPLAY_POPUP = 1;
	public static final int SEGMENT_REPLACEABLE = 2;
	public static final int SEGMENT_APPLICATION_DEFFERRED = 3;

	/**
	 * Impression types leave 1 to 11 undeclared. 12 is marked reserved, and 13 to 16 are the
	 * native screen kinds noted above.
	 */
	public static final int IMPRESSION_TYPE_STANDARD = 0;
	public static final int IMPRESSION_TYPE_RESERVED = 12;
	public static final int IMPRESSION_TYPE_AUDIO_CAPTURE = 13;
	public static final int IMPRESSION_TYPE_CAMERA_CAPTURE = 14;
	public static final int IMPRESSION_TYPE_FILE_UPLOAD = 15;
	public static final int IMPRESSION_TYPE_TEXT_ENTRY = 16;

	/**
	 * Component kinds 0 to 7 without gaps.
	 */
	public static final int COMPONENT_IMPRESSION = 0;
	public static final int COMPONENT_DISPLAY_SEG = 1;
	public static final int COMPONENT_MENU_SEG = 2;
	public static final int COMPONENT_NATIVE_SCREEN_SEG = 3;
	public static final int COMPONENT_SCROLL_AREA = 4;
	public static final int COMPONENT_SCROLL_BAR = 5;
	public static final int COMPONENT_EXTERNAL = 6;
	public static final int COMPONENT_REPLACEMENT = 7;

	/**
	 * Payload types use every value from 0 to 9, but the declarations swap 3 and 4:
	 * TEXT_COMPRESSED is 4 and TEXT_PLAIN is 3. The three image payload values match IMAGE_FORMAT_
	 * one for one, as 0, 1 and 2.
	 */
	public static final int PAYLOAD_TYPE_IMAGE_BINU = 0;
	public static final int PAYLOAD_TYPE_IMAGE_JPEG = 1;
	public static final int PAYLOAD_TYPE_IMAGE_PNG = 2;
	public static final int PAYLOAD_TYPE_TEXT_COMPRESSED = 4;
	public static final int PAYLOAD_TYPE_TEXT_PLAIN = 3;
	public static final int PAYLOAD_TYPE_AUDIO_MIDI = 5;
	public static final int PAYLOAD_TYPE_AUDIO_WAV = 6;
	public static final int PAYLOAD_TYPE_AUDIO_MP3 = 7;
	public static final int PAYLOAD_TYPE_AUDIO_TONE_SEQ = 8;
	public static final int PAYLOAD_TYPE_COMPRESSED_PACKETS = 9;

	public static final int KEYMAP_TARGET_IMPRESSION = 0;
	public static final int KEYMAP_TARGET_SEGMENT = 1;
	public static final int KEYMAP_TARGET_ACTION = 2;

	public static final int IMAGE_FORMAT_BINU = 0;
	public static final int IMAGE_FORMAT_JPEG = 1;
	public static final int IMAGE_FORMAT_PNG = 2;

	/**
	 * Some names match APP_EXT_ constants but the numbers do not: closing a popup is 0 here and 2
	 * in APP_EXT_, while exit is 1 in both.
	 */
	public static final int ACTION_TARGET_CLOSE_POPUP = 0;
	public static final int ACTION_TARGET_EXIT_BINU = 1;
	public static final int ACTION_TARGET_BACK = 2;

	/**
	 * Reset reasons 0 to 11 without gaps. LTS_RESET_RSN_STORE_FULL below starts a separate group
	 * at 0, sharing that value with RESET_RSN_SERVER_COMMAND, so only the expected group tells
	 * them apart.
	 */
	public static final int RESET_RSN_SERVER_COMMAND = 0;
	public static final int RESET_RSN_GLYPH_CACHE_FULL = 1;
	public static final int RESET_RSN_OUT_OF_MEMORY = 2;
	public static final int RESET_RSN_GLYPH_STORE_FULL = 3;
	public static final int RESET_RSN_GLYPH_STORE_FULL_APP_LIMIT = 4;
	public static final int RESET_RSN_SESSION_STORE_FULL = 5;
	public static final int RESET_RSN_SESSION_STORE_FULL_APP_LIMIT = 6;
	public static final int RESET_RSN_PAYLOAD_STORE_FULL = 7;
	public static final int RESET_RSN_PAYLOAD_STORE_FULL_APP_LIMIT = 8;
	public static final int RESET_RSN_COMMS_ERROR = 9;
	public static final int RESET_RSN_GENERAL_ERROR = 10;
	public static final int RESET_RSN_LTS_STORE_FULL = 11;

	public static final int LTS_RESET_RSN_STORE_FULL = 0;

	/**
	 * Reset actions 0 to 5, with 0 as the NONE member.
	 */
	public static final int RESET_ACTION_NONE = 0;
	public static final int RESET_ACTION_ALL = 1;
	public static final int RESET_ACTION_ALL_EXCEPT_LTS = 2;
	public static final int RESET_ACTION_SESSION = 3;
	public static final int RESET_ACTION_SESSION_AND_PAYLOAD = 4;
	public static final int RESET_ACTION_SESSION_AND_GLYPH = 5;

	/**
	 * Request kinds 0 to 5 without gaps.
	 */
	public static final int REQUEST_PAYLOAD = 0;
	public static final int REQUEST_GLYPH = 1;
	public static final int REQUEST_DICTIONARY = 2;
	public static final int REQUEST_IMPRESSION = 3;
	public static final int REQUEST_SEGMENT = 4;
	public static final int REQUEST_BACKSTACK = 5;

	/**
	 * Status reasons 0 to 4 without gaps.
	 */
	public static final int STATUS_RSN_START_OF_SESSION = 0;
	public static final int STATUS_RSN_PRE_RESET = 1;
	public static final int STATUS_RSN_POST_RESET = 2;
	public static final int STATUS_RSN_UPDATE = 3;
	public static final int STATUS_RSN_SERVER_COMMAND = 4;

	/**
	 * FAIL is 0, so an int field left at Java's default of 0 reads as a failed login rather than
	 * as unset.
	 */
	public static final int LOGIN_RESPONSE_FAIL = 0;
	public static final int LOGIN_RESPONSE_SUCCESS = 1;
	public static final int LOGIN_RESPONSE_CONTINUE = 2;
	public static final int LOGIN_RESPONSE_SERVER_MESSAGE = 3;

	/**
	 * The sub-type and value-type groups each hold only 0 and 1.
	 */
	public static final int PARAM_SUB_TYPE_SET = 0;
	public static final int PARAM_SUB_TYPE_GET = 1;

	public static final int PARAM_VALUE_TYPE_INTEGER = 0;
	public static final int PARAM_VALUE_TYPE_FLOAT = 1;

	/**
	 * Parameter ids have gaps: 1, 4, 5, 10 and 12 are not declared, and the highest is 18.
	 */
	public static final int PARAM_TYPE_LOW_MEMORY_THRESHOLD = 0;
	public static final int PARAM_TYPE_GLYPH_CACHE_MAX_SIZE = 2;
	public static final int PARAM_TYPE_RAW_GLYPH_MAX_SUBCACHES = 3;
	public static final int PARAM_TYPE_DICTIONARY_CACHE_MAX_SIZE = 6;
	public static final int PARAM_TYPE_PAGE_CACHE_MAX_SIZE = 7;
	public static final int PARAM_TYPE_SEGMENT_CACHE_MAX_SIZE = 8;
	public static final int PARAM_TYPE_IMAGE_CACHE_MAX_SIZE = 9;
	public static final int PARAM_TYPE_LOCAL_IMAGE_CACHE_MAX_SIZE = 11;
	public static final int PARAM_TYPE_L2_IMAGE_QUEUE_MAX_SIZE = 13;
	public static final int PARAM_TYPE_L2_SESSION_QUEUE_MAX_SIZE = 14;
	public static final int PARAM_TYPE_RESOURCE_QUEUE_MAX_PAYLOAD_REQUESTS = 15;
	public static final int PARAM_TYPE_RESOURCE_QUEUE_MAX_SEGMENT_REQUESTS = 16;
	public static final int PARAM_TYPE_RESOURCE_QUEUE_MAX_GLYPH_REQUESTS = 17;
	public static final int PARAM_TYPE_RESOURCE_QUEUE_MAX_DICTIONARY_REQUESTS = 18;

	/**
	 * Statistic ids are grouped by subject, not by number, and they skip many values. Checked
	 * across the whole class, every STAT_ value is distinct, so any one of them can key a shared
	 * table. This first run, 0 to 7, is contiguous.
	 */
	public static final int STAT_NUM_PACKETS_RECEIVED = 0;
	public static final int STAT_NUM_BYTES_RECEIVED = 1;
	public static final int STAT_NUM_PACKETS_SENT = 2;
	public static final int STAT_NUM_BYTES_SENT = 3;
	public static final int STAT_NUM_COMMS_WRITES = 4;
	public static final int STAT_TOTAL_TIME_COMMS_WRITES = 5;
	public static final int STAT_NUM_COMMS_READS = 6;
	public static final int STAT_TOTAL_TIME_COMMS_READS = 7;

	/**
	 * 21 to 23 follow STAT_SESSION_DURATION (20), which is declared further down.
	 */
	public static final int STAT_NUM_SERVER_RESETS = 21;
	public static final int STAT_NUM_CLIENT_RESETS = 22;
	public static final int STAT_LAST_SHUTDOWN_STATE = 23;

	/**
	 * Memory statistics 60 to 68 without gaps.
	 */
	public static final int STAT_TOTAL_MEMORY = 60;
	public static final int STAT_AVAILABLE_MEMORY = 61;
	public static final int STAT_MIN_MEMORY = 62;
	public static final int STAT_MAX_MEMORY = 63;
	public static final int STAT_NUM_OUT_OF_MEMORY_ERRORS = 64;
	public static final int STAT_NUM_GLYPH_CACHE_RESIZES = 65;
	public static final int STAT_TOTAL_SIZE_MAIN_IMAGE_CACHE = 66;
	public static final int STAT_TOTAL_SIZE_LOCAL_LARGE_IMAGE_CACHE = 67;
	public static final int STAT_TOTAL_SIZE_LOCAL_SMALL_IMAGE_CACHE = 68;

	/**
	 * Store statistics 40 to 43 sit just below the persist-task ids 44 to 49, which are declared
	 * later.
	 */
	public static final int STAT_MAIN_STORE_SIZE = 40;
	public static final int STAT_MAIN_STORE_FREE = 41;
	public static final int STAT_SESSION_STORE_SIZE = 42;
	public static final int STAT_SESSION_STORE_FREE = 43;

	/**
	 * 29 belongs with the received counts from 24 upward, while 85 to 87 extend the 80 to 84 run
	 * below.
	 */
	public static final int STAT_NUM_IMAGES_RECEIVED = 29;
	public static final int STAT_NUM_IMAGE_INFLATIONS = 85;
	public static final int STAT_TOTAL_TIME_IMAGE_INFLATIONS = 86;
	public static final int STAT_NUM_IMAGE_INFLATIONS_FAILED = 87;

	public static final int STAT_NUM_PAGE_RENDERS = 80;
	public static final int STAT_TOTAL_TIME_PAGE_RENDERS = 81;
	public static final int STAT_NUM_PAGES_NAVIGATED = 82;
	public static final int STAT_NUM_PAGES_REQUESTED = 83;
	public static final int STAT_NUM_RESOURCE_REQUESTS = 84;

	/**
	 * The glyph counts 24 to 27 are declared out of order, with 24 last. The persist tasks come in
	 * count-and-time pairs: 44 with 45, 46 with 47, and 48 with 49.
	 */
	public static final int STAT_NUM_GLYPHS_FROM_FLASH = 25;
	public static final int STAT_NUM_GLYPHS_INFLATED = 26;
	public static final int STAT_NUM_GLYPHS_RAW = 27;
	public static final int STAT_NUM_GLYPHS_RECEIVED = 24;
	public static final int STAT_NUM_GLYPH_PERSIST_TASKS = 44;
	public static final int STAT_TOTAL_TIME_GLYPH_PERSIST_TASKS = 45;
	public static final int STAT_NUM_PAYLOAD_PERSIST_TASKS = 46;
	public static final int STAT_TOTAL_TIME_PAYLOAD_PERSIST_TASKS = 47;
	public static final int STAT_NUM_SESSION_PERSIST_TASKS = 48;
	public static final int STAT_TOTAL_TIME_SESSION_PERSIST_TASKS = 49;

	public static final int STAT_SESSION_DURATION = 20;

	/**
	 * 28 completes the 24 to 29 run of received and glyph counts.
	 */
	public static final int STAT_NUM_PAGES_RECEIVED = 28;

	// page performance
	public static final int STAT_MIN_PAGE_KEYSTROKE_RESPONSE_TIME = 102;
	/**
	 * These are declared out of numeric order: 102 and 103 hold the minimum and maximum, 101 a
	 * total time and 100 a count.
	 */
	public static final int STAT_MAX_PAGE_KEYSTROKE_RESPONSE_TIME = 103;
	public static final int STAT_TOTAL_TIME_PAGES_FROM_KEYSTROKES = 101;
	public static final int STAT_PAGES_FROM_KEYSTROKES = 100;

	/**
	 * Duration types 0 to 2 without gaps.
	 */
	public static final int DURATION_TYPE_IMPRESSION = 0;
	public static final int DURATION_TYPE_TTL = 1;
	public static final int DURATION_TYPE_SESSION = 2;

	/**
	 * Navigation notify kinds 0 to 2 without gaps.
	 */
	public static final int NAV_NOTIFY_IMPRESSION = 0;
	public static final int NAV_NOTIFY_SEGMENT_ACTION = 1;
	public static final int NAV_NOTIFY_POPUP = 2;

}// end of class
