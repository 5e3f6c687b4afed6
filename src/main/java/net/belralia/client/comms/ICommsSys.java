/*
 * Declares the client's link to the server: starting and stopping the communication system,
 * several reset steps, and one send method for each kind of outgoing message, from login and
 * logout through navigation, resource requests, pings, statistics and error reports. Every method
 * except stopSystem, tripReset, completeSystemReset and sendErrorNotification declares
 * BiNuException, so callers of the rest must handle that failure.
 */
package net.belralia.client.comms;

import net.belralia.shared.BiNuException;

public interface ICommsSys
{
   void startSystem() throws BiNuException;
   void stopSystem();
   void tripReset();
   void completeSystemReset();
   /**
    * Arguments must be passed in exactly this order: many neighbours share a type, such as the
    * ints width, height and scaleFactor or the String fields near the end, so a swapped pair still
    * compiles.
    */
   void sendLogin(String host,long loadId,long sessionId,int userId,boolean trusted,int width,int height,int scaleFactor,boolean scalePanels,boolean sendHiRes,int colourDepth,int screenCols,int screenRows,byte osCode,int osMinorVer,String userIdString,int clientVer,long clientBuild,String language,String szTimeZone,String szResolution,boolean bTouchDevice,boolean bIsKioskModel,String deviceId,long timeNow,long timeZoneOff,boolean bPrint,String szZoomFactor,String szUserAgent,short maxDownloadWidth,boolean emulate,String szPassword,boolean bReset,boolean skipPreferences) throws BiNuException;
   void sendSizeChangedNotification(int width,int height) throws BiNuException;
   void sendPopupNavigationNotification(int parentBoxId) throws BiNuException;
   void sendImpressionNavigationNotification(int impressionId,boolean isBack) throws BiNuException;
   void sendResetNotification(int action,int reason) throws BiNuException;
   void sendSegmentActionNotification(int segment) throws BiNuException;
   void sendLocationInfo(double latitude,double longitude) throws BiNuException;
   void sendPingRequest(int clientPingId) throws BiNuException;
   void sendStatus(int reason,long[] cacheStatii) throws BiNuException;
   void sendGlyphRequests(int count,short[] glyphUrnIds) throws BiNuException;
   void sendPayloadRequests(int sendCount,short[] payloadUrnIds) throws BiNuException;
   void sendBackStackRequest(int currentImpressionId) throws BiNuException;
   void sendSegmentRequests(int count,short[] segmentUrnIds) throws BiNuException;
   void sendLogout() throws BiNuException;
   void sendParameter(int parameterId,int value) throws BiNuException;
   void sendImpressionRequest(int impressionId,boolean isBack) throws BiNuException;
   void sendDictionaryRequests(int count,short[] dictionaryUrnIds) throws BiNuException;
   void sendTextEntrySubmission(int formId,boolean escapeFlag,byte[] keyFlags,String[] charVals) throws BiNuException;
   void sendFileUploadNotification(int ordinal,int size,String fileName,String mime) throws BiNuException;
   void sendStatistics(int[][] stats) throws BiNuException;
   /**
    * Unlike the other send methods it declares no checked exception, so it can be called from a
    * catch block without another try.
    */
   void sendErrorNotification(int errCode,String message,String stacktrace);
   void startSystemReset(int action,int reason) throws BiNuException;
   void sendLTSResetNotification() throws BiNuException;
}
