/*
 * Turns client events into the byte packets sent to the server, with one static method for each
 * message kind. Each binary packet is built the same way: take a writer from
 * ByteBufferWriter.getInstance(), write the 4-bit command code through initialiseWriter, append
 * fixed-width bit fields, ints and longs, then return writer.getBytes(). Where a packet carries
 * strings, their length fields sit among the fixed fields and the string bytes are appended at the
 * end in the same order, mostly through addStringBytes. Every marshal method except
 * marshalPreLogin is static synchronized, so they run one at a time on the class lock;
 * marshalPreLogin instead builds a plain-text HTTP GET request.
 */
package net.belralia.client.comms;

import java.io.UnsupportedEncodingException;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBufferWriter;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

/** Performs packet marshalling for server transport */
public class PEPMarshaller
{
   /**
    * Command codes written into the first 4 bits of each packet by initialiseWriter, so each must
    * stay within 0 to 15.
    */
   protected static final int STATUS=0;
   protected static final int NAV=1;
   protected static final int LOGIN=2;
   protected static final int LOGOUT=3;
   protected static final int RESET_NOTIFICATION=4;
   protected static final int RESOURCE_REQUEST=5;
   protected static final int SIZE_CHANGED=6;
   protected static final int PARAMETER_VALUE=7;
   protected static final int STATISTICS_SET=8;
   protected static final int TEXT_ENTRY_SUBMISSION=9;
   protected static final int PING_REQUEST = 11;
   protected static final int LOCATION_INFO = 12;
   public static final int ERROR_NOTIFICATION = 13;
   protected static final int LTS_RESET_NOTIFICATION = 14;
   protected static final int FILE_UPLOAD_SUBMISSION=15;
   /**
    * Sizes in bytes, equal to the fixed fields each method writes rounded up to whole bytes,
    * counting an int as 4 and a long as 8; e.g. SIZE_CHANGED is 4 + 12 + 12 = 28 bits, so 4 bytes,
    * and login's fixed part adds up to 78. MIN marks packets that grow with entries or strings.
    */
   protected static final int PKT_MIN_LEN_STATS_SET=2;
   protected static final int PKT_MIN_LEN_TEXT_ENTRY_SUBMISSION=3;
   protected static final int PKT_MIN_LEN_LOGIN=78;
   protected static final int PKT_MIN_LEN_RESOURCE_REQUEST=2;
   protected static final int PKT_LEN_LOGOUT=1;
   protected static final int PKT_LEN_LOCATION_INFO = 17;
   protected static final int PKT_LEN_SIZE_CHANGED=4;
   protected static final int PKT_LEN_NAVIGATION_NOTIFICATION=3;
   protected static final int PKT_LEN_RESET_NOTIFICATION=2;
   protected static final int PKT_LEN_LTS_RESET_NOTIFICATION=1;
   protected static final int PKT_LEN_GET_PARAMETER=4;
   protected static final int PKT_MIN_LEN_PING_REQUEST=7;
   protected static final int PKT_LEN_STATUS=65;
   protected static final int PKT_MIN_LEN_FILE_UPLOAD_SUBMISSION=5;
   protected static final int PKT_MIN_LEN_ERROR_NOTIFICATION=4;

   /** Writes the UTF-8 bytes of the value, cut to len characters unless len is -1,
    *  and returns the number of bytes written.
    */
   protected static int addStringBytes(String value,ByteBufferWriter writer,int errorCode,int len) throws BiNuException
   {
      byte[] outBuffer;

      try
      {
         // A null value fails with the caller's own error code rather than a NullPointerException,
         // so the failure names the field.
         if (value==null) throw new BiNuException(errorCode);
         // len counts characters, not bytes: the string is cut only when len is between 0 and its
         // length, and the returned byte count can exceed len, e.g. "héllo" with len 3 keeps "hél"
         // and writes 4 bytes. A negative len other than -1 makes substring throw
         // StringIndexOutOfBoundsException.
         if (len>value.length() || len==-1) outBuffer = value.getBytes("UTF-8");
         else outBuffer = value.substring(0,len).getBytes("UTF-8");
         writer.writeBytes(outBuffer,outBuffer.length);
         return(outBuffer.length);
      }
      catch (UnsupportedEncodingException throwable)
      {
         // UTF-8 must be supported on every Java platform, so this branch only satisfies the
         // checked exception; it still reports errorCode.
         throw new BiNuException(errorCode);
      }
   }

