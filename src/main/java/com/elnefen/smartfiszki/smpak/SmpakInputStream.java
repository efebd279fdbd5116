/*
 * Wraps another stream and decodes the archive's unsigned little-endian numbers, ASCII strings,
 * file entries and names chunk, keeping in position the number of bytes consumed so far. Every
 * field reader goes through readBytes, which goes through the bulk read, and skip also reads
 * rather than skipping, so position always moves by exactly the bytes delivered. readBytes turns a
 * short bulk read into EOFException, so each field comes back whole or not at all.
 */
package com.elnefen.smartfiszki.smpak;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the little-endian fields of an archive and counts the bytes read or skipped since the
 * stream's start. A stream that ends inside a field throws EOFException.
 */
public class SmpakInputStream extends InputStream {

	private final InputStream in;
	/**
	 * Raised only by bytes actually delivered, so after a field that ends early it still equals
	 * the true offset into the stream.
	 */
	private long position = 0;

	public SmpakInputStream(InputStream in) {
		this.in = in;
	}

	public long getPosition() {
		return position;
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b >= 0) {
			position++;
		}
		return b;
	}

	/**
	 * Reads until len bytes are in, or the stream ends; -1 only when nothing is left.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int total = 0;
		// Loops because the wrapped stream may deliver fewer bytes than asked; a request for 10
		// served as 6 and then 4 takes two calls and returns 10.
		while (total < len) {
			int n = in.read(b, off + total, len - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		position += total;
		// A zero-length request returns 0, never -1, even at the end; a read that hits the end
		// part way returns the bytes it got, and only the next call returns -1.
		return (total == 0 && len > 0) ? -1 : total;
	}

	/**
	 * Skips by reading, so a skip past the end falls short and getPosition tells it.
	 */
	@Override
	public long skip(long n) throws IOException {
		// Chunks are at most 8192 bytes, so skipping 20000 bytes reads 8192, 8192 and 3616; the
		// count returned falls short only when the stream ends.
		byte[] buf = new byte[8192];
		long skipped = 0;
		while (skipped < n) {
			int r = read(buf, 0, (int) Math.min(buf.length, n - skipped));
			if (r < 0) {
				break;
			}
			skipped += r;
		}
		return skipped;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

	private byte[] readBytes(int length) throws IOException {
		byte[] bytes = new byte[length];
		// A length of 0 skips the read and gives an empty array; a negative length fails at the
		// allocation with NegativeArraySizeException.
		if (length > 0 && read(bytes, 0, length) != length) {
			throw new EOFException();
		}
		return bytes;
	}

	public String readString(int length) throws IOException {
		return new String(readBytes(length), StandardCharsets.US_ASCII);
	}

	public int readUnsignedShort() throws IOException {
		byte[] b = readBytes(2);
		// Least significant byte first: bytes 0x34, 0x12 give 0x1234; the 0xff masks stop bytes
		// above 0x7f from being sign-extended.
		return (b[0] & 0xff) | (b[1] & 0xff) << 8;
	}

	public long readUnsignedInt() throws IOException {
		byte[] b = readBytes(4);
		// Masked with long values so the top byte shifted by 24 cannot turn the sum negative: four
		// 0xFF bytes give 4294967295, not -1.
		return (b[0] & 0xffL) | (b[1] & 0xffL) << 8 | (b[2] & 0xffL) << 16 | (b[3] & 0xffL) << 24;
	}

	/**
	 * One entry of the entries chunk: name offset, name length, flags, data offset, data length.
	 */
	public FileEntry readFileEntry() throws IOException {
		long nameOffset = readUnsignedInt();
		int nameLength = readUnsignedShort();
		int flags = readUnsignedShort();
		long dataOffset = readUnsignedInt();
		long length = readUnsignedInt();
		// Fields are read in record order, 16 bytes in all (4 + 2 + 2 + 4 + 4); the two arguments
		// given as 0 are not read from the stream.
		return new FileEntry(0, nameOffset, nameLength, flags, 0, dataOffset, length);
	}

	/**
	 * The names chunk after its tag: a byte count, then the names' bytes.
	 */
	public byte[] readFileNames() throws IOException {
		// Reads the 4-byte count first and then exactly that many bytes, throwing EOFException if
		// the stream ends before.
		return readBytes((int) readUnsignedInt());
	}
}
