package pageserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Part of the stand-in for the page server: reads the pages file and lays each page out, for the
 * screen width a client logged in with, as the packets the client asks for (impressions, segments,
 * dictionaries, glyphs, payloads). Every page is a column of segments at absolute positions: a title
 * bar, then one segment per directive. Links get logical keys 1-9, 0, 19-23 in order (the digit is
 * shown before the label); the impression carries their key map and focus areas. Key 12 (menu key)
 * opens the page's pop-up menu. Artifact coordinates are relative to their segment; scroll area
 * children are relative to the scroll area.
 */
final class Site
{
	static final int MARGIN = 4, PAD = 3, TEXT = 0, LINK = 0006, TITLE = 0777, TITLE_BG = 0125, RAW = 0020, ZIPPED = 0400, FRESH = 0773;
	/** KEYMAP_TARGET_IMPRESSION, _SEGMENT, _ACTION. */
	static final int IMP = 0, SEG = 1, ACT = 2;
	private static final int[] KEYS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 19, 20, 21, 22, 23};
	private static final List<String> FIELDS = List.of("text", "number", "decimal", "phone", "email", "url", "date", "time", "datetime");

	static final class Page
	{
		int id;
		String name, title;
		boolean form, packed;
		final List<String[]> lines = new ArrayList<>();
	}

	/** A page laid out for one width: its impression stream and the audio payload sent with it. */
	static final class Built
	{
		byte[] bytes;
		int audio = -1;
	}

	private record Replaceable(String text, int width, int ttl, int[] count)
	{
	}

	/** State of one page build: segment list, focus areas, key map and pen position. */
	private static final class Ctx
	{
		final int w;
		final boolean packed;
		final List<int[]> segs = new ArrayList<>(), areas = new ArrayList<>();
		final Map<Integer, int[]> nav = new TreeMap<>();
		int y, keysUsed, audio = -1;

		Ctx(int aWidth, boolean aPacked)
		{
			w = aWidth;
			packed = aPacked;
		}

		int nextKey()
		{
			return keysUsed < KEYS.length ? KEYS[keysUsed++] : -1;
		}
	}

	final Map<Integer, Page> pages = new LinkedHashMap<>();
	/** Form page id -> field labels ("*" before a secure field's label). */
	final Map<Integer, String[]> forms = new ConcurrentHashMap<>();
	/** Action segment id -> its label. */
	final Map<Integer, String> actions = new ConcurrentHashMap<>();
	private final Map<Integer, Map<Integer, Built>> layouts = new HashMap<>();
	/** Answer page id -> its directives, to lay it out again for another width. */
	private final Map<Integer, Page> answers = new HashMap<>();
	private final Map<Integer, byte[]> segments = new HashMap<>(), dictionaries = new HashMap<>(), glyphs = new HashMap<>();
	private final Map<Integer, List<byte[]>> payloads = new HashMap<>();
	private final Map<String, Integer> media = new HashMap<>();
	private final Map<Integer, int[]> kids = new HashMap<>();
	private final Map<Integer, Replaceable> replaceables = new HashMap<>();
	private final Set<Integer> packed = new HashSet<>();
	/** Segment ids 1-2999 for pages, 3000-4095 (reused in turn) for answers and replacements. */
	private int nextSegment = 1, nextTransient = 3000, nextPayload = 1, nextDynamic = 3000;
	private boolean transientIds;

	Site(File aFile) throws IOException
	{
		Page p = null;
		int n = 0;
		for (String raw : Files.readAllLines(aFile.toPath(), StandardCharsets.UTF_8))
		{
			n++;
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#"))
			{
				continue;
			}
			String[] w = line.split("\\s+", 2);
			String rest = w.length > 1 ? w[1] : "";
			if (w[0].equals("page") || w[0].equals("form"))
			{
				String[] h = rest.split("\\s+", 3);
				p = new Page();
				p.id = h.length == 3 && h[0].matches("\\d{1,4}") ? Integer.parseInt(h[0]) : -1;
				if (p.id < 1 || p.id >= 3000 || pages.containsKey(p.id))
				{
					throw new IOException(aFile + ":" + n + ": expected '" + w[0] + " <unique id 1-2999> <name> <title>'");
				}
				p.name = h[1];
				p.title = h[2];
				p.form = w[0].equals("form");
				pages.put(p.id, p);
			}
			else if (p == null)
			{
				throw new IOException(aFile + ":" + n + ": directive before the first page");
			}
			else if (w[0].equals("packed"))
			{
				p.packed = true;
			}
			else
			{
				p.lines.add(new String[] {w[0], rest});
			}
		}
		if (pages.isEmpty())
		{
			throw new IOException(aFile + ": no pages");
		}
		for (Page q : pages.values())
		{
			try
			{
				build(q, 240, false);
			}
			catch (RuntimeException e)
			{
				throw new IOException(aFile + ": page " + q.id + ": " + e.getMessage(), e);
			}
		}
	}

	int home()
	{
		return pages.keySet().iterator().next();
	}

	/** The page a login names (its name or id, after the last '/'), else the first page. */
	int startPage(String aName)
	{
		String s = aName == null ? "" : aName.trim();
		s = s.substring(s.lastIndexOf('/') + 1);
		for (Page p : pages.values())
		{
			if (p.name.equals(s) || String.valueOf(p.id).equals(s))
			{
				return p.id;
			}
		}
		return home();
	}

	synchronized Built impression(int aWidth, int aId)
	{
		Map<Integer, Built> m = layouts.computeIfAbsent(aWidth, k -> new HashMap<>());
		Built b = m.get(aId);
		if (b == null)
		{
			Page p = pages.containsKey(aId) ? pages.get(aId) : answers.get(aId);
			if (p == null)
			{
				p = page(aId, "Page not found", "text", "There is no page " + aId + " on this server.", "link", home() + " Start page");
			}
			b = build(p, aWidth, p.name == null);
			m.put(aId, b);
		}
		return b;
	}

	/** Lays out a page made by the server (answers); it expires on use. Returns its id. */
	synchronized int dynamic(int aWidth, String aTitle, String... aDirectives)
	{
		int id = nextDynamic;
		nextDynamic = id == 4095 ? 3000 : id + 1;
		transientIds = true;
		try
		{
			Page p = page(id, aTitle, aDirectives);
			answers.put(id, p);
			layouts.values().forEach(m -> m.remove(id));
			layouts.computeIfAbsent(aWidth, k -> new HashMap<>()).put(id, build(p, aWidth, true));
		}
		finally
		{
			transientIds = false;
		}
		return id;
	}

	private static Page page(int aId, String aTitle, String... aDirectives)
	{
		Page p = new Page();
		p.id = aId;
		p.title = aTitle;
		for (int i = 0; i < aDirectives.length; i += 2)
		{
			p.lines.add(new String[] {aDirectives[i], aDirectives[i + 1]});
		}
		return p;
	}

	/** The segment stream for a request; scroll areas bring their children, replaceables a fresh replacement. */
	synchronized byte[] segment(int aId)
	{
		Replaceable r = replaceables.get(aId);
		if (r != null)
		{
			int n = ++r.count[0];
			transientIds = true;
			int[] k = textSegment(List.of(r.text + " #" + n + " at " + LocalTime.now().withNano(0)), 0, TEXT, FRESH, r.width, false);
			transientIds = false;
			return concat(List.of(Pup.replaceable(aId, k[0], r.ttl), Pup.end(7, aId, 0), segments.get(k[0])));
		}
		byte[] b = segments.get(aId);
		if (b == null)
		{
			return null;
		}
		List<byte[]> all = new ArrayList<>(List.of(b));
		for (int k : kids.getOrDefault(aId, new int[0]))
		{
			all.add(segments.get(k));
		}
		b = concat(all);
		return packed.contains(aId) ? concat(Pup.payload(payloadId(), 9, Pup.zip(b), 0, 0)) : b;
	}

	synchronized byte[] glyph(int aId)
	{
		return glyphs.computeIfAbsent(aId, Pup::glyph);
	}

	synchronized byte[] dictionary(int aId)
	{
		return dictionaries.get(aId);
	}

	synchronized List<byte[]> payload(int aId)
	{
		return payloads.get(aId);
	}

	static byte[] concat(List<byte[]> aParts)
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		for (byte[] b : aParts)
		{
			bo.writeBytes(b);
		}
		return bo.toByteArray();
	}

	static List<String> wrap(String aText, int aFont, int aWidth)
	{
		List<String> lines = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String word : aText.trim().split("\\s+"))
		{
			if (line.length() > 0 && Pup.width(aFont, line + " " + word) > aWidth)
			{
				lines.add(line.toString());
				line.setLength(0);
			}
			line.append(line.length() > 0 ? " " : "").append(word);
		}
		lines.add(line.toString());
		return lines;
	}

	private int segmentId()
	{
		if (transientIds)
		{
			int id = nextTransient;
			nextTransient = id == 4095 ? 3000 : id + 1;
			return id;
		}
		int id = nextSegment;
		nextSegment = id == 2999 ? 1 : id + 1;
		return id;
	}

	private int payloadId()
	{
		int id = nextPayload;
		nextPayload = id % 65535 + 1;
		return id;
	}

	private int media(String aKey, int aType, Supplier<byte[]> aData, int aWidth, int aHeight)
	{
		Integer id = media.get(aKey);
		if (id == null)
		{
			id = payloadId();
			media.put(aKey, id);
			payloads.put(id, Pup.payload(id, aType, aData.get(), aWidth, aHeight));
		}
		return id;
	}

	private void store(int aId, byte[] aStart, List<byte[]> aParts, int aKind, boolean aPacked)
	{
		List<byte[]> all = new ArrayList<>(List.of(aStart));
		all.addAll(aParts);
		all.add(Pup.end(aKind, aId, 0));
		segments.put(aId, concat(all));
		if (aPacked)
		{
			packed.add(aId);
		}
		else
		{
			packed.remove(aId);
		}
	}

	/** A display segment of glyph text lines with its dictionary; returns {id, height}. */
	private int[] textSegment(List<String> aLines, int aFont, int aColour, int aBackground, int aWidth, boolean aPacked)
	{
		int id = segmentId();
		int lh = Pup.lineHeight(aFont);
		int h = aLines.size() * lh + 2 * PAD;
		List<Integer> dict = new ArrayList<>();
		Map<Integer, Integer> index = new HashMap<>();
		List<byte[]> arts = new ArrayList<>();
		if (aBackground >= 0)
		{
			arts.add(Pup.rect(0, 0, aWidth, h, aBackground));
		}
		for (int i = 0; i < aLines.size(); i++)
		{
			String line = aLines.get(i);
			int x = MARGIN;
			for (int from = 0; from < line.length(); from += 63)
			{
				String part = line.substring(from, Math.min(line.length(), from + 63));
				int[] seq = new int[part.length()];
				for (int k = 0; k < seq.length; k++)
				{
					int g = Pup.glyphId(aFont, part.charAt(k));
					Integer ix = index.get(g);
					if (ix == null && dict.size() < 255)
					{
						ix = dict.size();
						index.put(g, ix);
						dict.add(g);
					}
					seq[k] = ix != null ? ix : g << 8 | 255;
				}
				arts.add(Pup.glyphAttrs(x, PAD + i * lh, lh, aColour));
				arts.add(Pup.glyphSeq(seq));
				x += Pup.width(aFont, part);
			}
		}
		dictionaries.put(id, Pup.dictionary(id, dict));
		store(id, Pup.display(id, id, aWidth, h, arts.size()), arts, 1, aPacked);
		return new int[] {id, h};
	}

	/** A display segment holding one artifact (image or raw text) and an empty dictionary. */
	private void artifactSegment(Ctx c, byte[] aArtifact, int aHeight)
	{
		int id = segmentId();
		dictionaries.put(id, Pup.dictionary(id, List.of()));
		store(id, Pup.display(id, id, c.w, aHeight, 1), List.of(aArtifact), 1, c.packed);
		place(c, 0, new int[] {id, aHeight});
	}

	private static void place(Ctx c, int aSubType, int[] aSegment)
	{
		c.segs.add(new int[] {aSubType, aSegment[0], 0, c.y});
		c.y += aSegment[1];
	}

	/** A focusable text line; aTarget -1 makes it a segment action on itself. */
	private void link(Ctx c, String aLabel, int aType, int aTarget)
	{
		int key = c.nextKey();
		int[] s = textSegment(wrap(key >= 0 && key <= 9 ? key + " " + aLabel : aLabel, 0, c.w - 2 * MARGIN), 0, LINK, -1, c.w, c.packed);
		if (aTarget < 0)
		{
			aTarget = s[0];
			actions.put(s[0], aLabel);
		}
		if (key >= 0)
		{
			c.nav.put(key, new int[] {aType, aTarget});
			c.areas.add(new int[] {key, 0, c.y, c.w, s[1]});
		}
		place(c, 0, s);
	}

	private int[] target(String aName)
	{
		switch (aName)
		{
			case "close":
				return new int[] {ACT, 0};
			case "exit":
				return new int[] {ACT, 1};
			case "back":
				return new int[] {ACT, 2};
			default:
				return new int[] {IMP, resolve(aName)};
		}
	}

	private int resolve(String aName)
	{
		for (Page p : pages.values())
		{
			if (aName.equals(p.name) || aName.equals(String.valueOf(p.id)))
			{
				return p.id;
			}
		}
		if (aName.matches("\\d{1,4}"))
		{
			return Integer.parseInt(aName);
		}
		throw new IllegalArgumentException("unknown page " + aName);
	}

	private Built build(Page p, int aWidth, boolean aExpires)
	{
		Built b = new Built();
		List<byte[]> out = new ArrayList<>();
		if (p.form)
		{
			out.add(Pup.impression(p.id, aExpires, List.of(new int[] {0, form(p), 0, 0})));
			out.add(Pup.end(0, p.id, 16));
			b.bytes = concat(out);
			return b;
		}
		Ctx c = new Ctx(aWidth, p.packed);
		int tw = aWidth - 2 * MARGIN;
		place(c, 0, textSegment(wrap(p.title, 1, tw), 1, TITLE, TITLE_BG, aWidth, c.packed));
		for (String[] l : p.lines)
		{
			String[] a = l[1].split("\\s+", 2);
			String rest = a.length > 1 ? a[1] : "";
			switch (l[0])
			{
				case "text":
					place(c, 0, textSegment(wrap(l[1], 0, tw), 0, TEXT, -1, aWidth, c.packed));
					break;
				case "link":
					link(c, rest, IMP, resolve(a[0]));
					break;
				case "browser":
				case "phone":
				case "sms":
				case "exit":
					boolean exit = l[0].equals("exit");
					int ext = segmentId();
					store(ext, Pup.external(ext, exit ? 1 : l[0].equals("browser") ? 0 : l[0].equals("phone") ? 3 : 4, exit ? null : a[0]), List.of(), 6, false);
					c.segs.add(new int[] {0, ext, 0, 0});
					link(c, exit ? l[1] : rest, SEG, ext);
					break;
				case "action":
					link(c, l[1], SEG, -1);
					break;
				case "back":
					link(c, l[1], ACT, 2);
					break;
				case "image":
					String[] s = rest.isEmpty() ? new String[] {"120", "80"} : rest.split("\\s+");
					int iw = Math.min(Math.min(Integer.parseInt(s[0]), 511), tw);
					int ih = Math.min(Integer.parseInt(s[1]), 511);
					if (!List.of("png", "jpeg", "bigpng").contains(a[0]))
					{
						throw new IllegalArgumentException("image kind must be png, jpeg or bigpng");
					}
					int img = media(a[0] + iw + "x" + ih, a[0].equals("jpeg") ? 1 : 2, () -> Pup.image(a[0], iw, ih), iw, ih);
					artifactSegment(c, Pup.imageSeq(MARGIN, PAD, img), ih + 2 * PAD);
					break;
				case "rawtext":
				case "ziptext":
					boolean zip = l[0].equals("ziptext");
					byte[] t = Pup.utf8(l[1]);
					int rw = Math.min(tw, 511);
					int rh = Math.min((wrap(l[1], 0, rw).size() + 1) * Pup.lineHeight(0), 511);
					int pay = media(l[0] + l[1], zip ? 4 : 3, () -> zip ? Pup.zip(t) : t, 0, 0);
					artifactSegment(c, Pup.rawText(MARGIN, PAD, rw, rh, zip ? ZIPPED : RAW, pay), rh + 2 * PAD);
					break;
				case "scroll":
					scroll(c, Integer.parseInt(a[0]), rest);
					break;
				case "replace":
					int rid = segmentId();
					replaceables.put(rid, new Replaceable(rest, aWidth, Math.min(Integer.parseInt(a[0]), 63), new int[1]));
					place(c, 2, new int[] {rid, Pup.lineHeight(0) + 2 * PAD});
					break;
				case "menu":
					menu(c, l[1]);
					break;
				case "audio":
					c.audio = media("tone", 6, Pup::tone, 0, 0);
					break;
				default:
					throw new IllegalArgumentException("unknown directive " + l[0]);
			}
		}
		if (c.areas.size() > 15)
		{
			throw new IllegalArgumentException("more than 15 focusable lines");
		}
		out.add(Pup.impression(p.id, aExpires, c.segs));
		if (!c.nav.isEmpty())
		{
			out.add(Pup.navMap(c.nav));
			out.add(Pup.geometry(p.id, c.areas));
		}
		out.add(Pup.end(0, p.id, 0));
		b.bytes = concat(out);
		b.audio = c.audio;
		return b;
	}

	/**
	 * Scroll area of aLines one-line children, four visible, with a scroll bar at its right.
	 * "<text>; <line>=<target>; ..." makes those lines links, each with its key map and area (where
	 * it lies before scrolling) in its own segment; the area is then focused through its links.
	 */
	private void scroll(Ctx c, int aLines, String aSpec)
	{
		if (aLines < 1 || aLines > 127)
		{
			throw new IllegalArgumentException("scroll takes 1-127 lines");
		}
		String[] parts = aSpec.split(";");
		Map<Integer, Integer> links = new HashMap<>();
		for (int i = 1; i < parts.length; i++)
		{
			String[] kv = parts[i].split("=", 2);
			links.put(Integer.parseInt(kv[0].trim()), resolve(kv[1].trim()));
		}
		int areaWidth = c.w - 8;
		int[] ids = new int[aLines];
		List<int[]> list = new ArrayList<>();
		int sh = 0;
		for (int i = 0; i < aLines; i++)
		{
			Integer target = links.get(i + 1);
			int key = target == null ? -1 : c.nextKey();
			String line = (key >= 0 && key <= 9 ? key + " " : "") + parts[0].trim() + " " + (i + 1);
			int[] s = textSegment(List.of(line), 0, target == null ? TEXT : LINK, -1, areaWidth, c.packed);
			sh = s[1];
			ids[i] = s[0];
			list.add(new int[] {0, s[0], 0, i * sh});
			if (key >= 0)
			{
				byte[] b = segments.get(s[0]), end = Pup.end(1, s[0], 0);
				segments.put(s[0], concat(List.of(Arrays.copyOf(b, b.length - end.length), Pup.navMap(Map.of(key, new int[] {IMP, target})),
					Pup.geometry(s[0], List.of(new int[] {key, 0, c.y + i * sh, areaWidth, sh})), end)));
			}
		}
		int vis = Math.min(aLines, 4) * sh;
		int id = segmentId();
		store(id, Pup.scrollArea(id, areaWidth, vis, sh, aLines * sh, list), List.of(), 4, c.packed);
		kids.put(id, ids);
		int bar = segmentId();
		store(bar, Pup.scrollBar(bar, 4, vis, 0, vis * vis / (aLines * sh)), List.of(), 5, c.packed);
		c.segs.add(new int[] {0, bar, c.w - 6, c.y});
		int key = links.isEmpty() ? c.nextKey() : -1;
		if (key >= 0)
		{
			c.areas.add(new int[] {key, 0, c.y, areaWidth, vis});
		}
		place(c, 0, new int[] {id, vis + PAD});
	}

	/** "menu Label; target=Item; ..." : a pop-up menu on key 12 and a line that opens it. */
	private void menu(Ctx c, String aSpec)
	{
		String[] parts = aSpec.split(";");
		String[] items = new String[parts.length - 1];
		Map<Integer, int[]> nav = new TreeMap<>();
		for (int i = 1; i < parts.length && i <= 24; i++)
		{
			String[] kv = parts[i].split("=", 2);
			items[i - 1] = kv[1].trim();
			nav.put(i - 1, target(kv[0].trim()));
		}
		int id = segmentId();
		store(id, Pup.menu(id, items), List.of(Pup.navMap(nav)), 2, c.packed);
		c.segs.add(new int[] {1, id, 0, 0});
		c.nav.put(12, new int[] {SEG, id});
		link(c, parts[0].trim(), SEG, id);
	}

	/** The text entry segment of a form page; returns its id. */
	private int form(Page p)
	{
		List<byte[]> fields = new ArrayList<>();
		List<String> names = new ArrayList<>();
		String nav = "Cancel", act = "Submit", msg = null;
		for (String[] l : p.lines)
		{
			switch (l[0])
			{
				case "field":
					String[] a = l[1].split("\\s+", 2);
					String[] nv = (a.length > 1 ? a[1] : "").split("=", 2);
					String type = a[0].replace("*", "");
					boolean secure = type.equals("secure");
					if (!secure && !FIELDS.contains(type))
					{
						throw new IllegalArgumentException("unknown field type " + type);
					}
					fields.add(Pup.textField(secure, a[0].endsWith("*"), 40, nv[0].trim(), nv.length > 1 ? nv[1].trim() : null, secure ? 0 : FIELDS.indexOf(type)));
					names.add((secure ? "*" : "") + nv[0].trim());
					break;
				case "labels":
					String[] s = l[1].split("\\|");
					nav = s[0].trim();
					act = s[1].trim();
					break;
				case "message":
					msg = l[1];
					break;
				default:
					throw new IllegalArgumentException("unknown form directive " + l[0]);
			}
		}
		if (fields.isEmpty() || fields.size() > 7)
		{
			throw new IllegalArgumentException("a form takes 1-7 fields");
		}
		int id = segmentId();
		store(id, Pup.textEntryScreen(id, p.title, msg, nav, act, fields.size()), fields, 3, false);
		forms.put(p.id, names.toArray(new String[0]));
		return id;
	}
}
