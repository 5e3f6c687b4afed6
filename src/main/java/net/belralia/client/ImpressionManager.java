package net.belralia.client;

import java.util.HashMap;
import java.util.HashSet;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPImgSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPRawTextPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

/**
 * Works out what the impression on screen still lacks: its segments (with replacement and scroll
 * area children), the dictionary of each display segment that indexes one, and the glyphs and
 * payloads its glyph, image and raw text packets name. Missing ids are handed out by the
 * get*Requests calls until the engine reports them sent (onRequested), so an id handed out but
 * not sent is handed out again.
 */
public class ImpressionManager
{
	static final int SEGMENTS = 0;
	static final int DICTIONARIES = 1;
	static final int GLYPHS = 2;
	static final int PAYLOADS = 3;

	// Ids per request packet (the count field is 8 bits); the rest follow in the next pass.
	private static final int MAX_IDS_PER_REQUEST = 64;

	// Worked-out references are dropped beyond this many segments.
	private static final int MAX_KNOWN_SEGMENTS = 512;

	/**
	 * What a display segment's artifacts refer to. Glyph and image references are dictionary
	 * indices, or -(id + 1) for an id given inline.
	 */
	private static final class References
	{
		int[] glyphs;
		int[] images;
		int[] texts;
	}

	private IEngine engine;
	private UIEngine uiEngine;
	private Impression impression;

	private HashSet<Integer>[] missing;
	private HashSet<Integer>[] requested;
	// Dictionaries asked for again because an index lay beyond their end (once per page).
	private HashSet<Integer> refetchedDictionaries = new HashSet<Integer>();
	private HashMap<SegmentBase, References> references = new HashMap<SegmentBase, References>();
	// Replaceable segments whose time to live has ended, until they come again.
	private HashSet<Integer> expired = new HashSet<Integer>();

	@SuppressWarnings("unchecked")
	public ImpressionManager(IEngine aEngine, UIEngine aUIEngine)
	{
		engine = aEngine;
		uiEngine = aUIEngine;
		missing = new HashSet[4];
		requested = new HashSet[4];
		for (int i = 0; i < 4; i++)
		{
			missing[i] = new HashSet<Integer>();
			requested[i] = new HashSet<Integer>();
		}
		if (aEngine instanceof Engine)
		{
			((Engine)aEngine).setImpressionManager(this);
		}
	}

	public void onNewImpression(Impression aImpression) throws BiNuException
	{
		boolean pending;
		synchronized (this)
		{
			impression = aImpression;
			clear();
			scan();
			pending = hasPending();
		}
		if (pending)
		{
			uiEngine.onResourceRequestAdded();
		}
	}

	public synchronized void reset()
	{
		impression = null;
		clear();
		references.clear();
	}

	public SegmentBase getSegment(int aId)
	{
		return engine.getSegment(aId);
	}

	public short[] getSegmentRequests(int[] aLength)
	{
		return pending(SEGMENTS, aLength);
	}

	public short[] getDictionaryRequests(int[] aLength)
	{
		return pending(DICTIONARIES, aLength);
	}

	public short[] getGlyphRequests(int[] aLength)
	{
		return pending(GLYPHS, aLength);
	}

	public short[] getPayloadRequests(int[] aLength)
	{
		return pending(PAYLOADS, aLength);
	}

	/**
	 * A replaceable segment's time to live has ended: it is missing wherever it is used.
	 */
	public void onSegmentExpired(int aId) throws BiNuException
	{
		boolean pending;
		synchronized (this)
		{
			expired.add(aId);
			scan();
			pending = hasPending();
		}
		if (pending)
		{
			uiEngine.onResourceRequestAdded();
		}
	}

	/**
	 * The engine has sent a request for these ids.
	 */
	synchronized void onRequested(int aKind, short[] aIds, int aCount)
	{
		for (int i = 0; i < aCount && i < aIds.length; i++)
		{
			requested[aKind].add(aIds[i] & 0xFFFF);
		}
	}

	public boolean onSegmentReceived(int aId) throws BiNuException
	{
		return received(SEGMENTS, aId);
	}