   protected static void initialiseWriter(int command,ByteBufferWriter writer)
   {
      // The fields each caller writes next start at bit 4.
      writer.writeBits(command,4); // COMMAND
   }

   /** Marshals message representing text and optional stacktrace. */
   public static synchronized byte[] marshalErrorNotification(int exitValue,String szMessage,String szStackTrace) throws BiNuException
   {
      ByteBufferWriter writer = ByteBufferWriter.getInstance();
      int msgChars = 0;
      int stackChars = 0;

      initialiseWriter(ERROR_NOTIFICATION,writer);
      // Only the magnitude of exitValue is sent, e.g. -229 becomes 229; the 4 + 10 = 14 bits are
      // then padded to 2 bytes.
      writer.writeBits(Math.abs(exitValue),10); // EXIT_VALUE
      writer.byteAlign();
      // szMessage must be non-null because length() is read here, before addStringBytes' null
      // check. The message is not trimmed, but the stack trace is trimmed both when counted and
      // when written, so each count matches its data.
      // This count field and STACK_CHARS are 8 bits wide, so longer strings are cut to 255.
      msgChars = Math.min(szMessage.length(),255);
      writer.writeBits(msgChars,8); // MSG_CHARS
      stackChars = (szStackTrace==null?0:Math.min(szStackTrace.trim().length(),255));
      writer.writeBits(stackChars,8); // STACK_CHARS
      addStringBytes(szMessage,writer,ErrorCodes.ERROR_BAD_DATA_ENCODING,msgChars); // MSG_STRING_CHARS
      // A null or blank trace sends count 0 and no bytes, so the packet is the 4-byte minimum plus
      // the message bytes.
      if (stackChars!=0) addStringBytes(szStackTrace.trim(),writer,ErrorCodes.ERROR_BAD_DATA_ENCODING,stackChars); // STACK_STRING_CHARS
      return(writer.getBytes());
   }

   /** Marshals a file upload response. */
   public static synchronized byte[] marshalFileUploadNotification(int iOrdinal,int iState,String szFileName,String szMimeType) throws BiNuException
   {
      // only state 0 carries the file name and MIME type
      if (iState==0 && (szFileName==null || szFileName.trim().length()==0)) throw new BiNuException(ErrorCodes.ERROR_UPLOAD_ASSET_FILENAME_NOT_SPECIFIED);
      ByteBufferWriter writer = ByteBufferWriter.getInstance();
      int nameChars = 0;
      int mimeChars = 0;

      initialiseWriter(FILE_UPLOAD_SUBMISSION,writer);
      writer.writeBits(iState,4); // STATE
      writer.writeBits(iOrdinal,16); // ORDINAL
      // Counts are trimmed character counts, and any state other than 0 forces both to 0, so only
      // the 5-byte header of 4 + 4 + 16 + 8 + 8 bits is sent. A null MIME type with state 0 is
      // allowed and gives count 0.
      nameChars = (iState==0?szFileName.trim().length():0);
      writer.writeBits(nameChars,8); // NAME_CHARS
      mimeChars = (iState==0?(szMimeType==null?0:szMimeType.trim().length()):0);
      writer.writeBits(mimeChars,8); // MIME_CHARS
      // The name goes first, then the MIME type, each trimmed the same way it was counted.
      if (nameChars!=0) addStringBytes(szFileName.trim(),writer,ErrorCodes.ERROR_BAD_DATA_ENCODING,nameChars); // NAME_STRING_CHARS
      if (mimeChars!=0) addStringBytes(szMimeType.trim(),writer,ErrorCodes.ERROR_BAD_DATA_ENCODING,mimeChars); // MIME_STRING_CHARS
      return(writer.getBytes());
   }

