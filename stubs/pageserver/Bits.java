package pageserver;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Part of the stand-in for the page server: bit packing, most significant bit first, as the client's
 * ByteBuf reads and its PEPMarshaller writes. Out builds server packets, In reads client packets
 * straight from the socket stream.
 */
final class Bits
{
	private Bits()
	{
	}

	/** Growable bit writer; values are masked to their width, so signed fields need no care. */
	static final class Out
	{
		private byte[] buf = new byte[64];
		private int bits;

		Out put(long aValue, int aWidth)
		{
			for (int i = aWidth - 1; i >= 0; i--, bits++)
			{
				if ((bits >> 3) >= buf.length)
				{
					buf = Arrays.copyOf(buf, buf.length * 2);
				}
				if (((aValue >> i) & 1) != 0)
				{
					buf[bits >> 3] |= 0x80 >> (bits & 7);
				}
			}
			return this;
		}

		Out bytes(byte[] aBytes)
		{
			for (byte b : aBytes)
			{
				put(b & 0xFF, 8);
			}
			return this;
		}

		Out align()
		{
			bits = (bits + 7) & ~7;
			return this;
		}

		byte[] done()
		{
			return Arrays.copyOf(buf, (bits + 7) >> 3);
		}
	}

	/** Blocking bit reader over a stream; align() drops the rest of the current byte. */
	static final class In
	{
		private final InputStream in;
		private int cur;
		private int left;

		In(InputStream aIn)
		{
			in = aIn;
		}

		int read() throws IOException
		{
			int b = in.read();
			if (b < 0)
			{
				throw new EOFException();
			}
			return b;
		}

		long bits(int aWidth) throws IOException
		{
			long v = 0;
			for (int i = 0; i < aWidth; i++)
			{
				if (left == 0)
				{
					cur = read();
					left = 8;
				}
				left--;
				v = (v << 1) | ((cur >> left) & 1);
			}
			return v;
		}

		int i(int aWidth) throws IOException
		{
			return (int)bits(aWidth);
		}

		void align()
		{
			left = 0;
		}

		String str(int aLen) throws IOException
		{
			byte[] b = new byte[aLen];
			for (int k = 0; k < aLen; k++)
			{
				b[k] = (byte)bits(8);
			}
			return new String(b, java.nio.charset.StandardCharsets.UTF_8);
		}
	}
}
