/*
 * Stand-in for the tool that packs the language data archives: writes files into an archive in
 * the layout Storage reads (all numbers little-endian): the 20-byte header, the data chunk, the
 * entries chunk and the names chunk. A file is deflated (flag 1) when that makes it smaller, and
 * one whose bytes repeat the previous file's shares its data.
 */
package stubs;

import com.elnefen.smartfiszki.smpak.Storage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.Deflater;

public class SmpakPacker {

	private static final int DATA_START = 20 + 8;

	/**
	 * Packs the files, name to bytes, in the map's order.
	 */
	public static void pack(Map<String, byte[]> files, File out) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ByteArrayOutputStream entries = new ByteArrayOutputStream();
		ByteArrayOutputStream names = new ByteArrayOutputStream();
		byte[] previous = null;
		int flags = 0, offset = 0, length = 0;
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			byte[] content = file.getValue();
			if (!Arrays.equals(content, previous)) {
				byte[] deflated = deflate(content);
				flags = deflated.length < content.length ? 1 : 0;
				byte[] stored = flags == 1 ? deflated : content;
				offset = DATA_START + data.size();
				length = stored.length;
				data.write(stored);
				previous = content;
			}
			byte[] name = file.getKey().getBytes(StandardCharsets.UTF_8);
			writeInt(entries, names.size());
			writeShort(entries, name.length);
			writeShort(entries, flags);
			writeInt(entries, offset);
			writeInt(entries, length);
			names.write(name);
		}
		long entriesOffset = DATA_START + data.size() + 8;
		long namesOffset = entriesOffset + 4 + entries.size() + 8;

		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		archive.write(Storage.SMPAK_ID.getBytes(StandardCharsets.US_ASCII));
		writeShort(archive, 1);
		writeShort(archive, 0);
		writeInt(archive, entriesOffset);
		writeInt(archive, namesOffset);
		archive.write(Storage.CHUNK_DATA.getBytes(StandardCharsets.US_ASCII));
		data.writeTo(archive);
		archive.write(Storage.CHUNK_ENTRIES.getBytes(StandardCharsets.US_ASCII));
		writeInt(archive, files.size());
		entries.writeTo(archive);
		archive.write(Storage.CHUNK_NAMES.getBytes(StandardCharsets.US_ASCII));
		writeInt(archive, names.size());
		names.writeTo(archive);
		Files.write(out.toPath(), archive.toByteArray());
	}

	private static byte[] deflate(byte[] content) {
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
		deflater.setInput(content);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			out.write(buf, 0, deflater.deflate(buf));
		}
		deflater.end();
		return out.toByteArray();
	}

	private static void writeShort(ByteArrayOutputStream out, int value) {
		out.write(value);
		out.write(value >> 8);
	}

	private static void writeInt(ByteArrayOutputStream out, long value) {
		writeShort(out, (int) value);
		writeShort(out, (int) (value >> 16));
	}
}