   /** Marshals parameter setting request for a feature value. */
   public static synchronized byte[] marshalGetParameter(int bpid,int requestId) throws BiNuException
   {
      ByteBufferWriter writer = ByteBufferWriter.getInstance();

      initialiseWriter(PARAMETER_VALUE,writer);
      writer.writeBits(bpid,7); // BPID
      // SET_NOTIFICATION is always 0 here, and 4 + 7 + 1 + 17 = 29 bits pad to the 4 bytes of
      // PKT_LEN_GET_PARAMETER.
      writer.writeBits(0,1); // SET_NOTIFICATION
      writer.writeBits(requestId,17); // UUID
      return(writer.getBytes());
   }

   /** Marshals Long Term Sticky value reset sequence states. */
   public static synchronized byte[] marshalLTSResetNotification(int stageNumber) throws BiNuException
   {
      ByteBufferWriter writer = ByteBufferWriter.getInstance();

      initialiseWriter(LTS_RESET_NOTIFICATION,writer);
      // The stage gets 3 bits, so 0 to 7; with the code the packet is 7 bits, one byte.
      writer.writeBits(stageNumber,3); // RESET_STAGE
      return(writer.getBytes());
   }

   /** Marshals geolocation update. */
   public static synchronized byte[] marshalLocationInfo(double latitude,double longitude) throws BiNuException
   {
      ByteBufferWriter writer = ByteBufferWriter.getInstance();

      initialiseWriter(LOCATION_INFO,writer);
      // STATE is always 0; aligning after its 7 bits gives a 1-byte header, then 8 bytes per
      // coordinate make 17 in all.
      writer.writeBits(0,3); // STATE
      writer.byteAlign();
      // doubleToLongBits sends the raw IEEE 754 bits, so longBitsToDouble rebuilds the exact
      // double; any NaN is sent as the single canonical NaN.
      writer.writeLong(Double.doubleToLongBits(latitude)); // GEO_LATITUDE
      writer.writeLong(Double.doubleToLongBits(longitude)); // GEO_LONGITUDE
      return(writer.getBytes());
   }

