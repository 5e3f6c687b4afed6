/*
 * Decodes a back-stack packet: an entry count, an impression id and that many ids, which are
 * pushed onto a stack in arrival order. make checks the count against the available bytes and
 * returns null if the whole packet is not yet in the buffer, so the caller can retry once more
 * bytes arrive. A complete packet is decoded into the one shared instance held by MainPool rather
 * than a new object, so each successful call overwrites the previous result. Buffer underflow is
 * rethrown as an unmarshal failure.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ADTStack;
import net.belralia.client.caching.MainPool;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ErrorCodes;

public class BackstackPacket extends PUPPacket
{
   private static final int STACK_SIZE_BITS = 4;

   public      int         iImpressionId;
   public      ADTStack    iBackStack = new ADTStack(32);
   public      boolean     isValid;

   private static int calcLen( int aNumEntries )
   {
      // Byte length rounded up from bits: 20 header bits plus 12 per entry, so 3 entries give (20
      // + 36 + 7) >> 3 = 7.
      return ((( 4 + 4 + 12 ) + ( aNumEntries * 12 ) ) + 7 ) >> 3;
   }

   public static BackstackPacket make( ByteBuf aBuf, int aAvailable ) throws BiNuException
   {

      boolean tooBigData = true;

      BackstackPacket ret = null;

      //
      // Really we need to read to array the full length and then read that array
      // however we just want to optimise the dynamic memory taken.
      //

      if(aAvailable > 2)
         tooBigData = false;

      try
      {
   
         int expectedLen;
         int numEntries;
         if( tooBigData == false )
         {
            // Takes the 4-bit count at bit offset 4; the whole packet is read afterwards by
            // initialise, starting with the type code.
            numEntries = aBuf.peekBits( STACK_SIZE_BITS, 4 );
            expectedLen = calcLen( numEntries );
            tooBigData = aAvailable < expectedLen;
         }

         if( !tooBigData )
         {
            synchronized(MainPool.backStack)
            {
               MainPool.backStack.initialise( aBuf );
            }

            ret  = MainPool.backStack;
         }

      }
      catch (BiNuException eBiNu)
      {
         if ( eBiNu.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW )
            throw new BiNuException( ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "Backstack.make" );
         else
            throw eBiNu;
      }
      
     
      return ret;  
   }   

   public void initialise( ByteBuf aBuf ) throws BiNuException 
   {
	   
		try
		{
		
		  iTypeCode      = aBuf.readBits( TYPE_SIZE );
	
		  int stackSize       = aBuf.readBits( STACK_SIZE_BITS );
		  iImpressionId       = aBuf.readBits( ID_SIZE );
	
		  // Clears entries left over from the previous decode into the shared instance.
		  iBackStack.reset();
	
		  // Caps the count at the stack's capacity so push is never asked to go beyond it.
		  if ( stackSize > iBackStack.getCapacity() )
			 stackSize = iBackStack.getCapacity();
	
		  for ( int i = 0; i < stackSize; ++i )
		  {
			 int seg = aBuf.readBits( ID_SIZE );
			 iBackStack.push( seg );
		  }
	
		  iLen = calcLen( stackSize );
		  
		}
		catch (BiNuException eBiNu)
		{
			if ( eBiNu.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW )
				throw new BiNuException( ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "Backstack.initialise" );
			else
				throw eBiNu;
		}
	   
   }

   public void reset()
   {
      iBackStack.reset();
   }
}
