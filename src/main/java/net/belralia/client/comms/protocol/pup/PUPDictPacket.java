/*
 * Decodes a dictionary packet that lists image ids from a start index, and merges addenda into a
 * base dictionary. make checks the 8-bit count at bit 24 against the byte length count * 2 + 4 and
 * returns null until that many bytes are available; the private constructor then reads the header
 * and the ids. A packet whose start index is not zero is an addendum, and addAddendum writes its
 * ids over the base array from that index.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.ICacheable;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ErrorCodes;

public class PUPDictPacket extends PUPPacket implements ICacheable
{
   public      int[]     iImgIds;
   public      int       iStartIndx;

   public PUPDictPacket()
   {
   }

   private PUPDictPacket( ByteBuf aBuf ) throws BiNuException 
   {

	   try
	   {

		  iTypeCode   = aBuf.readBits( TYPE_SIZE );
		  iId  = aBuf.readBits( ID_SIZE );
	
		  iStartIndx = aBuf.readBits(8);
	
		  int len   = aBuf.readBits( 8 );
	
		  iImgIds = new int[len];
	
		  for ( int i = 0; i < len; ++i )
		  {
			 iImgIds[i] = aBuf.readBits( LARGE_ID_SIZE );
		  }
	
		  iLen = len * 2 + 4;
	   
	   }
		catch (BiNuException eBiNu)
		{
			if ( eBiNu.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW )
				throw new BiNuException( ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "DictionaryPacket.privateCtor" );
			else
				throw eBiNu;
		}
	   
   }

   public static PUPDictPacket make( ByteBuf aBuf, int aAvailable  ) throws BiNuException 
   {
	   
	   try
	   {
		   if( aAvailable < 4 )
			  return null;
	
		   // For a count of 10 the packet needs 10 * 2 + 4 = 24 bytes.
		   if( aAvailable < aBuf.peekBits( 8, 24 ) * 2 + 4 )
			  return null;
	
		   return new PUPDictPacket( aBuf );
	   }
		catch (BiNuException eBiNu)
		{
			if ( eBiNu.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW )
				throw new BiNuException( ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "DictionaryPacket.make" );
			else
				throw eBiNu;
		}
	   
   }

   public void addAddendum( PUPDictPacket aDict ) throws BiNuException
   {
      // Ensure iImgIds is large enough
      // This can be a rather memory intensive operation. So catch any OutOfMemory fails

      int start = aDict.iStartIndx;
      int len   = aDict.iImgIds.length;

      try
      {
         // Grows the array only when the addendum reaches past its end: with base length 10, start
         // 8 and 5 ids, the result has 13 entries, keeping entries 0 to 7 and replacing entries 8
         // to 12.
         if ( iImgIds.length < ( start + len ) )
         {
            int[] tmpImgIds = new int[ start + len ];
            System.arraycopy( iImgIds, 0, tmpImgIds, 0, iImgIds.length );

            System.arraycopy( aDict.iImgIds, 0, tmpImgIds, aDict.iStartIndx, aDict.iImgIds.length );
            iImgIds = tmpImgIds;
         }
         else
         {
            System.arraycopy( aDict.iImgIds, 0, iImgIds, aDict.iStartIndx, aDict.iImgIds.length );
         }
      }
      catch ( OutOfMemoryError eOOM )
      {
         throw eOOM;
      }
   }

   public boolean isAddendum() 
   {
	   return ( iStartIndx != 0 );
   }

   public byte[] getBytes() throws BiNuException
   {
	   // Not needed
     return(null);
   }
   
   public void load( byte[] aData ) throws BiNuException 
   {
	   // Not needed
   }
   
   // ICachable Interface
   public int getCacheGroupType() 
   {
	   return 2;
   }
	
   public int getId() 
   {
	   return iId;
   }
   
   public long totalSizeInBytes() 
   {
      // Size estimate: 12 fixed bytes plus 2 per id.
      long total = 8 + 4 ;
      total += ( iImgIds.length * 2 );
      return total;
   }

}