   /** Marshals request value to start session on the server. */
   public static synchronized byte[] marshalLogin(String host,int command,long shaBitHashId,long sessionToken,int userToken,boolean bytesRequired,int width,int height,short keepAlive,boolean autodetectScaling,boolean closed,int colourDepth,int widthPanels,int heightPanels,byte platformId,int platformVer,String logonHash,int clientBuild,long clientVer,String adminConsole,String referrer,String screenResol,boolean autoPrint,boolean touchStatus,String deviceVendor,long startTimeMS,long currentTimeMS,boolean secure,String emulated,String timeZone,short roundingDenom,int procFeatures,boolean browserPersist,String username,boolean urlMinting,boolean kiosk) throws BiNuException
   {
      ByteBufferWriter writer = ByteBufferWriter.getInstance();
      int emulatedChars = 0;
      int adminChars = 0;
      int resolutionChars = 0;
      int timezoneChars = 0;
      int ltsChars = 0;
      int vendorChars = 0;
      int usernameChars = 0;

      initialiseWriter(LOGIN,writer);
      // A second 4-bit COMMAND field, taken from the command parameter, follows the LOGIN code
      // itself.
      writer.writeBits(command,4); // COMMAND
      writer.writeBits(colourDepth,4); // COLOUR_DEPTH
      writer.writeBits(widthPanels,4); // WIDTH_PANELS
      writer.writeBits(heightPanels,4); // HEIGHT_PANELS
      writer.writeBits((bytesRequired==true?1:0),1); // BYTES_REQUIRED
      writer.writeBits(width,12); // WIDTH_PIXELS
      writer.writeBits(height,12); // HEIGHT_PIXELS
      writer.writeBits((autodetectScaling==true?1:0),1); // AUTODETECT_SCALING
      writer.writeBits((browserPersist==true?1:0),1); // BROWSER_PERSIST
      // Pads the 47 header bits to 6 bytes so SHABITHASH_ID starts on a byte boundary.
      writer.byteAlign();
      writer.writeLong(shaBitHashId); // SHABITHASH_ID
      writer.writeBits((closed==true?1:0),1); // CLOSED
      // keepAlive is a short cut to 15 bits, so together with CLOSED it fills 2 bytes.
      writer.writeBits(keepAlive,15); // KEEP_ALIVE
      writer.writeBits(clientBuild,8); // CLIENT_BUILD
      writer.writeLong(clientVer); // CLIENT_VER
      // Each length field holds the trimmed character count and the same trimmed string is written
      // later, so leading and trailing spaces are never sent; a null string gives 0 and is
      // skipped.
      ltsChars = (logonHash==null?0:logonHash.trim().length());
      writer.writeBits(ltsChars,8); // LTS_CHARS
      String userAgent = adminConsole;
      // The text "null" in any case, with or without surrounding spaces, is treated as a real
      // null, so ADMIN_CHARS becomes 0.
      if (userAgent!=null && userAgent.trim().equalsIgnoreCase("null")) userAgent=null;
      adminChars = (userAgent==null?0:userAgent.trim().length());
      writer.writeBits(adminChars,16); // ADMIN_CHARS
      int referrerChars = (referrer==null?0:referrer.trim().length());
      resolutionChars = (screenResol==null?0:screenResol.trim().length());
      writer.writeBits(referrerChars,16); // REFERRER_CHARS
      writer.writeBits(resolutionChars,16); // RESOLUTION_CHARS
      writer.writeBits((autoPrint==true?1:0),1); // AUTOPRINT
      writer.writeBits((touchStatus==true?1:0),1); // TOUCH_STATUS
      writer.writeBits((secure==true?1:0),1); // SECURE
      writer.writeBits((urlMinting==true?1:0),1); // URL_MINTING
      writer.writeBits((kiosk==true?1:0),1); // KIOSK
      // Pads the 5 flag bits to a full byte before the three longs.
      writer.byteAlign();
      writer.writeLong(startTimeMS); // START_TIME_MS
      writer.writeLong(currentTimeMS); // CURRENT_TIME_MS
      writer.writeLong(sessionToken); // SESSION_TOKEN
      vendorChars = (deviceVendor==null?0:deviceVendor.trim().length());
      writer.writeBits(vendorChars,16); // VENDOR_CHARS
      writer.writeInt(userToken); // USER_TOKEN
      emulatedChars = (emulated==null?0:emulated.trim().length());
      writer.writeBits(emulatedChars,16); // EMULATED_CHARS
      timezoneChars = (timeZone==null?0:timeZone.trim().length());
      writer.writeBits(timezoneChars,16); // TIMEZONE_CHARS
      writer.writeBits(platformId,8); // PLATFORM_ID
      writer.writeBits(platformVer,16); // PLATFORM_VER
      writer.writeBits(roundingDenom,16); //CLIENT_MODE
      writer.writeInt(procFeatures); // CLIENT_PROC_FEATURES
      usernameChars = (username==null?0:username.trim().length());
      writer.writeBits(usernameChars,16); // USERNAME_CHARS
      // Strings follow every fixed field, in the same order as their length fields, each with its
      // own negative error code, e.g. an encoding failure on the referrer reports -22.
      if (ltsChars!=0) addStringBytes(logonHash.trim(),writer,-20,ltsChars); // LTS_STRING_CHARS
      if (adminChars!=0) addStringBytes(userAgent.trim(),writer,-21,adminChars); // ADMIN_STRING_CHARS
      if (referrerChars!=0) addStringBytes(referrer.trim(),writer,-22,referrerChars); // REFERRER_STRING_CHARS
      if (resolutionChars!=0) addStringBytes(screenResol.trim(),writer,-23,resolutionChars); // RESOLUTION_STRING_CHARS
      if (vendorChars!=0) addStringBytes(deviceVendor.trim(),writer,-29,vendorChars); // VENDOR_STRING_CHARS
      if (emulatedChars!=0) addStringBytes(emulated.trim(),writer,-38,emulatedChars); // EMULATED_STRING_CHARS
      if (timezoneChars!=0) addStringBytes(timeZone.trim(),writer,-39,timezoneChars); // TIMEZONE_STRING_CHARS
      if (usernameChars!=0) addStringBytes(username.trim(),writer,-40,usernameChars); // USERNAME_STRING_CHARS
      return(writer.getBytes());
   }

