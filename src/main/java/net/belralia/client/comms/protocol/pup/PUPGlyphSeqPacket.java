/*
 * Decodes a glyph sequence packet: a list of one-byte glyph references, some followed by two
 * inline bytes, plus optional kerning values for each reference. initialise stores the references
 * in a ByteArray taken from MainPool and the kerns in a new array. reset hands the ByteArray back
 * to the pool, so it must not be used after reset. calcKern returns 0 for every reference when the
 * packet has no kerning.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.ByteArray;
import net.belralia.client.caching.MainPool;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ErrorCodes;
import net.belralia.shared.IPoolable;

public class PUPGlyphSeqPacket extends PUPPacket implements IPoolable
{
	
   public      ByteArray   iGlyphIndicesBuff;
   public      int         iNum;
   public      int         iKernBits;
   private     byte[]      iKerns;

   /**
    * The header is 24 bits, each reference 8 bits and each inline glyph 16; with kerning, each
    * reference adds a sign bit and kernBits. For 3 references, 1 inline glyph and 4 kern bits: (24
    * + 24 + 3 + 12 + 16 + 7) >> 3 = 10 bytes.
    */
   public static int calcLen( int numImages, int numGlyphs, int kernBits )
   {
      if ( kernBits > 0 )
         return (   ( 4 + 3 + 6 + 6 + 5 ) + ( numImages * 8 ) + numImages + ( numImages * kernBits) + ( numGlyphs * 16) + 7 ) >> 3 ;
      else
         return (   ( 4 + 3 + 6 + 6 + 5 ) + ( numImages * 8 ) + ( numGlyphs * 16 ) + 7 ) >> 3;
   }

   public int calcKern( int aNum )
   {
	   if(iKerns == null)
		   return 0;

       return iKerns[aNum];
   }

   public void initialise( ByteBuf aBuf ) throws BiNuException 
   {

	   try
	   {

		  iTypeCode = aBuf.readBits( TYPE_SIZE );
	
		  // Read the glyph indices
	  	  iSubType = aBuf.readBits( SUB_TYPE_SIZE );
	  	  iNum     = aBuf.readBits( 6 );        	  	  
	  	  int numInlineGlyphs = aBuf.readBits( 6 );       	  	 
	  	  iKernBits = aBuf.readBitsAsByte( 5 );
	
		  iGlyphIndicesBuff = MainPool.getByteArray();
		  iGlyphIndicesBuff.initialise( iNum + numInlineGlyphs * 2 );
	
		  byte index = 0;
		  byte[] bytes = iGlyphIndicesBuff.iBytes;
		  int j = 0;
	
		  for ( int i = 0 ; i < iNum ; ++i )
		  {
			 index = (byte)(aBuf.readBits( 8 ));
			 bytes[ j++ ] = index;
	
			 // An all-ones byte equals -1 and escapes an inline glyph whose two bytes follow; the
			 // array was sized for two extra bytes per inline glyph.
			 if ( index == -1 || index == 255 )
			 {
				bytes[ j++ ] = (byte)(aBuf.readBits( 8 ));
				bytes[ j++ ] = (byte)(aBuf.readBits( 8 ));
			 }
		  }
	
		  if ( iKernBits > 0 )
		  {
			  iKerns = new byte[iNum];
	
			  for ( int i = 0; i < iNum ; ++i )
			  {
				  // Kerns are sent as a sign bit followed by a magnitude of iKernBits bits.
				  boolean negative  = ( aBuf.readBits( 1 ) == 1 );
				  byte kern= (byte)aBuf.readBits( iKernBits );
		
				  kern = negative ? (byte)-kern : kern;
				  iKerns[i] = kern;
			  }
		  }
	
		  iLen = calcLen( iNum, numInlineGlyphs, iKernBits );
	   
	   }
		catch (BiNuException eBiNu)
		{
			if ( eBiNu.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW )
				throw new BiNuException( ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "GlyphSequencePacket.initialise" );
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
      iNum     = 0;
      iKernBits   = 0;
      iKerns      = null;
      MainPool.returnByteArray( iGlyphIndicesBuff );
   }


}
