/*
 * Parses a native-screen segment. The static makeRaw peeks a variable-length header in a stream
 * buffer to learn the whole segment length, then cuts exactly that many bytes into a PUPRawPacket.
 * The constructor decodes that packet into the public fields. The bit layout is set by the offset
 * and size constants: makeRaw peeks at the offsets, while extractFromRaw reads field after field
 * using the sizes, so both must change together. After the fixed header come four one-byte string
 * lengths, plus an upload URL length and a security token length for every type but text entry,
 * and then the UTF-8 bytes in that same order.
 */
package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

public
class
	NativeScreenSegment
	extends
		SegmentBase
{
	/**
	 * Offsets are bit positions from the start of the segment, and each *_SIZE is a field width in
	 * bits. The header holds 8 skipped bits, a 4-bit screen type, a 12-bit id, then four 8-bit
	 * string lengths ending at bit 56.
	 */
	protected	static		final	int		ACTION_LABEL_LENGTH_OFFSET					= 48;

	protected	static		final	int		ACTION_LABEL_LENGTH_SIZE					= 8;

	protected	static		final	int		ALLOWED_FILE_TYPE_OFFSET					= 88;

	protected	static		final	int		ALLOWED_FILE_TYPE_SIZE						= 4;

	protected	static		final	int		AUDIO_MAX_LENGTH_SECONDS_OFFSET				= 88;

	protected	static		final	int		AUDIO_MAX_LENGTH_SECONDS_SIZE				= 8;

	protected	static		final	int		ID_OFFSET									= 12;

	protected	static		final	int		ID_SIZE										= 12;

	protected	static		final	int		MAX_SIZE_KILOBYTES_OFFSET					= 72;

	protected	static		final	int		MAX_SIZE_KILOBYTES_SIZE						= 16;

	protected	static		final	int		MESSAGE_LENGTH_OFFSET						= 32;

	protected	static		final	int		MESSAGE_LENGTH_SIZE							= 8;

	/**
	 * Fixed header length in bytes per screen type, matching the bits extractFromRaw reads: text
	 * entry 56+3+5 = 64 bits = 8 bytes, camera capture 56+8+8+16 = 88 bits = 11, file upload
	 * 88+4+4 = 96 = 12, audio capture 88+8 = 96 = 12.
	 */
	protected	static		final	int		MIN_PKT_LENGTH_BYTES_AUDIO_CAPTURE			= 12;

	/**
	 * makeRaw needs strictly more than this, so at least 8 bytes, which covers every field up to
	 * the end of the action label length at bit 56.
	 */
	protected	static		final	int		MIN_PKT_LENGTH_BYTES_BASIC					= 7;

	protected	static		final	int		MIN_PKT_LENGTH_BYTES_CAMERA_CAPTURE			= 11;

	protected	static		final	int		MIN_PKT_LENGTH_BYTES_FILE_UPLOAD			= 12;

	protected	static		final	int		MIN_PKT_LENGTH_BYTES_TEXT_ENTRY				= 8;

	protected	static		final	int		NAV_LABEL_LENGTH_OFFSET						= 40;

	protected	static		final	int		NAV_LABEL_LENGTH_SIZE						= 8;

	protected	static		final	int		SCREEN_TYPE_OFFSET							= 8;

	protected	static		final	int		SCREEN_TYPE_SIZE							= 4;

	protected	static		final	int		SECURITY_TOKEN_LENGTH_OFFSET				= 64;

	protected	static		final	int		SECURITY_TOKEN_LENGTH_SIZE					= 8;

	protected	static		final	int		TEXT_ENTRY_NUMBER_OF_FIELDS_OFFSET			= 56;

	protected	static		final	int		TEXT_ENTRY_NUMBER_OF_FIELDS_SIZE			= 3;

	protected	static		final	int		TITLE_LENGTH_OFFSET							= 24;

	protected	static		final	int		TITLE_LENGTH_SIZE							= 8;

	protected	static		final	int		UPLOAD_URL_LENGTH_OFFSET					= 56;

	protected	static		final	int		UPLOAD_URL_LENGTH_SIZE						= 8;

	public													String	iActionLabel;

	/**
	 * Set only for file upload screens, from a 4-bit field.
	 */
	public													int		iAllowedFileTypes;

	/**
	 * Set only for audio capture screens; 8 bits, so at most 255.
	 */
	public													int		iMaxLengthSeconds;

	/**
	 * Set for every screen type except text entry; 16 bits, so at most 65535.
	 */
	public													int		iMaxSizeKilobytes;

	public													String	iMsg;

	public													int		iNativeScreenType;

	public													String	iNavigationLabel;

	/**
	 * Text entry only; 3 bits, so 0 to 7 fields.
	 */
	public													int		iNumFlds;

	public													String	iSecurityToken;

	public													String	iTitle;

	public													String	iUploadUrl;

	/**
	 * Keeps the packet bytes in rawPacketData and fills the fields; a packet too short for its own
	 * lengths surfaces as ERROR_PUP_UNMARSHAL_FAILED.
	 */
	public
			NativeScreenSegment(
		PUPRawPacket		raw
	)
	throws
		BiNuException
	{
		super(
			ClientEnumerations.COMPONENT_NATIVE_SCREEN_SEG
		);

		extractFromRaw(
			raw,
			this
		);
	}

	/**
	 * Reads the fixed header bit by bit, then the strings byte by byte. The string reads start
	 * where the header ends, which is byte aligned because each branch pads to a whole byte.
	 */
	private
	static
	void
	extractFromRaw(
		PUPRawPacket			raw,
		NativeScreenSegment		seg
	)
	throws
		BiNuException
	{
		ByteBuf		buf;
		byte []		by;

		// Java requires buf to be definitely assigned for the finally block, even when getBytes or
		// getByteBuffer throws before the buffer is taken.
		buf = null ;

		try
		{
			try
			{
				by = seg.rawPacketData = raw.getBytes();
				buf = MainPool.getByteBuffer();
				buf.initialise( by );

				// skip the header bits that precede the screen type
				buf.readBits( SCREEN_TYPE_OFFSET );
				seg.iNativeScreenType = buf.readBits( SCREEN_TYPE_SIZE );
				seg.iId = buf.readBits( ID_SIZE );

				int		titleLen;
				int		navLabelLen;
				int		actionLabelLen;
				int		messageLen;
				int		uploadUrlLen;
				int		securityTokenLen;

				// Each length is a byte count from 0 to 255, and the strings are later read in
				// this same order.
				titleLen = buf.readBits( TITLE_LENGTH_SIZE );
				messageLen = buf.readBits( MESSAGE_LENGTH_SIZE );
				navLabelLen = buf.readBits( NAV_LABEL_LENGTH_SIZE );
				actionLabelLen = buf.readBits( ACTION_LABEL_LENGTH_SIZE );

				// screen type 0 is text entry
				if ( seg.iNativeScreenType == ClientEnumerations.NATIVE_SCREEN_TEXT_ENTRY )
				{
					uploadUrlLen = 0;
					securityTokenLen = 0;
					// The 3-bit count plus 5 padding bits ends the text entry header at bit 64.
					seg.iNumFlds = buf.readBits( TEXT_ENTRY_NUMBER_OF_FIELDS_SIZE );
					buf.readBits( 5 );

					// Only text entry passes a non-zero count to setPacketCount; every other type
					// passes 0.
					seg.setPacketCount( seg.iNumFlds );
				}
				else
				{
					uploadUrlLen = buf.readBits( UPLOAD_URL_LENGTH_SIZE );
					securityTokenLen = buf.readBits( SECURITY_TOKEN_LENGTH_SIZE );
					// Camera capture reads nothing more, so its header ends at bit 88. File upload
					// adds 4 type bits and 4 padding bits, and audio adds an 8-bit limit; both end
					// at bit 96.
					seg.iMaxSizeKilobytes = buf.readBits( MAX_SIZE_KILOBYTES_SIZE );

					// screen type 1 is file upload, 3 is audio capture
					if ( seg.iNativeScreenType == ClientEnumerations.NATIVE_SCREEN_FILE_UPLOAD )
					{
						seg.iAllowedFileTypes = buf.readBits( ALLOWED_FILE_TYPE_SIZE );
						buf.readBits( 4 );
					}
					else if ( seg.iNativeScreenType == ClientEnumerations.NATIVE_SCREEN_AUDIO_CAPTURE )
					{
						seg.iMaxLengthSeconds = buf.readBits( AUDIO_MAX_LENGTH_SECONDS_SIZE );
					}

					seg.setPacketCount( 0 );
				}

				byte []		nextBytes;

				// A zero length leaves iTitle null rather than empty; the same holds for each
				// string below.
				if ( titleLen > 0 )
				{
					nextBytes = new byte[titleLen];
					buf.readBytes( nextBytes, titleLen );
					seg.iTitle = Utilities.stringFromUTF8( nextBytes );
				}

				if ( messageLen > 0 )
				{
					nextBytes = new byte[messageLen];
					buf.readBytes( nextBytes, messageLen );
					seg.iMsg = Utilities.stringFromUTF8( nextBytes );
				}

				if ( navLabelLen > 0 )
				{
					nextBytes = new byte[navLabelLen];
					buf.readBytes( nextBytes, navLabelLen );
					seg.iNavigationLabel = Utilities.stringFromUTF8( nextBytes );
				}

				if ( actionLabelLen > 0 )
				{
					nextBytes = new byte[actionLabelLen];
					buf.readBytes( nextBytes, actionLabelLen );
					seg.iActionLabel = Utilities.stringFromUTF8( nextBytes );
				}

				// URL and token bytes follow the action label only for screens other than text
				// entry.
				if ( seg.iNativeScreenType != ClientEnumerations.NATIVE_SCREEN_TEXT_ENTRY )
				{
					if ( uploadUrlLen > 0 )
					{
						nextBytes = new byte[uploadUrlLen];
						buf.readBytes( nextBytes, uploadUrlLen );
						seg.iUploadUrl = Utilities.stringFromUTF8( nextBytes );
					}

					if ( securityTokenLen > 0 )
					{
						nextBytes = new byte[securityTokenLen];
						buf.readBytes( nextBytes, securityTokenLen );
						seg.iSecurityToken = Utilities.stringFromUTF8( nextBytes );
					}
				}
			}
			catch ( BiNuException e )
			{
				// buffer too small (-3) is reported as an inconsistent segment (-48)
				if ( e.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW )
				{
					throw new BiNuException( ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED , "NativeScreenSegment.extractFromRaw" );
				}
				else
				{
					throw e;
				}
			}
			catch ( OutOfMemoryError e )
			{
				throw e;
			}
		}
		finally
		{
			// Runs on success and on every exception, so the pooled buffer goes back to MainPool.
			MainPool.returnByteBuffer( buf );
		}
	}

	/**
	 * Cuts one whole segment from buf when bytesAvailable covers it, and otherwise returns null.
	 * Header fields are only peeked, so nothing is consumed until the segment is complete, and a
	 * later call can retry with more bytes.
	 */
	public static
			PUPRawPacket
		makeRaw(
			int					typeCode,
			int					subType,
			ByteBuf				buf,
			int					bytesAvailable
		)
		throws
			BiNuException
	{
		PUPRawPacket	raw;
		int				id;

		raw = null ;

		// Fewer than 8 bytes returns null and leaves buf untouched.
		if ( bytesAvailable > MIN_PKT_LENGTH_BYTES_BASIC )
		{
			try
			{
				int		titleLen;
				int		navigationLabelLen;
				int		messageLen;
				int		actionLabelLen;
				int		uploadUrlLen;
				int		securityTokenLen;
				int		fixed;
				int		screenType;
				boolean	hasUrlsInfo;
	
				screenType = buf.peekBits( SCREEN_TYPE_SIZE , SCREEN_TYPE_OFFSET );

				// fixed is the header length in bytes for the type; hasUrlsInfo marks the types
				// whose header holds upload URL and security token lengths.
				switch( screenType )
				{
					// text entry
					case ClientEnumerations.NATIVE_SCREEN_TEXT_ENTRY:
						hasUrlsInfo = false ;
						fixed = MIN_PKT_LENGTH_BYTES_TEXT_ENTRY;

						break;
					// file upload
					case ClientEnumerations.NATIVE_SCREEN_FILE_UPLOAD:
						hasUrlsInfo = true ;
						fixed = MIN_PKT_LENGTH_BYTES_FILE_UPLOAD;

						break;
					// camera capture
					case ClientEnumerations.NATIVE_SCREEN_CAMERA_CAPTURE:
						hasUrlsInfo = true ;
						fixed = MIN_PKT_LENGTH_BYTES_CAMERA_CAPTURE;

						break;
					// audio capture
					case ClientEnumerations.NATIVE_SCREEN_AUDIO_CAPTURE:
						hasUrlsInfo = true ;
						fixed = MIN_PKT_LENGTH_BYTES_AUDIO_CAPTURE;

						break;
					default:
						hasUrlsInfo = false ;
						fixed = 0 ;

						break;
				}
	
				titleLen = buf.peekBits( TITLE_LENGTH_SIZE , TITLE_LENGTH_OFFSET );
				messageLen = buf.peekBits( MESSAGE_LENGTH_SIZE , MESSAGE_LENGTH_OFFSET );
				navigationLabelLen = buf.peekBits( NAV_LABEL_LENGTH_SIZE , NAV_LABEL_LENGTH_OFFSET );
				actionLabelLen = buf.peekBits( ACTION_LABEL_LENGTH_SIZE , ACTION_LABEL_LENGTH_OFFSET );

				int		totalLength;

				// Example: a file upload with title 5, message 10, navigation label 3 and action
				// label 4 needs 5+10+3+4+12 = 34 bytes before the URL lengths.
				totalLength = titleLen + messageLen + navigationLabelLen + actionLabelLen + fixed;

				// The URL lengths lie past the 8 bytes checked above, so they are read only
				// once the fixed part is there.
				if ( hasUrlsInfo && bytesAvailable >= fixed )
				{
					uploadUrlLen = buf.peekBits( UPLOAD_URL_LENGTH_SIZE , UPLOAD_URL_LENGTH_OFFSET );
					securityTokenLen = buf.peekBits( SECURITY_TOKEN_LENGTH_SIZE , SECURITY_TOKEN_LENGTH_OFFSET );
					// Continuing the example, a URL of 20 and a token of 16 raise the need to 70
					// bytes. With fewer than fixed bytes present, the sum is still at least fixed,
					// so the check below fails and null is returned.
					totalLength += uploadUrlLen + securityTokenLen;
				}

				if ( bytesAvailable >= totalLength )
				{
					// The id comes from the 12 bits at ID_OFFSET and goes into the packet along
					// with the type codes.
					id = buf.peekBits( ID_SIZE , ID_OFFSET );

					byte []		payload;

					payload = new byte[totalLength];
					// This is the only read that consumes from buf. It takes exactly one segment
					// and leaves any later bytes for the next call.
					buf.readBytes( payload , totalLength );

					raw = new PUPRawPacket();
					raw.initialise( id , typeCode , subType , payload );
				}
			}
			catch ( BiNuException e )
			{
				// buffer too small (-3) is reported as an inconsistent segment (-48)
				if ( e.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW )
				{
					throw new BiNuException( ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED , "NativeScreenSegment.makeRaw" );
				}
				else
				{
					throw e;
				}
			}
		}

		return ( raw );
	}
}