   /** Ends the session on the server. */
   public static synchronized byte[] marshalLogoutEvent() throws BiNuException
   {
      ByteBufferWriter writer = ByteBufferWriter.getInstance();

      // The packet is only the 4-bit code, one byte as PKT_LEN_LOGOUT gives.
      initialiseWriter(LOGOUT,writer);
      return(writer.getBytes());
   }

   /** Marshals page change event. */
   public static synchronized byte[] marshalNavigationNotification(int command,int reconfigure,boolean appendState) throws BiNuException
   {
      ByteBufferWriter writer = ByteBufferWriter.getInstance();

      initialiseWriter(NAV,writer);
      writer.writeBits((appendState==true?1:0),1); // APPEND_STATE
      writer.writeBits(reconfigure,2); // RECONFIGURE
      // COMPACT_RESPONSE is always 0; 4 + 1 + 2 + 1 + 16 = 24 bits make the 3 bytes of
      // PKT_LEN_NAVIGATION_NOTIFICATION.
      writer.writeBits(0,1); // COMPACT_RESPONSE
      writer.writeBits(command,16); // COMMAND
      return(writer.getBytes());
   }

   /** Marshal a list of segment ids to ping for connection testing. */
   public static synchronized byte[] marshalPingRequest(int ticketId,int systemTime,int count,int[] segmentIds,int intsPerEntry) throws BiNuException
   {
      int entryBytes = 0;

      // segmentIds holds intsPerEntry ints per entry, and only the first two are sent. intsPerEntry
      // must be at least 2, or the last entry reads past the array. For example, count 3 with
      // intsPerEntry 2 needs 6 ints and adds 24 bytes after the 7-byte header.
      if (count>0)
      {
         // With a count of 0 the array is not checked and may be null; nothing is then written
         // after COUNT.
         if (segmentIds==null) throw new BiNuException(-229);
         if (segmentIds.length<(count * intsPerEntry)) throw new BiNuException(-229);
      }
      ByteBufferWriter writer = ByteBufferWriter.getInstance();
      initialiseWriter(PING_REQUEST,writer);
      writer.writeBits(0,3); // FEATURES
      // The code, FEATURES and TICKET_ID fill exactly 2 bytes, so PING_TIME starts aligned and
      // COUNT ends the 7-byte header.
      writer.writeBits(ticketId,9); // TICKET_ID
      writer.writeInt(systemTime); // PING_TIME
      writer.writeBits(count,8); // COUNT
      // i steps by intsPerEntry up to count * intsPerEntry, so entry k reads indexes k *
      // intsPerEntry and the one after it.
      if (segmentIds!=null)
         for (int i=0,ofs=(count*intsPerEntry);i<ofs;i+=intsPerEntry)
         {
            writer.writeInt(segmentIds[i]); // SEGMENT_ID
            writer.writeInt(segmentIds[i+1]); // CHILD_SEGMENT_ID
            entryBytes=entryBytes+8;
         }
      return(writer.getBytes());
   }

