package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.caching.UberIntArray;
import net.belralia.client.comms.protocol.pup.PUPGlyphPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.IPoolable;

/**
 * Bitmap glyph. reset() returns iData to MainPool only when the copying initialise set it up.
 */
public class Glyph implements IPoolable
{
   // Class State.
   public int           iId;               // Similar to image and glyph identifiers.
   private int          iWidth;            // Width of image in bytes.
   public int         iInnerX;           // X position of glyph's actual data in image bitmap.
   public int         iInnerY;           // Y position of glyph's actual data in image bitmap.
   public int         iInnerWidth;       // Width of bitmap glyph data.
   public int         iInnerHeight;      // Height of bitmap glyph data.
   
   public UberIntArray  iData;             // Pixel bitmap data.
   private boolean isPooledGlyphInstance;

   public Glyph() throws BiNuException
   {
   }

   public int getWidth() {
	return iWidth;
   }

   /**
    * Copies another glyph with aMask ORed into every pixel. The data array is taken from MainPool
    * unless one is already held, and reset() will hand it back.
    */
   public void initialise( Glyph aGlyph, int aMask ) throws BiNuException
   {
      isPooledGlyphInstance = true;

      iId          = aGlyph.iId;

      iWidth       = aGlyph.iWidth;

      iInnerX      = aGlyph.iInnerX;
      iInnerY      = aGlyph.iInnerY;
      iInnerWidth  = aGlyph.iInnerWidth;
      iInnerHeight = aGlyph.iInnerHeight;

      int iPixelCnt = aGlyph.iData.length;

      if( iData == null )
      {
         iData = MainPool.getUberIntArray();
      }

      iData.initialise( iPixelCnt );
      
      int iLen = aGlyph.iData.length;

      for( int iIndex = 0; iIndex < iLen; iIndex++ )
      {
         iData.setElement( iIndex, aGlyph.iData.getElement(iIndex) | aMask );
      }
   }

   public void initialise( PUPGlyphPacket aPkt ) throws BiNuException
   {
      try
      {
         isPooledGlyphInstance = false;

         iId     = aPkt.iId;

         // @todo: What about "iOuterHeight" in the protocol ??
         iWidth  = aPkt.iOuterWidth;

         iInnerX      = aPkt.iInnerX;
         iInnerY      = aPkt.iInnerY;
         iInnerWidth  = aPkt.iInnerWidth;
         iInnerHeight = aPkt.iInnerHeight;

         // The buffer covers only the inner area, so 8 by 12 gives 96 ints; the pixels are not
         // filled here.
         int iPixelCnt = iInnerWidth * iInnerHeight;

         if( iData == null )
         {
            // This array is allocated directly rather than taken from the pool, so reset() drops
            // it without returning it.
            iData = new UberIntArray( iPixelCnt );
         }

         iData.initialise( iPixelCnt );
      }
      catch( OutOfMemoryError e )
      {
         throw e;
      }
   }

   @Override
   public void reset()
   {
      iId = -1;

      iWidth = 0;

      iInnerX = 0;
      iInnerY = 0;
      iInnerWidth = 0;
      iInnerHeight = 0;

      if(isPooledGlyphInstance){
    	// return bitmap if it is not a reference
        MainPool.returnUberIntArray(iData);
      }

      iData = null;
   }

   public long sizeInBytes()
   {
      long iSize = 24; // Static fields.

      if( iData != null )
      {
         // Each int pixel adds four bytes to the 24 fixed bytes, so 96 pixels give 408.
         iSize += (iData.length*4);
      }

      return( iSize );
   }
}
