/*
 * Handles geometry packets that describe areas built from moves. makeRaw reads the area count and
 * the total move count to size the packet, then copies all of its bytes into a PUPRawPacket; it
 * returns null while the packet is incomplete. Decoding happens in two steps. initialise reads the
 * packet-level border width and highlight colour, and initialiseArea then reads one area with its
 * moves and passes those two values on, so initialise must come first. Buffer underflow is
 * rethrown as an unmarshal failure.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Area;
import net.belralia.client.Utilities;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ErrorCodes;

public class PUPGeometryPacket extends PUPPacket
{
   private static final int GEOMETRY_DEF_SIZE_BITS    =    44;
   /**
    * One move is a 1-bit mode flag plus a 13-bit signed offset, as read by initialiseArea.
    */
   private static final int MOVE_SIZE_BITS            =    1 + 13;                   //  14
   /**
    * One area header is 8 + 1 + 13 + 13 + 4 = 39 bits, the widths initialiseArea reads before the
    * moves.
    */
   private static final int AREA_SIZE_BITS            =    39;
   /**
    * Enough bytes to hold both peeked counts, which end by bit 35.
    */
   private static final int MIN_BYTES_AREA_MOVES_COUNT = 6;

   protected static final int AREA_DIRECTION_SIZE      =   1;
   protected static final int FOCUSSABLE_FLAG_SIZE     =   1;
   // negative size: the displacement is read as a signed value
   protected static final int AREA_DISPLACEMENT_SIZE   =   -13;
   protected static final int AREA_COUNT_SIZE          =   4;
   protected static final int AREA_MOVES_COUNT_SIZE    =   4;
   protected static final int BORDER_WIDTH_SIZE       =   2;
   protected static final int PARENT_ID_SIZE          =   14;
   protected static final int LOGICAL_KEY_SIZE        =   8;
   protected static final int TOTAL_MOVES_SIZE        =   8;
   
   /**
    * Bit 23 follows the 7 + 2 + 14 bits that initialise reads before the area count.
    */
   protected static final int AREA_COUNT_OFFSET       =   23;
   protected static final int TOTAL_MOVES_COUNT_SIZE  =   TOTAL_MOVES_SIZE;
   protected static final int TOTAL_MOVES_COUNT_OFFSET=   27;   

   public      int borderWidth;
   public      int highlightColour;
   public      int numberOfAreas;

   private static int calcLen( int anAreaCount, int aNumberOfAreaMoves )
   {
      // numAreas * areaSize + numMoves * 14 + geometrySize
      return ( anAreaCount * AREA_SIZE_BITS 
         + aNumberOfAreaMoves * MOVE_SIZE_BITS + 7 + GEOMETRY_DEF_SIZE_BITS ) >> 3;
   }

   /**
    * Copies the whole geometry packet into a PUPRawPacket under the given type code and sub type.
    * Returns null until every byte has arrived.
    */
   public static PUPRawPacket makeRaw( int aTypeCode, int aSubType, ByteBuf aBuf, int aAvailable ) throws BiNuException
   {

      boolean tooBigData = true;

      PUPRawPacket ret = null;

      //
      // Really we need to read to array the full length and then read that array
      // however we just want to optimise the dynamic memory taken.
      //

      if(aAvailable >= MIN_BYTES_AREA_MOVES_COUNT)
         tooBigData = false;

      try
      {
   
         int expectedGeomPktLenBits;
         int numAreas = 0;
         int numMoves = 0;
         // Get the amount of data from the sumofmoves and the ... etc
         // So we do not have to read to array
         if( tooBigData == false )
         {
            numAreas = aBuf.peekBits( AREA_COUNT_SIZE, AREA_COUNT_OFFSET );
            numMoves = aBuf.peekBits( TOTAL_MOVES_COUNT_SIZE, TOTAL_MOVES_COUNT_OFFSET );
            // For 2 areas and 5 moves: 44 + 78 + 70 + 7 = 199 bits, so 199 >> 3 = 24 bytes are
            // needed, the same value calcLen gives below.
            expectedGeomPktLenBits = GEOMETRY_DEF_SIZE_BITS + numAreas * AREA_SIZE_BITS + numMoves * MOVE_SIZE_BITS + 7;
            tooBigData = aAvailable < ( expectedGeomPktLenBits >> 3 );
         }

         if( !tooBigData )
         {
            byte[] tmpArray = new byte[calcLen( numAreas, numMoves ) ];

            aBuf.readBytes( tmpArray, tmpArray.length );
            
            ret  = new PUPRawPacket();

            ret.initialise( aTypeCode, aSubType, tmpArray );
         }

      }
      catch (BiNuException eBiNu)
      {
         if ( eBiNu.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW )
            throw new BiNuException( ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "GeometryPacket.make" );
         else
            throw eBiNu;
      }
      
     
      return ret;  
   }   

   public void initialise( ByteBuf aBuf ) throws BiNuException 
   {
	   
		try
		{
			
		  // Skip the packet header
		  aBuf.readBits( 7 );
	
		  borderWidth        = aBuf.readBits( BORDER_WIDTH_SIZE );
		  // Zero on the wire is treated as width 1, so the border width is never zero after
		  // decoding.
		  if( borderWidth == 0 )
			 borderWidth = 1;
	
		  aBuf.readBits( PARENT_ID_SIZE );
		  
		  numberOfAreas      = aBuf.readBits( AREA_COUNT_SIZE );
		 
		  aBuf.readBits(LOGICAL_KEY_SIZE);
		  
		  highlightColour = Utilities.makeColor( aBuf.readBitsAsByte( COLOUR_SIZE ), aBuf.readBitsAsByte( COLOUR_SIZE ), aBuf.readBitsAsByte( COLOUR_SIZE ) );
	   
		}
		catch (BiNuException eBiNu)
		{
			if ( eBiNu.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW )
				throw new BiNuException( ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "GeometryPacket.initialise" );
			else
				throw eBiNu;
		}
	   
   }

   public void initialiseArea(int aSeg, Area aArea, ByteBuf aBuf ) throws BiNuException
   {
	   
		try
		{

		  byte  direction   = (byte)( aBuf.readBits( 8 )   );
		  boolean focussable = aBuf.readBits( FOCUSSABLE_FLAG_SIZE )    == 1;
		  int   co_ordX     = aBuf.readBits( AREA_DISPLACEMENT_SIZE )       ;
		  int   co_ordY     = aBuf.readBits( AREA_DISPLACEMENT_SIZE )       ;
		  int   numMoves    = aBuf.readBits( AREA_MOVES_COUNT_SIZE )        ;
	
		  // Uses the highlight colour and border width from the last initialise call, or zeros if
		  // reset ran since then.
		  aArea.initialise( aSeg, highlightColour, borderWidth, direction, focussable, co_ordX, co_ordY, numMoves );
	
		  for ( int j = 0; j < numMoves; ++j )
		  {
			 // A flag bit of 0 marks the move as absolute.
			 boolean  absolute = ( aBuf.readBits( 1 ) == 0 );
			 int      offset   = aBuf.readBits( AREA_DISPLACEMENT_SIZE );
			 
			 aArea.addMove( absolute, offset );
		  }
	
		  // Marks the area complete only after all of its moves have been added.
		  aArea.setCompleted();

		}
		catch (BiNuException eBiNu)
		{
			if ( eBiNu.getCode() == ErrorCodes.ERROR_BUFFER_UNDERFLOW )
				throw new BiNuException( ErrorCodes.ERROR_PUP_UNMARSHAL_FAILED, "GeometryPacket.initialiseArea" );
			else
				throw eBiNu;
		}
	   
   }

   public void reset()
   {
      borderWidth     = 0;
      numberOfAreas   = 0;
      highlightColour = 0;
   }
}