   /** Returns a pre-logon request packet. */
   public static byte[] marshalPreLogin(String host,long loadId) throws BiNuException
   {
      // Uses a local StringBuffer and touches no static state, which is why it needs no class
      // lock.
      StringBuffer packetBuffer = new StringBuffer();
      
      // A plain HTTP/1.1 GET with CRLF line ends; Host is required by HTTP/1.1, and the empty line
      // at the end closes the header block.
      packetBuffer.append("GET / HTTP/1.1").append("\r\n");
      packetBuffer.append("Host: ").append(host).append("\r\n");
      packetBuffer.append(ClientEnumerations.HTTP_LOAD_ID).append(": ").append(loadId).append("\r\n");
      // max-age is in seconds, so 43200 is 12 hours.
      packetBuffer.append("Cache-Control").append(": ").append("max-age=43200").append("\r\n");
      packetBuffer.append("Connection").append(": ").append("keep-alive").append("\r\n");
      packetBuffer.append("\r\n");
      try
      {
         // US-ASCII must be supported on every Java platform, so the catch only satisfies the
         // checked exception.
         return(packetBuffer.toString().getBytes("US-ASCII"));
      }
      catch (UnsupportedEncodingException throwable)
      {
         throw new BiNuException(ErrorCodes.ERROR_ENCODING_NOT_SUPPORTED);
      }
   }
   
   /** Marshals reset event. */
   public static synchronized byte[] marshalResetCommand(int command,int parameters) throws BiNuException
   {
      ByteBufferWriter writer = ByteBufferWriter.getInstance();

      initialiseWriter(RESET_NOTIFICATION,writer);
      // 3 + 4 bits after the code make 11 bits, padded to the 2 bytes of
      // PKT_LEN_RESET_NOTIFICATION.
      writer.writeBits(command,3); // RESET_COMMAND
      writer.writeBits(parameters,4); // RESET_PARAMETERS
      return(writer.getBytes());
   }

   /** Marshals a value list of resources to fetch from the server. */
   public static synchronized byte[] marshalResourceRequest(int resourceType,int count,short[] urnIds) throws BiNuException
   {
      // Delegates with COMPAT_FF 0; the nested synchronized call re-enters the class lock it
      // already holds, so it does not block.
      return(marshalResourceRequest(resourceType,count,urnIds,false));
   }
   
   /** Marshals a flagged list of  value stream resources to fetch from the server. */
   public static synchronized byte[] marshalResourceRequest(int resourceType,int count,short[] urnIds,boolean accurateMetric) throws BiNuException
   {
      // count must be 1 to urnIds.length, and only the first count ids are sent; a count of 0 or
      // less is rejected before urnIds is read, while a null urnIds with a positive count raises
      // NullPointerException.
      if (count<=0 || count>urnIds.length) throw new BiNuException(ErrorCodes.ERROR_INVALID_RESOURCE_REQUEST);
      ByteBufferWriter writer = ByteBufferWriter.getInstance();
      initialiseWriter(RESOURCE_REQUEST,writer);
      writer.writeBits(resourceType,3); // TYPE_ID
      writer.writeBits((accurateMetric==true?1:0),1); // COMPAT_FF
      writer.writeBits(count,8); // COUNT
      // Each id takes 16 bits after the 2-byte header, e.g. count 3 gives 2 + 6 = 8 bytes.
      for (int i=0;i<count;i++)
      writer.writeBits(urnIds[i],16);
      return(writer.getBytes());
   }

   /** Marshals page size event. */
   public static synchronized byte[] marshalSizeChangedEvent(int width,int height) throws BiNuException
   {
      ByteBufferWriter writer = ByteBufferWriter.getInstance();

      initialiseWriter(SIZE_CHANGED,writer);
      // Each side gets 12 bits, 0 to 4095; the 28 bits round up to 4 bytes.
      writer.writeBits(width,12); // DESIRED_WIDTH
      writer.writeBits(height,12); // DESIRED_HEIGHT
      return(writer.getBytes());
   }

