/*
 * Decodes a glyph packet: a header giving the outer width, inner size and inner offset, followed
 * by image data at 2 bits per inner pixel. make reads the inner width and height to compute the
 * full length, returns null until that many bytes are available, and then builds and fills a new
 * instance. Instances are poolable: reset clears the fields and the data array so that initialise
 * can refill the object.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.ByteArray;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ErrorCodes;
import net.belralia.shared.IPoolable;

public class PUPGlyphPacket extends PUPPacket implements IPoolable
{
	/**
	 * Header size in bytes; initialise adds it to the data length to get iLen.
	 */
	public static final int MIN_LEN_BYTES = 6;
	
   public      int         iOuterWidth;
   public      int         iInnerX;
   public      int         iInnerY;
   public      int         iInnerWidth;
   public      int         iInnerHeight;
   public      ByteArray   iData;

   public PUPGlyphPacket()
   {
	   try
	   {
		   iData  = new ByteArray( 40 );
	   }
	   catch ( OutOfMemoryError eOOM )
	   {
		   throw eOOM;
	   }
   }

   private static int calcCompressedDataLen( int aInnerWidth, int aInnerHeight )
   {
      // Two bits per pixel, rounded up to whole bytes: a 10 by 7 inner area gives (140 + 7) >> 3 =
      // 18 bytes, so calcLen returns 24.
      return ( ( aInnerWidth * aInnerHeight ) * 2 + 7 ) >> 3;
   }

   public static int calcLen( int aInnerWidth, int aInnerHeight )
   {
      return MIN_LEN_BYTES + calcCompressedDataLen( aInnerWidth, aInnerHeight );
   }

   public static PUPGlyphPacket make( ByteBuf aBuf, int aAvailable ) throws BiNuException 
   {
	   
		boolean tooBigData = true;
		PUPGlyphPacket ret = null;
		
	   try
	   {
		   //
		   // Some heavy optimisation in here, we need to read to array the full length and then read that array
		   // however we just want to optimise the dynamic memory taken.
		   //
	
		   if(aAvailable >= MIN_LEN_BYTES)
			   tooBigData = false;
		   
		   int expectedLen;
		   int innerWidth;
		   int innerHeight;
		   
		   if( tooBigData == false )
		   {
			   // Offsets 26 and 32 are where initialise reads the inner width and height, after
			   // the type, id and outer width.
			   innerWidth  = aBuf.peekBits( 6, 26 );
			   innerHeight = aBuf.peekBits( 6, 32 );
			   expectedLen = calcLen( innerWidth, innerHeight );	  
		
			   tooBigData = aAvailable < expectedLen;
		   }	
			  
		   if( tooBigData == false )
		   {
			  ret = new PUPGlyphPacket();
		  
			  ret.initialise( aBuf );
		   }

	   }
	   catch (BiNuException eBiNu)
	   {
		   if ( eBiNu.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW )
			   throw new BiNuException( ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "GlyphPacket.make" );
		   else
			   throw eBiNu;
	   }
	   
	   
      return ret;    
   }

   public void initialise( ByteBuf aBuf ) throws BiNuException
   {
	   
		try
		{
	
		  iTypeCode = aBuf.readBits( TYPE_SIZE );
		  iId = aBuf.readBits( LARGE_ID_SIZE );
		  iOuterWidth = aBuf.readBits( 6 );
		  iInnerWidth   = aBuf.readBits( 6 );
		  iInnerHeight  = aBuf.readBits( 6 );
		  iInnerX       = aBuf.readBits( 5 );
		  iInnerY       = aBuf.readBits( 5 );
	
		  int len       = calcCompressedDataLen( iInnerWidth, iInnerHeight );
	
		  iData.initialise( len );
	
		  // Copies exactly len bytes into the array that iData.initialise has just set up for that
		  // length.
		  aBuf.readBytes( iData.iBytes, len );
	
		  iLen = len + MIN_LEN_BYTES;

		}
		catch (BiNuException eBiNu)
		{
			if ( eBiNu.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW )
				throw new BiNuException( ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "GlyphPacket.initialise" );
			else
				throw eBiNu;
		}
		catch (OutOfMemoryError eOOMError)
		{
			throw eOOMError;
		}
		   
   }

   public void reset()
   {
      iId        = -1;
      iOuterWidth = 0;
      iInnerX     = 0;
      iInnerY     = 0;
      iInnerWidth  = 0;
      iInnerHeight = 0;

      iData.reset();
   }


   
}