	public boolean onDictionaryReceived(int aId) throws BiNuException
	{
		return received(DICTIONARIES, aId);
	}

	public boolean onGlyphReceived(int aId) throws BiNuException
	{
		return received(GLYPHS, aId);
	}

	public boolean onImageReceived(int aId) throws BiNuException
	{
		return received(PAYLOADS, aId);
	}

	public boolean onPayloadReceived(int aId) throws BiNuException
	{
		return received(PAYLOADS, aId);
	}

	/**
	 * True when the page on screen was waiting for the id; its needs are then worked out again,
	 * as the new item may name further items.
	 */
	private boolean received(int aKind, int aId) throws BiNuException
	{
		boolean waited;
		boolean pending = false;
		synchronized (this)
		{
			requested[aKind].remove(aId);
			if (aKind == SEGMENTS)
			{
				expired.remove(aId);
			}
			waited = missing[aKind].contains(aId);
			if (waited)
			{
				scan();
				pending = hasPending();
			}
		}
		if (pending)
		{
			uiEngine.onResourceRequestAdded();
		}
		return waited;
	}

	private synchronized short[] pending(int aKind, int[] aLength)
	{
		short[] ids = new short[Math.min(missing[aKind].size(), MAX_IDS_PER_REQUEST)];
		int count = 0;
		for (Integer id : missing[aKind])
		{
			if (count == ids.length)
			{
				break;
			}
			if (!requested[aKind].contains(id))
			{
				ids[count++] = (short)id.intValue();
			}
		}
		aLength[0] = count;
		return ids;
	}

	private boolean hasPending()
	{
		for (int kind = 0; kind < 4; kind++)
		{
			for (Integer id : missing[kind])
			{
				if (!requested[kind].contains(id))
				{
					return true;
				}
			}
		}
		return false;
	}

	private void clear()
	{
		for (int i = 0; i < 4; i++)
		{
			missing[i].clear();
			requested[i].clear();
		}
		refetchedDictionaries.clear();
		if (references.size() > MAX_KNOWN_SEGMENTS)
		{
			references.clear();
		}
	}

	// Working out what is missing

	private void scan() throws BiNuException
	{
		for (int i = 0; i < 4; i++)
		{
			missing[i].clear();
		}
		if (impression != null)
		{
			scanList(impression.getSegmentInfo(), new HashSet<Integer>());
		}
	}

	private void scanList(int[] aList, HashSet<Integer> aVisited) throws BiNuException
	{
		if (aList == null)
		{
			return;
		}
		for (int i = 1; i < aList.length; i += Utilities.SEGMENT_ENTRY_SIZE)
		{
			scanSegment(aList[i], aVisited);
		}
	}

	private void scanSegment(int aId, HashSet<Integer> aVisited) throws BiNuException
	{
		if (!aVisited.add(aId))
		{
			return;
		}
		SegmentBase segment = engine.getSegment(aId);
		if (segment == null || expired.contains(aId))
		{
			// an expired one is still drawn until it comes again
			missing[SEGMENTS].add(aId);
		}
		if (segment instanceof ReplaceableSegment)
		{
			scanSegment(((ReplaceableSegment)segment).iReplacementSegId, aVisited);
		}
		else if (segment instanceof ScrollArea)
		{
			scanList(((ScrollArea)segment).iSegs, aVisited);
		}
		else if (segment instanceof DisplaySegment)
		{
			scanArtifacts(segment);
		}
	}

	private void scanArtifacts(SegmentBase aSegment) throws BiNuException
	{
		References refs = references.get(aSegment);
		if (refs == null)
		{
			refs = findReferences(aSegment);
			references.put(aSegment, refs);
		}

		PUPDictPacket dictionary = null;
		if (refs.glyphs.length + refs.images.length > 0)
		{
			dictionary = engine.getDictionary(aSegment.dictionaryId);
			if (dictionary == null)
			{
				missing[DICTIONARIES].add(aSegment.dictionaryId);
			}
		}

		Engine store = (Engine)engine;
		for (int ref : refs.glyphs)
		{
			int id = resolve(ref, dictionary, aSegment.dictionaryId);
			if (id >= 0 && store.getGlyph(id) == null)
			{
				missing[GLYPHS].add(id);
			}
		}
		for (int ref : refs.images)
		{
			int id = resolve(ref, dictionary, aSegment.dictionaryId);
			if (id >= 0 && !store.hasImage(id))
			{
				missing[PAYLOADS].add(id);
			}
		}
		for (int id : refs.texts)
		{
			if (engine.getPayload(id) == null)
			{
				missing[PAYLOADS].add(id);
			}
		}
	}

