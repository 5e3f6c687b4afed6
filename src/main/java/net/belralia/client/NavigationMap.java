/*
 * Decodes navigation maps laid out as a 20-bit opcode, a 1-bit request flag, a 24-bit mask with
 * one set bit per target, a 4-bit id width field, then a 2-bit type and an id for each target.
 * makeRaw peeks the mask and the width to size the packet and cuts it from a stream buffer.
 * initialise then reads the same fields into arrays on a pooled instance, where a component id of
 * -1 means free.
 */
package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ErrorCodes;
import net.belralia.shared.IPoolable;

public
class
	NavigationMap
	implements
		IPoolable
{
	protected	static		final	int		MASK_OFFSET							= 21;

	protected	static		final	int		MASK_SIZE							= 24;

	private		static		final	int		MIN_PKT_LENGTH_BYTES				= 7;

	protected	static		final	int		REQUEST_FLAG_SIZE					= 1;

	protected	static		final	int		TARGET_ID_FIELD_SIZE_OFFSET			= 45;

	protected	static		final	int		TARGET_ID_FIELD_SIZE_SIZE			= 4;

	protected	static		final	int		TARGET_ID_MINIMUM_FIELD_SIZE		= 4;

	protected	static		final	int		TARGET_TYPE_SIZE					= 2;

	public													int		iComponentId;

	public													int		iMask;

	public													int [ ]	iTargetIds;

	public													int [ ]	iTargetTypes;

	public	boolean	isImpressionMap;

	{
		// A new map starts free, matching isFree.
		iComponentId = -1;
	}

	/**
	 * Counts the set bits in the low 24 bits of mask; higher bits are ignored.
	 */
	private static int bitsInNavigationMap( int mask)
	{
		int bits = 0;
		int bit = 0x00000001;
		for (int curBit = 0; curBit < MASK_SIZE; curBit++, bit <<= 1)
		{
			if ((mask & bit) != 0)
			{
				bits += 1;
			}
		}
		return bits;
	}
	
	/**
	 * Each bit represents a bit avalaible in the map + the target type + map type flag + the number_of_bits_for_id length 4 bits
	 * then the nav map rounded to bytes
	 */
	private static int calcLen( int mapSize, int idSizeInBits )
	{
		// 20 is the opcode size in bits
		return ( ( ( mapSize * ( TARGET_TYPE_SIZE + idSizeInBits ) ) + 20 + REQUEST_FLAG_SIZE + MASK_SIZE + TARGET_ID_FIELD_SIZE_SIZE ) + 7 ) >> 3;
	}

	public static
			PUPRawPacket
		makeRaw(
			int					typeCode,
			int					subType,
			ByteBuf				bufferSource,
			int					bytesAvailable
		)
		throws
			BiNuException
	{
		int		iVal;
		PUPRawPacket	raw;
		byte []	by;

		raw = null;

		// Seven bytes hold 56 bits, enough to peek the id width field that ends at bit 49; fewer
		// returns null without consuming anything.
		if ( bytesAvailable >= MIN_PKT_LENGTH_BYTES )
		{
			try
			{
				iVal = bufferSource.peekBits( MASK_SIZE , MASK_OFFSET );
				int		components;

				components = bitsInNavigationMap( iVal );

				iVal = bufferSource.peekBits( TARGET_ID_FIELD_SIZE_SIZE , TARGET_ID_FIELD_SIZE_OFFSET );
				int		targetIdSize;

				// Ids are 4 to 19 bits wide, since the stored field adds 0 to 15 to the minimum.
				targetIdSize = TARGET_ID_MINIMUM_FIELD_SIZE + iVal;

				int		pktLength;

				// Example: 3 set mask bits and a width field of 4 give 8-bit ids, so calcLen
				// returns (3*(2+8)+20+1+24+4+7)>>3 = 86>>3 = 10 bytes.
				pktLength = calcLen( components , targetIdSize );

				if ( bytesAvailable >= pktLength )
				{
					by = new byte[ pktLength ];
					// This read consumes from the source only once the whole map is available.
					bufferSource.readBytes( by , pktLength );

					raw = new PUPRawPacket( );
					raw.initialise( typeCode , subType , by );
				}
			}
			catch ( BiNuException e )
			{
				// buffer too small (-3) is reported as an inconsistent segment (-48)
				if ( e.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW )
				{
					throw new BiNuException( ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED , "NavigationMap.makeRaw" );
				}
				else
				{
					throw e;
				}
			}
		}

		return ( raw );
	}

	public static int mapKeyToIndex( int key, int navigationMask )
	{
		// Key 0 maps to mask bit 23 and key k to bit 23-k. Keys 24 to 31 shift to 0 and return -2,
		// as does any key whose bit is clear.
		int bit = 0x00800000 >> key;

		if ( ( navigationMask & bit ) == 0 )
		{
			return -2;
		}

		bit = 0x00800000;

		int		index;

		index = 0 ;

		// Counts the set bits for keys 0 to key-1. Example: mask 0xA00000 holds keys 0 and 2, so
		// key 2 finds one set bit before it and returns 1.
		for ( int i = 0; i < key; i++, bit >>= 1 )
		{
			if ( ( navigationMask & bit ) != 0 )
			{
				index += 1;
			}
		}

		return index;
	}

	public boolean inUse()
	{
		return ( !isFree() );
	}

	public
	void
	initialise(
		int				touchableId,
		boolean			impressionMap,
		PUPRawPacket	rawPacket
	)
	throws
		BiNuException
	{
		int		targetCount;
		int		targetIdLength;
		int		i;
		ByteBuf		bufferSource;

		bufferSource = MainPool.getByteBuffer();

		try
		{
			this.iComponentId = touchableId;
			this.isImpressionMap = impressionMap;
			bufferSource.initialise( rawPacket.getBytes() );

			// opcode
			bufferSource.readBits( 20 );
			// With the 20 opcode bits before it, this brings the reader to the mask at bit 21,
			// where makeRaw peeks.
			bufferSource.readBits( REQUEST_FLAG_SIZE );
			this.iMask = bufferSource.readBits( MASK_SIZE );

			targetCount = bitsInNavigationMap( this.iMask );

			// Both arrays are sized by the mask's set-bit count, so iTargetIds[i] and
			// iTargetTypes[i] pair up for the i-th target read.
			this.iTargetIds = new int[ targetCount ];
			this.iTargetTypes = new int[ targetCount ];
			targetIdLength = TARGET_ID_MINIMUM_FIELD_SIZE + bufferSource.readBits( TARGET_ID_FIELD_SIZE_SIZE );

			for ( i = 0; i < targetCount; i++ )
			{
				this.iTargetTypes[ i ] = bufferSource.readBits( TARGET_TYPE_SIZE );
				this.iTargetIds[ i ] = bufferSource.readBits( targetIdLength );
			}
		}
		catch ( BiNuException e )
		{
			// buffer too small (-3) is reported as an inconsistent segment (-48)
			if ( e.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW )
			{
				throw new BiNuException( ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED , "NavigationMap.initialise" );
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
		finally
		{
			// Returns the pooled buffer on success and on every failure.
			MainPool.returnByteBuffer( bufferSource );
		}
	}

	/**
	 * A map is considered free if it has a component id of -1
	 */
	public boolean isFree()
	{
		return iComponentId == -1;
	}

	@Override
	public void reset()
	{
		// Clears all fields and puts the map back in the free state checked by isFree.
		this.isImpressionMap = false;
		this.iComponentId = -1;
		this.iMask = 0;
		this.iTargetIds = null;
		this.iTargetTypes = null;
	}

}
