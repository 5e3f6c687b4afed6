/*
 * Packs values most-significant-bit first into a growable byte array, mixing bit fields of any
 * width with whole big-endian ints and longs. Bits that do not yet fill a byte wait left-aligned
 * in incompleteByte, and bitOffset counts them. writeInt, writeLong and getBytes first flush those
 * bits, padding the rest of the byte with zeros. One static instance is shared and cleared by
 * every getInstance call, so a caller must take getBytes before anyone calls getInstance again.
 */
package net.belralia.shared;

import java.io.ByteArrayOutputStream;

public class ByteBufferWriter {

	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private static ByteBufferWriter instance;

	/** How many bits are occupied in incompleteByte */
	private int bitOffset;

	private int incompleteByte;

	private byte[] longBytes = new byte[8];

	private byte[] intBytes = new byte[4];

	/**
	 * Creates the single instance lazily and holds no lock.
	 */
	public static ByteBufferWriter getInstance() {

		if (instance == null) {
			instance = new ByteBufferWriter();
		}

		instance.reset();

		return instance;
	}

	private void reset() {
		bitOffset = 0;
		incompleteByte = 0;
		buffer.reset();
	}

	public void byteAlign() {

		if (bitOffset != 0) {
			buffer.write(incompleteByte);
			incompleteByte = 0;
			bitOffset = 0;
		}
	}

	public byte[] getBytes() {
		byteAlign();
		return buffer.toByteArray();
	}

	/**
	 * value must fit in numBits bits, since it is ORed in unmasked. Example: with pending bits
	 * 101, writeBits(0b110011, 6) gives bitBuffer 101110011 and totalBits 9. One bit is left over,
	 * so incompleteByte becomes 0x80 and the byte 0xB9 is written.
	 */
	public void writeBits(final int value, final int numBits) {

		// pending partial bits followed by the new bits
		long bitBuffer = (incompleteByte >> (8 - bitOffset)) << numBits | value;

		int totalBits = bitOffset + numBits;

		bitOffset = totalBits % 8;

		if (bitOffset > 0) {
			incompleteByte = (byte) (bitBuffer & ((1 << bitOffset) - 1));
			incompleteByte <<= (8 - bitOffset);
			bitBuffer >>= bitOffset;
			totalBits -= bitOffset;
		}

		int numBytes = totalBits >> 3;
		byte[] bytes;

		if (numBytes > 0) {
			bytes = new byte[numBytes];
			for (int n = numBytes - 1; n >= 0; --n) {
				bytes[n] = (byte) (0xFF & bitBuffer);
				bitBuffer >>= 8;
			}

			buffer.write(bytes, 0, bytes.length);
		}
	}

	/**
	 * When aligned, the bytes are copied straight in; otherwise each byte goes through writeBits
	 * so that it is shifted across the byte boundary.
	 */
	public void writeBytes(final byte[] value, final int length) {

		if (bitOffset == 0) {
			buffer.write(value, 0, length);
		} else {
			for (int n = 0; n < length; n++) {
				writeBits(value[n] & 0xFF, 8);
			}
		}
	}

	public void writeInt(int value) {

		byteAlign();

		for (int n = intBytes.length - 1; n >= 0; n--) {
			intBytes[n] = (byte) (value & 0xFF);
			value >>= 8;
		}

		buffer.write(intBytes, 0, intBytes.length);
	}

	public void writeLong(long longValue) {

		byteAlign();

		for (int n = longBytes.length - 1; n >= 0; n--) {
			longBytes[n] = (byte) (0xFF & longValue);
			longValue >>= 8;
		}

		buffer.write(longBytes, 0, longBytes.length);
	}
}