	/**
	 * The id a reference names, or -1 while the dictionary it needs is missing or too short
	 * (the dictionary is then asked for again, once per page).
	 */
	private int resolve(int aRef, PUPDictPacket aDictionary, int aDictionaryId)
	{
		if (aRef < 0)
		{
			return -aRef - 1;
		}
		if (aDictionary == null)
		{
			return -1;
		}
		int[] ids = aDictionary.iImgIds;
		if (aRef < ids.length)
		{
			return ids[aRef];
		}
		boolean first = refetchedDictionaries.add(aDictionaryId);
		if (first)
		{
			requested[DICTIONARIES].remove(aDictionaryId);
		}
		if (first || requested[DICTIONARIES].contains(aDictionaryId))
		{
			missing[DICTIONARIES].add(aDictionaryId);
		}
		return -1;
	}

	private static References findReferences(SegmentBase aSegment) throws BiNuException
	{
		int[] glyphs = new int[0];
		int[] images = new int[0];
		int[] texts = new int[0];
		for (PUPRawPacket raw : aSegment.getRawPackets())
		{
			if (raw == null || raw.iTypeCode != PUPPacket.ARTIFACT)
			{
				continue;
			}
			ByteBuf buf = MainPool.getByteBuffer();
			try
			{
				buf.initialise(raw.getBytes());
				switch (raw.iSubType)
				{
					case PUPPacket.ARTIFACT_GLYPH_SEQ:
						PUPGlyphSeqPacket glyphSeq = new PUPGlyphSeqPacket();
						glyphSeq.initialise(buf);
						glyphs = append(glyphs, indexRefs(glyphSeq.iGlyphIndicesBuff.iBytes, glyphSeq.iNum));
						glyphSeq.reset();
						break;

					case PUPPacket.ARTIFACT_IMAGE_SEQ:
						// Own instance: the one raw.inflate() fills is shared with the drawing.
						PUPImgSeqPacket imageSeq = new PUPImgSeqPacket();
						imageSeq.initialise(buf);
						images = append(images, indexRefs(imageSeq.iImageIndices, imageSeq.iNum));
						break;

					case PUPPacket.ARTIFACT_RAW_TEXT_SEQ:
						texts = append(texts, PUPRawTextPacket.makeNoPeek(buf).iPayloadIds);
						break;

					default:
						break;
				}
			}
			finally
			{
				MainPool.returnByteBuffer(buf);
			}
		}
		References refs = new References();
		refs.glyphs = glyphs;
		refs.images = images;
		refs.texts = texts;
		return refs;
	}

	/**
	 * aCount index bytes; 0xFF is followed by a 16-bit inline id.
	 */
	private static int[] indexRefs(byte[] aBytes, int aCount)
	{
		int[] refs = new int[aCount];
		int j = 0;
		for (int i = 0; i < aCount; i++)
		{
			int index = aBytes[j++] & 0xFF;
			if (index == 0xFF)
			{
				refs[i] = -(((aBytes[j] & 0xFF) << 8 | (aBytes[j + 1] & 0xFF)) + 1);
				j += 2;
			}
			else
			{
				refs[i] = index;
			}
		}
		return refs;
	}

	private static int[] append(int[] aFirst, int[] aSecond)
	{
		if (aFirst.length == 0)
		{
			return aSecond;
		}
		int[] all = new int[aFirst.length + aSecond.length];
		System.arraycopy(aFirst, 0, all, 0, aFirst.length);
		System.arraycopy(aSecond, 0, all, aFirst.length, aSecond.length);
		return all;
	}
}
