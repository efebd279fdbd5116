/*
 * Opens an archive file and extracts its entries to disk. The constructor uses a Metadata header
 * to find the entries chunk and the names chunk, then maps each entry's name to its FileEntry in
 * the entries chunk's order. extract writes every entry into a new temporary folder, while
 * extractFile and getAsTempFile write one named entry. Entries flagged 1 are inflated and the rest
 * are copied. initDataAndCacheDir must run before the static path helpers are used.
 */
package com.elnefen.smartfiszki.smpak;

import android.content.Context;
import android.os.Environment;

import com.elnefen.smartfiszki.Utils;
import com.elnefen.smartfiszki.utils.MyExceptionHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class Storage {

	public static final String SMPAK_ID = "-SMArch-";
	public static final int SMPAK_ID_LENGTH = SMPAK_ID.length();

	public static final String SMPAK = "/fiche.dat";
	public static final String DB_FILENAME = "fiche.db";

	public static final String CHUNK_NAMES = "NameChnk";
	public static final int CHUNK_NAMES_LENGTH = CHUNK_NAMES.length();

	public static final String CHUNK_ENTRIES = "EntrChnk";
	public static final int CHUNK_ENTRIES_LENGTH = CHUNK_ENTRIES.length();

	public static final String CHUNK_DATA = "EntrChnk";
	public static final int CHUNK_DATA_LENGTH = CHUNK_DATA.length();

	/**
	 * Both are null until initDataAndCacheDir sets them.
	 */
	private static String dataDir;
	private static String cacheDir;

	private Map<String, FileEntry> entries = null;
	private File smpak;

	public Storage(Metadata metadata, File smpak)
			throws IOException, DataFormatException {
		this.smpak = smpak;

		SmpakInputStream is = null;
		Vector<FileEntry> fileEntries;
		try {
			is = new SmpakInputStream(
					new BufferedInputStream(new FileInputStream(smpak)));
			// The chunk offset points just past the chunk's tag, so the stream stops
			// CHUNK_ENTRIES_LENGTH bytes early to read and check the tag; an offset of 100 skips
			// to 92.
			is.skip(metadata.getEntriesChunkOffset() - CHUNK_ENTRIES_LENGTH);
			String entryChunk = is.readString(CHUNK_ENTRIES_LENGTH);
			if (!CHUNK_ENTRIES.equals(entryChunk)) {
				throw new DataFormatException(CHUNK_ENTRIES
						+ " expected and not " + entryChunk);
			}
			long numberOfEntries = is.readUnsignedInt();
			fileEntries = new Vector<FileEntry>((int) numberOfEntries);
			long fileNameOffset = metadata.getFileNamesChunkOffset();
			for (long k = 0; k < numberOfEntries; k++) {
				FileEntry entry = is.readFileEntry();
				// Every entry gets the header's names chunk offset, overwriting the value
				// readFileEntry gave it.
				entry.setFileNamesChunkOffset(fileNameOffset);
				fileEntries.add(entry);
			}
		} finally {
			if (is != null) {
				is.close();
			}
		}

		try {
			is = new SmpakInputStream(new FileInputStream(smpak));
			is.skip(metadata.getFileNamesChunkOffset() - CHUNK_NAMES_LENGTH);
			String nameChunk = is.readString(CHUNK_NAMES_LENGTH);
			if (!CHUNK_NAMES.equals(nameChunk)) {
				throw new DataFormatException(CHUNK_NAMES
						+ " expected and not " + nameChunk);
			}
			byte[] fileNames = is.readFileNames();

			// Kept in the entries chunk's order, which extract reads forward.
			entries = new LinkedHashMap<String, FileEntry>(4096);
			for (FileEntry fe : fileEntries) {
				// Each name is decoded with the platform default charset from fileNameLength bytes
				// starting at fileNameOffset; offset 10 with length 4 takes bytes 10 to 13. A
				// repeated name replaces the earlier entry but keeps the earlier entry's place in
				// the order.
				String name = new String(fileNames, (int) fe.fileNameOffset,
						fe.fileNameLength);
				fe.setFileName(name);
				entries.put(name, fe);
			}
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	public static boolean isExist(String lang) {
		return getFile(lang).exists();
	}

	public static File getFile(String lang) {
		return new File(String.format(dataDir + SMPAK, lang));
	}

	public static int getFileSize(String lang) {
		// File.length gives 0 for a missing file, and the long is narrowed to int, so sizes above
		// Integer.MAX_VALUE wrap.
		return (int) new File(String.format(dataDir + SMPAK, lang)).length();
	}

	public static String getDataDir() {
		return dataDir;
	}

	public static String getCacheDir() {
		return cacheDir;
	}

	public static void initDataAndCacheDir(Context context) {
		// Both directories are package-named folders under the external storage root.
		String sdCard = Environment.getExternalStorageDirectory().toString();
		dataDir = String.format("%s/Android/data/%s/files/", sdCard, context
				.getApplicationContext().getPackageName());
		cacheDir = String.format("%s/Android/data/%s/cache/", sdCard, context
				.getApplicationContext().getPackageName());
	}

	public String getCurrentSmpakFilename() {
		return (smpak != null) ? smpak.getAbsolutePath() : "";
	}

	public boolean isOpen() {
		return entries != null;
	}

	public boolean fileExists(String filename) {
		return entries.containsKey(filename);
	}

	public File extract() throws IOException, DataFormatException {
		SmpakInputStream is = null;
		File temporaryFolder = new File(System.getProperty("java.io.tmpdir")
				+ File.separator + "smpaks" + System.currentTimeMillis());
		temporaryFolder.mkdir();
		try {
			is = new SmpakInputStream(new FileInputStream(smpak));
			is.skip(20);
			FileEntry previousEntry = null;
			File file = null;
			for (FileEntry fe : entries.values()) {
				// Rejects a name that resolves outside the folder, such as ../x, before any
				// directory is made for it.
				resolveInside(temporaryFolder, fe.getFileName());
				String[] path = fe.getFileName().split("/");
				StringBuffer folderPath = new StringBuffer(temporaryFolder
						.getAbsolutePath());
				// Creates each parent directory in turn: for a/b/c.png it makes a, then a/b, and
				// checks that each stays inside the folder.
				for (int i = 0; i < path.length - 1; i++) {
					folderPath.append("/").append(path[i]);
					File folder = new File(folderPath.toString());
					resolveInside(temporaryFolder, folder);
					if (!folder.exists()) {
						folder.mkdir();
					}
				}
				// Only the entry just before this one in the entries chunk's order is compared.
				// If it has the same data offset and length, its written file is copied instead
				// of being read again.
				if ((previousEntry != null)
						&& (previousEntry.getFileDataOffset() == fe
								.getFileDataOffset())
						&& (previousEntry.getFileLength() == fe
								.getFileLength())) {
					if (file != null) {
						File target = resolveInside(temporaryFolder, fe
								.getFileName());
						// The duplicate gets its own copy under its own name. previousEntry stays
						// the entry that was actually read, so a run of matching entries all copy
						// that first file.
						copyFile(file, target);
					}
					continue;
				}
				// The stream skips forward to the entry's data offset, as in extractFile; an offset
				// behind it or past the end of the file can't be reached.
				is.skip(fe.getFileDataOffset() - is.getPosition());
				if (is.getPosition() != fe.getFileDataOffset()) {
					throw new DataFormatException("No data at "
							+ fe.getFileDataOffset() + " for " + fe.getFileName());
				}
				file = resolveInside(temporaryFolder, fe.getFileName());
				if (fe.getFileFlags() == 1) {
					copyFileWithDecompression(file, fe, is);
				} else {
					copyFile(file, fe, is);
				}
				previousEntry = fe;
			}
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return temporaryFolder;
	}

	private static File resolveInside(File base, String name)
			throws IOException {
		return resolveInside(base, new File(base, name));
	}

	private static File resolveInside(File base, File target)
			throws IOException {
		// Canonical paths resolve .. segments and symbolic links, so /tmp/s1/../x becomes /tmp/x
		// and fails the test. Adding the separator stops a sibling such as /tmp/s12 from passing
		// as inside /tmp/s1.
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath)
				&& !targetPath.startsWith(basePath + File.separator)) {
			throw new IOException("Entry outside extraction folder: "
					+ target.getPath());
		}
		return target;
	}

	public boolean extractFile(String fileName, String outFilename)
			throws IOException, DataFormatException {
		return extractFile(fileName, new File(outFilename));
	}

	public boolean extractFile(String fileName, File outFilename) {
		SmpakInputStream is = null;
		try {
			is = new SmpakInputStream(new FileInputStream(smpak));
			// The two skips add up to the entry's data offset (20, then offset minus 20). If
			// getPosition differs from that offset, the skip fell short and the method returns
			// false.
			is.skip(20);
			
			if (!entries.containsKey(fileName)) {
				return false;
			}
			FileEntry fe = entries.get(fileName);
			long fileOffset = fe.getFileDataOffset();
			is.skip(fileOffset - 20);
			if (is.getPosition() != fileOffset) {
				return false;
			}
			if (fe.getFileFlags() == 1) {
				copyFileWithDecompression(outFilename, fe, is);
			} else {
				copyFile(outFilename, fe, is);
			}
			return true;
		} catch (Throwable tr) {
			MyExceptionHandler.sendToServer(tr);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					/* nothing */
				}
			}
		}
		return false;
	}

	/**
	 * Creates or truncates out and transfers the whole source into it. extract uses this to
	 * duplicate an entry it has already written.
	 */
	public static void copyFile(File in, File out) throws IOException {
		FileChannel sourceChannel = new FileInputStream(in).getChannel();
		try {
			FileChannel destinationChannel = new FileOutputStream(out).getChannel();
			try {
				sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
			} finally {
				destinationChannel.close();
			}
		} finally {
			sourceChannel.close();
		}
	}

	private static final int BUFFER_SIZE = 1024;

	private static byte[] BUFFER = new byte[BUFFER_SIZE];

	private static byte[] DEFLATE_BUFFER = new byte[BUFFER_SIZE];

	private void copyFileWithDecompression(File file, FileEntry fe,
			InputStream is) throws IOException, DataFormatException {
		OutputStream fileOutputStream = null;
		BufferedOutputStream outputStream = null;
		Inflater inflater = null;
		try {
			fileOutputStream = new FileOutputStream(file);
			outputStream = new BufferedOutputStream(fileOutputStream);
			// true selects raw deflate data, with no zlib header or checksum.
			inflater = new Inflater(true);

			long read = 0;

			while (read < fe.getFileLength()) {
				// BUFFER and DEFLATE_BUFFER are static and shared by all instances, and these
				// locks serialize their use. The inflater reads BUFFER until it has inflated all
				// of it, so BUFFER stays locked until then.
				synchronized (BUFFER) {
					int toRead;
					// Reads at most BUFFER_SIZE stored bytes at a time and never past the entry,
					// so a 2500-byte entry is read as 1024, 1024 and 452. A short read just
					// repeats the loop.
					if (fe.getFileLength() - read > BUFFER_SIZE) {
						toRead = BUFFER_SIZE;
					} else {
						toRead = (int) (fe.getFileLength() - read);
					}
					int count = is.read(BUFFER, 0, toRead);
					if (count < 0) {
						throw new EOFException();
					}
					read += count;
					inflater.setInput(BUFFER, 0, count);
					synchronized (DEFLATE_BUFFER) {
						int bufLength;
						// inflate returns 0 once the current input is used up or the stream has
						// finished, which ends this inner loop until more input is set.
						while ((bufLength = inflater.inflate(DEFLATE_BUFFER)) > 0) {
							outputStream.write(DEFLATE_BUFFER, 0, bufLength);
						}
					}
				}
			}
		} finally {
			if (inflater != null) {
				inflater.end();
			}
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

	private void copyFile(File file, FileEntry fe, SmpakInputStream is)
			throws IOException {
		OutputStream fileOutputStream = new FileOutputStream(file);
		OutputStream outputStream = new BufferedOutputStream(fileOutputStream);
		byte[] bytes = new byte[2048]; // 2kb
		long read = 0;

		try {
			while (read < fe.getFileLength()) {
				// The last read gets an array sized to the remaining bytes, so it can't consume
				// the next entry's data. For 5000 bytes the reads ask for 2048, 2048, then 904.
				if (fe.getFileLength() - read < bytes.length) {
					bytes = new byte[(int) (fe.getFileLength() - read)];
				}
				int count = is.read(bytes);
				if (count < 0) {
					throw new EOFException();
				}
				read += count;
				outputStream.write(bytes, 0, count);
			}
			outputStream.flush();
		} finally {
			outputStream.close();
		}
	}

	public static File getTempDir() {
		return new File(cacheDir);
	}

	/**
	 * Extracts the named entry into a new file in the cache directory that keeps the name's
	 * extension. It returns that file's absolute path, or an empty string if creating or
	 * extracting fails.
	 */
	public String getAsTempFile(String name) {
		File tmp_file;
		try {
			String ext = Utils.getExtension(name);
			File tmp_dir = Storage.getTempDir();
			tmp_dir.mkdirs();
			tmp_file = File.createTempFile("smpak", "." + ext, tmp_dir);
			tmp_file.deleteOnExit();
		} catch (IOException e) {
			MyExceptionHandler.sendToServer(e);
			return "";
		}

		if (!extractFile(name, tmp_file)) {
			return "";
		}
		return tmp_file.getAbsolutePath();
	}
}
