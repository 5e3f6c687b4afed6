package pageserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;

/**
 * Part of the stand-in for the page server: builds the server-to-client packets in the layouts the
 * client's parsers read (PUPPacket.make and the segment makeRaw helpers), rasterises glyphs from an
 * AWT font (headless) at 2 bits per pixel, and makes the sample images and the audio tone.
 * Colours are 9-bit values, 3 bits per channel (r << 6 | g << 3 | b).
 */
final class Pup
{
	static final Font[] FONTS;
	private static final FontMetrics[] METRICS = new FontMetrics[2];

	static
	{
		System.setProperty("java.awt.headless", "true");
		FONTS = new Font[] {new Font(Font.SANS_SERIF, Font.PLAIN, 15), new Font(Font.SANS_SERIF, Font.BOLD, 18)};
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY).createGraphics();
		for (int i = 0; i < FONTS.length; i++)
		{
			METRICS[i] = g.getFontMetrics(FONTS[i]);
		}
		g.dispose();
	}

	private Pup()
	{
	}

	private static Bits.Out out(int aType)
	{
		return new Bits.Out().put(aType, 4);
	}

	static byte[] utf8(String aText)
	{
		return aText == null ? new byte[0] : aText.getBytes(StandardCharsets.UTF_8);
	}

	// ---- comms packets

	static byte[] loginReply(int aResult, long aDeviceId, int aStartId, String aMessage)
	{
		byte[] m = aResult == 3 ? utf8(aMessage) : new byte[0];
		return out(9).put(aResult, 4).put(0, 8).put(aDeviceId, 64).put(aStartId, 16).put(0, 24).put(m.length, 8).bytes(m).done();
	}

	/** aAck false: reset command with action; true: acknowledgement of the client's notification. */
	static byte[] reset(boolean aAck, int aAction)
	{
		return out(10).put(aAck ? 1 : 0, 1).put(aAction, 3).done();
	}

	static byte[] push(int aId, String aMessage)
	{
		byte[] m = utf8(aMessage);
		return out(11).put(aId, 12).put(m.length, 8).bytes(m).done();
	}

	static byte[] parameter(boolean aSet, int aId, int aValue)
	{
		Bits.Out o = out(12).put(aSet ? 0 : 1, 3).put(aId, 7).put(0, 1);
		return (aSet ? o.put(aValue, 17) : o).done();
	}

	static byte[] statisticsQuery()
	{
		return out(14).put(0, 12).done();
	}

	/** Control sub types: 0 ping reply (9-bit id), 1 location, 2 status, 3 bandwidth ping (32 bits). */
	static byte[] control(int aSub, long aValue)
	{
		Bits.Out o = out(5).put(aSub, 3);
		return (aSub == 0 ? o.put(aValue, 9) : aSub == 3 ? o.put(0, 1).put(aValue, 32) : o.put(0, 1)).done();
	}

	static byte[] backStack(int aCurrent, List<Integer> aBottomFirst)
	{
		Bits.Out o = out(4).put(aBottomFirst.size(), 4).put(aCurrent, 12);
		for (int id : aBottomFirst)
		{
			o.put(id, 12);
		}
		return o.done();
	}

	// ---- components

	static byte[] end(int aKind, int aId, int aSubType)
	{
		return out(15).put(aKind, 3).put(aId, 12).put(aSubType, 5).done();
	}

	/** Segment list entries {sub type, id, x, y}, coordinate type 0. */
	private static Bits.Out segList(Bits.Out aOut, List<int[]> aSegs)
	{
		for (int[] s : aSegs)
		{
			aOut.put(s[0], 2).put(s[1], 12).put(0, 1).put(s[2], 13).put(s[3], 13);
		}
		return aOut;
	}

	static byte[] impression(int aId, boolean aExpires, List<int[]> aSegs)
	{
		return segList(out(8).put(0, 3).put(aId, 12).put(0, 1).put(aExpires ? 1 : 0, 1).put(aSegs.size(), 7), aSegs).done();
	}

	/** Key map: key -> {target type, target id}; key 0 is the mask's top bit. Ids are 12 bits. */
	static byte[] navMap(Map<Integer, int[]> aKeys)
	{
		int mask = 0;
		for (int k : aKeys.keySet())
		{
			mask |= 0x800000 >> k;
		}
		Bits.Out o = out(7).put(0, 16).put(0, 1).put(mask, 24).put(12 - 4, 4);
		for (int k = 0; k < 24; k++)
		{
			int[] t = aKeys.get(k);
			if (t != null)
			{
				o.put(t[0], 2).put(t[1], 12);
			}
		}
		return o.done();
	}

	/** Areas {logical key, x, y, w, h}: focusable rectangles, start point then three relative moves. */
	static byte[] geometry(int aParent, List<int[]> aAreas)
	{
		Bits.Out o = out(6).put(0, 3).put(2, 2).put(aParent, 14).put(aAreas.size(), 4).put(aAreas.size() * 3, 8).put(0740, 9);
		for (int[] a : aAreas)
		{
			o.put(a[0], 8).put(1, 1).put(a[1], 13).put(a[2], 13).put(3, 4);
			o.put(1, 1).put(a[3], 13).put(1, 1).put(a[4], 13).put(1, 1).put(-a[3], 13);
		}
		return o.done();
	}

	static byte[] display(int aId, int aDict, int aWidth, int aHeight, int aCount)
	{
		return out(8).put(1, 3).put(aId, 12).put(aDict, 12).put(aWidth, 12).put(aHeight, 12).put(aCount, 9).done();
	}

	static byte[] menu(int aId, String[] aItems)
	{
		Bits.Out o = out(8).put(2, 3).put(0, 1).put(aId, 16).put(aItems.length, 8);
		for (String s : aItems)
		{
			o.put(utf8(s).length, 8);
		}
		for (String s : aItems)
		{
			o.bytes(utf8(s));
		}
		return o.done();
	}

	static byte[] textEntryScreen(int aId, String aTitle, String aMessage, String aNav, String aAction, int aFields)
	{
		byte[][] s = {utf8(aTitle), utf8(aMessage), utf8(aNav), utf8(aAction)};
		Bits.Out o = out(8).put(3, 3).put(0, 1).put(0, 4).put(aId, 12);
		for (byte[] b : s)
		{
			o.put(b.length, 8);
		}
		o.put(aFields, 3).put(0, 5);
		for (byte[] b : s)
		{
			o.bytes(b);
		}
		return o.done();
	}

	static byte[] scrollArea(int aId, int aWidth, int aHeight, int aStep, int aVirtualHeight, List<int[]> aKids)
	{
		Bits.Out o = out(8).put(4, 3).put(aId, 12).put(aWidth, 12).put(aHeight, 12).put(0, 2).put(0, 12).put(aStep, 12);
		return segList(o.put(aKids.size(), 7).put(aWidth, 16).put(aVirtualHeight, 16), aKids).done();
	}

	static byte[] scrollBar(int aId, int aWidth, int aHeight, int aThumbPos, int aThumbSize)
	{
		return out(8).put(5, 3).put(aId, 12).put(0, 1).put(aWidth, 3).put(aHeight, 12).put(aThumbPos, 13).put(aThumbSize, 12).put(0, 7).done();
	}

	static byte[] external(int aId, int aAppType, String aParam)
	{
		byte[] p = utf8(aParam);
		return out(8).put(6, 3).put(aId, 12).put(aAppType, 3).put(p.length, 10).bytes(p).done();
	}

	/** Duration type 1 (TTL) in seconds. */
	static byte[] replaceable(int aId, int aReplacementId, int aTtl)
	{
		return out(8).put(7, 3).put(aId, 12).put(aReplacementId, 12).put(1, 3).put(aTtl, 6).done();
	}

	// ---- artifacts

	static byte[] rect(int aX, int aY, int aWidth, int aHeight, int aColour)
	{
		return out(3).put(1, 3).put(1, 4).put(aX, 13).put(aY, 13).put(aWidth, 12).put(aHeight, 12).put(0, 8).put(aColour, 9).put(0, 2).done();
	}

	/** Glyph sequence attributes: x, y = top-left of the first glyph cell, increment = line height. */
	static byte[] glyphAttrs(int aX, int aY, int aIncrement, int aColour)
	{
		return out(3).put(3, 3).put(aX, 11).put(aY, 11).put(aIncrement, 6).put(1, 1).put(aColour, 9).done();
	}

	/** Entries below 255 are dictionary indices; glyphId << 8 | 255 is sent inline as 0xFF and the 16-bit id. */
	static byte[] glyphSeq(int[] aIndices)
	{
		int inline = 0;
		for (int v : aIndices)
		{
			inline += v >= 255 ? 1 : 0;
		}
		Bits.Out o = out(3).put(2, 3).put(aIndices.length, 6).put(inline, 6).put(0, 5);
		for (int v : aIndices)
		{
			if (v >= 255)
			{
				o.put(255, 8).put(v >> 8, 16);
			}
			else
			{
				o.put(v, 8);
			}
		}
		return o.done();
	}

	/** One image, given inline by its payload id. */
	static byte[] imageSeq(int aX, int aY, int aPayloadId)
	{
		return out(3).put(0, 3).put(aX, 11).put(aY, 11).put(1, 7).put(1, 7).put(1, 1).put(255, 8).put(aPayloadId, 16).done();
	}

	static byte[] rawText(int aX, int aY, int aWidth, int aHeight, int aColour, int aPayloadId)
	{
		return out(3).put(5, 3).put(aX, 11).put(aY, 11).put(aWidth, 9).put(aHeight, 9).put(0, 2).put(aColour, 9).put(0, 3).put(0, 2)
			.put(1, 7).put(0, 2).put(aPayloadId, 16).done();
	}

	static byte[] textField(boolean aSecure, boolean aMandatory, int aMaxLen, String aName, String aValue, int aInputType)
	{
		byte[] n = utf8(aName);
		byte[] v = utf8(aValue);
		return out(3).put(4, 3).put(aSecure ? 1 : 0, 1).put(aMandatory ? 1 : 0, 1).put(0, 1).put(aMaxLen, 16).put(n.length, 8)
			.put(v.length, 16).put(aInputType, 4).put(0, 2).bytes(n).bytes(v).done();
	}

	static byte[] dictionary(int aId, List<Integer> aGlyphIds)
	{
		Bits.Out o = out(2).put(aId, 12).put(0, 8).put(aGlyphIds.size(), 8);
		for (int g : aGlyphIds)
		{
			o.put(g, 16);
		}
		return o.done();
	}

	/**
	 * Payload packets; data over 4095 bytes is partitioned. Images (types 0-2) carry width and
	 * height (9 bits each).
	 */
	static List<byte[]> payload(int aId, int aType, byte[] aData, int aWidth, int aHeight)
	{
		List<byte[]> res = new ArrayList<>();
		boolean image = aType <= 2;
		int parts = (aData.length + 4094) / 4095;
		for (int p = 0; p < Math.max(parts, 1); p++)
		{
			int from = p * 4095;
			int len = Math.min(4095, aData.length - from);
			Bits.Out o = out(0).put(len, 12).put(aId, 16).put(parts > 1 ? 1 : 0, 1);
			if (parts > 1)
			{
				o.put(p, 7);
			}
			if (p == 0)
			{
				if (parts > 1)
				{
					o.put(parts, 7);
				}
				o.put(aType, 4);
				if (image)
				{
					o.put(aWidth, 9).put(aHeight, 9).put(1, 1).put(0, 1);
				}
			}
			o.align();
			for (int i = 0; i < len; i++)
			{
				o.put(aData[from + i] & 0xFF, 8);
			}
			res.add(o.done());
		}
		return res;
	}

	static byte[] zip(byte[] aData)
	{
		Deflater d = new Deflater();
		d.setInput(aData);
		d.finish();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		while (!d.finished())
		{
			bo.write(b, 0, d.deflate(b));
		}
		d.end();
		return bo.toByteArray();
	}

	// ---- glyphs

	static int lineHeight(int aFont)
	{
		return Math.min(63, METRICS[aFont].getAscent() + METRICS[aFont].getDescent());
	}

	static int advance(int aFont, char aChar)
	{
		return Math.min(63, METRICS[aFont].charWidth(aChar));
	}

	static int width(int aFont, String aText)
	{
		int w = 0;
		for (char c : aText.toCharArray())
		{
			w += advance(aFont, c);
		}
		return w;
	}

	/** Glyph id: font in the top 4 bits, character code in the low 12. */
	static int glyphId(int aFont, char aChar)
	{
		return aFont << 12 | (aChar < 0x1000 ? aChar : '?');
	}

	static byte[] glyph(int aId)
	{
		int font = Math.min(aId >> 12, FONTS.length - 1);
		char ch = (char)(aId & 0xFFF);
		int adv = advance(font, ch);
		int lh = lineHeight(font);
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.setFont(FONTS[font]);
		g.drawString(String.valueOf(ch), 0, METRICS[font].getAscent());
		g.dispose();
		int x0 = 64, y0 = 64, x1 = -1, y1 = -1;
		for (int y = 0; y < lh; y++)
		{
			for (int x = 0; x < 63; x++)
			{
				if ((img.getRaster().getSample(x, y, 0) * 3 + 127) / 255 > 0)
				{
					x0 = Math.min(x0, x);
					y0 = Math.min(y0, y);
					x1 = Math.max(x1, x);
					y1 = Math.max(y1, y);
				}
			}
		}
		if (x1 < 0)
		{
			x0 = y0 = 0;
			x1 = y1 = -1;
		}
		x0 = Math.min(x0, 31);
		y0 = Math.min(y0, 31);
		int w = Math.min(x1 - x0 + 1, 63);
		int h = Math.min(y1 - y0 + 1, 63);
		Bits.Out o = out(1).put(aId, 16).put(adv, 6).put(w, 6).put(h, 6).put(x0, 5).put(y0, 5);
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				o.put((img.getRaster().getSample(x0 + x, y0 + y, 0) * 3 + 127) / 255, 2);
			}
		}
		return o.done();
	}

	// ---- media

	/** kind png, jpeg or bigpng (noisy, so well over one 4095-byte packet). */
	static byte[] image(String aKind, int aWidth, int aHeight)
	{
		try
		{
			boolean jpeg = aKind.equals("jpeg");
			BufferedImage img = new BufferedImage(aWidth, aHeight, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
			Random r = new Random(aWidth * 31 + aHeight);
			for (int y = 0; y < aHeight; y++)
			{
				for (int x = 0; x < aWidth; x++)
				{
					int n = aKind.equals("bigpng") ? r.nextInt(64) : 0;
					int red = jpeg ? 40 + 180 * y / aHeight : 200 * x / aWidth;
					int blue = jpeg ? 200 - 150 * x / aWidth : 60 + n;
					img.setRGB(x, y, 0xFF000000 | Math.min(255, red + n) << 16 | (120 + n) << 8 | blue);
				}
			}
			Graphics2D g = img.createGraphics();
			g.setColor(Color.WHITE);
			g.setFont(FONTS[1]);
			g.drawString(aKind.toUpperCase(), 6, aHeight / 2 + 6);
			g.dispose();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ImageIO.write(img, jpeg ? "jpeg" : "png", bo);
			return bo.toByteArray();
		}
		catch (java.io.IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** A 0.3 s 880 Hz tone, 8 kHz 8-bit mono WAV. */
	static byte[] tone()
	{
		int n = 2400;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bo.writeBytes("RIFF".getBytes());
		le(bo, 36 + n, 4);
		bo.writeBytes("WAVEfmt ".getBytes());
		le(bo, 16, 4);
		le(bo, 1, 2);
		le(bo, 1, 2);
		le(bo, 8000, 4);
		le(bo, 8000, 4);
		le(bo, 1, 2);
		le(bo, 8, 2);
		bo.writeBytes("data".getBytes());
		le(bo, n, 4);
		for (int i = 0; i < n; i++)
		{
			bo.write(128 + (int)(60 * Math.sin(2 * Math.PI * 880 * i / 8000)));
		}
		return bo.toByteArray();
	}

	private static void le(ByteArrayOutputStream aOut, int aValue, int aBytes)
	{
		for (int i = 0; i < aBytes; i++)
		{
			aOut.write(aValue >> (8 * i));
		}
	}
}