   /** Marshals resource cache statistics. */
   public static synchronized byte[] marshalStatisticsSet(int[][] statArray) throws BiNuException
   {
      ByteBufferWriter writer = ByteBufferWriter.getInstance();
      int count = 0;
      int[] statistics = null;

      initialiseWriter(STATISTICS_SET,writer);
      // The count comes from the array length, so every row is sent; each row needs at least 2
      // ints, id then value, e.g. 3 rows give 2 + 3 * 4 = 14 bytes.
      count=statArray.length;
      writer.writeBits(0,4); // FEATURES
      writer.writeBits(count,8); // COUNT
      for (int i=0;i<count;i++)
      {
         statistics=statArray[i];
         writer.writeBits(statistics[0],8); // STATISTIC_ID
         writer.writeBits(statistics[1],24); // STATISTIC_VALUE
      }
      return(writer.getBytes());
   }

   /** Marshals status of master resources. */
   public static synchronized byte[] marshalStatus(int dictionaryVer,long[] needHeap) throws BiNuException
   {
      ByteBufferWriter writer = ByteBufferWriter.getInstance();

      initialiseWriter(STATUS,writer);
      // Only 3 bits of version; alignment makes a 1-byte header, and the eight longs bring the
      // packet to 65 bytes.
      writer.writeBits(dictionaryVer,3); // DICTIONARY_VER
      writer.byteAlign();
      // NEED_HEAP
      writer.writeLong(needHeap[0]); // XSLSTMT
      writer.writeLong(needHeap[1]); // XSLTSET
      writer.writeLong(needHeap[2]); // GLOBALS
      writer.writeLong(needHeap[3]); // GLYPHS
      writer.writeLong(needHeap[4]); // LOCALES
      writer.writeLong(needHeap[5]); // JSONSTR
      writer.writeLong(needHeap[6]); // BINARIES
      writer.writeLong(needHeap[7]); // OTHER_RESOURCES

      return(writer.getBytes());
   }

   /** Marshals execution payload for text and Boolean field control. */
   public static synchronized byte[] marshalTextEntrySubmission(int formId,boolean bigEntry,byte[] packStats,String[] values) throws BiNuException
   {
      ByteBufferWriter writer = ByteBufferWriter.getInstance();
      int valueChars = 0;
      int valuesCount = 0;

      initialiseWriter(TEXT_ENTRY_SUBMISSION,writer);
      // A null array sends count 0; the 3-bit field holds counts 0 to 7.
      valuesCount=(values!=null?values.length:0);
      writer.writeBits((bigEntry==true?1:0),1); // COMBINE
      writer.writeBits(valuesCount,3); // PACK_CHARS_COUNT
      // The packStats entries follow in 4 bits each, then the header is padded to a byte; a null
      // array adds nothing.
      writer.writeBits(formId,16); // FORM_ID
      // PACK_CHARS
      if (packStats!=null)
         for (int i=0;i<packStats.length;i++)
         writer.writeBits(packStats[i],4); // PACK_STATS:4
      // SIZE
      writer.byteAlign();
      // SUBMISSION_SIZE
      for (int i=0;i<valuesCount;i++)
      {
         // Nulls are rejected in this first pass, before any string bytes are written, so the
         // second loop never meets one.
         if (values[i]==null) throw new BiNuException(ErrorCodes.ERROR_INVALID_TEXT_ENTRY_VALUE);
         try
         {
            // Unlike the other packets, these 16-bit length fields hold UTF-8 byte counts, not
            // characters, e.g. "é" gives 2.
            writer.writeBits(values[i].getBytes("UTF-8").length,16); // CHARS
         }
         catch (UnsupportedEncodingException throwable)
         {
            throw new BiNuException(ErrorCodes.ERROR_BAD_DATA_ENCODING);
         }
      }
      valueChars=0;
      // The values' bytes follow all the length fields, in the same order and untrimmed, with -1
      // so none is cut.
      for (int i=0;i<valuesCount;i++)
      valueChars=valueChars+addStringBytes(values[i],writer,ErrorCodes.ERROR_BAD_DATA_ENCODING,-1); // SUBMISSION_STRING_VALUES:BYTES
      return(writer.getBytes());
   }
}
