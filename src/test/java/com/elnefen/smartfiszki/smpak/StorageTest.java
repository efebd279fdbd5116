/*
 * Builds archives with SmpakPacker in temporary files, opens them through Metadata and Storage,
 * and checks extracting one file by name, extracting everything into a folder, and refusing
 * damaged or escaping archives. Damage is written with RandomAccessFile at offsets taken from
 * Metadata, so the tests follow the layout instead of hard-coding it. Work that could loop forever
 * on bad input runs through inTime on a daemon thread, so a hang fails the test within 20 s.
 */
package com.elnefen.smartfiszki.smpak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;

import stubs.SmpakPacker;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	/** Deflates well, so the packer deflates it. */
	private static final byte[] TEXT = "An apple a day. ".repeat(300).getBytes(StandardCharsets.US_ASCII);
	/** Random bytes don't deflate, so the packer stores them. */
	private static final byte[] NOISE = new byte[5000];
	static {
		// A fixed seed gives the same bytes on every run.
		new Random(7).nextBytes(NOISE);
	}

	private static File pack(Map<String, byte[]> files) throws IOException {
		File archive = File.createTempFile("archive", ".dat");
		SmpakPacker.pack(files, archive);
		return archive;
	}

	private static Storage open(File archive) throws Exception {
		return new Storage(new Metadata(archive), archive);
	}

	/** Runs aside, so that work that never ends fails the test instead of hanging it. */
	private static <T> T inTime(Callable<T> work) throws Exception {
		FutureTask<T> task = new FutureTask<>(work);
		Thread thread = new Thread(task);
		// Daemon, so a thread still stuck after the timeout does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		// Throws TimeoutException after 20 s; an exception thrown by the work comes back wrapped
		// in ExecutionException.
		return task.get(20, TimeUnit.SECONDS);
	}

	@Test
	public void extractsStoredAndDeflatedFilesByName() throws Exception {
		Map<String, byte[]> files = new LinkedHashMap<>();
		files.put("fiche.db", TEXT);
		files.put("words/w1.wav", NOISE);
		Storage storage = open(pack(files));
		Storage.initDataAndCacheDir(RuntimeEnvironment.getApplication());

		File out = File.createTempFile("fiche", ".db");
		assertTrue(storage.extractFile("fiche.db", out));
		assertArrayEquals(TEXT, Files.readAllBytes(out.toPath()));
		String sound = storage.getAsTempFile("words/w1.wav");
		// The temp file keeps the entry's extension.
		assertTrue(sound.endsWith(".wav"));
		assertArrayEquals(NOISE, Files.readAllBytes(new File(sound).toPath()));

		assertFalse(storage.fileExists("words/w2.wav"));
		assertFalse(storage.extractFile("words/w2.wav", out));
		// A missing entry gives false and an empty path rather than an exception.
		assertEquals("", storage.getAsTempFile("words/w2.wav"));
	}

	@Test
	public void extractWritesEveryFileIntoANewFolder() throws Exception {
		Map<String, byte[]> files = new LinkedHashMap<>();
		for (int i = 0; i < 20; i++) {
			files.put("words/w" + i + ".txt", ("word " + i + " ").repeat(i + 1).getBytes(StandardCharsets.US_ASCII));
		}
		files.put("images/a/p1.png", NOISE);
		files.put("images/a/p2.png", NOISE);
		files.put("fiche.db", TEXT);
		File archive = pack(files);
		// The first entry, stored, is made 3 bytes shorter: a gap lies before the next one's data.
		try (RandomAccessFile file = new RandomAccessFile(archive, "rw")) {
			// Plus 12 reaches the first entry's length field, after name offset (4), name length
			// (2), flags (2) and data offset (4); the 4 before it precede the first entry. w0
			// holds "word 0 ", 7 bytes, so writing 4 into the low byte leaves "word", which the
			// expected map is changed to below.
			file.seek(new Metadata(archive).getEntriesChunkOffset() + 4 + 12);
			file.write(4);
		}
		files.put("words/w0.txt", "word".getBytes(StandardCharsets.US_ASCII));
		// Run through inTime because extract has to step over the 3-byte gap and must not hang on
		// it.
		File folder = inTime(open(archive)::extract);
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			assertArrayEquals(file.getKey(), file.getValue(), Files.readAllBytes(new File(folder, file.getKey()).toPath()));
		}
	}

	@Test
	public void refusesAWrongIdAWrongChunkTagANameLeavingTheFolderAndACutArchive() throws Exception {
		Map<String, byte[]> files = new LinkedHashMap<>();
		files.put("fiche.db", TEXT);
		File archive = pack(files);
		Metadata metadata = new Metadata(archive);
		// Each offset is 8 bytes before a chunk's start, where its tag lies; spoiling either tag
		// makes opening fail.
		for (long tagOffset : new long[] {metadata.getEntriesChunkOffset() - 8, metadata.getFileNamesChunkOffset() - 8}) {
			File broken = pack(files);
			try (RandomAccessFile file = new RandomAccessFile(broken, "rw")) {
				file.seek(tagOffset);
				file.write('X');
			}
			assertThrows(DataFormatException.class, () -> open(broken));
		}
		try (RandomAccessFile file = new RandomAccessFile(archive, "rw")) {
			// Writes at offset 0 and spoils the archive's id, which Metadata alone rejects.
			file.write('X');
		}
		assertThrows(DataFormatException.class, () -> new Metadata(archive));

		// A name that climbs out of the target folder makes extract throw instead of writing
		// outside it.
		files.put("../outside.db", NOISE);
		Storage storage = open(pack(files));
		assertThrows(IOException.class, storage::extract);

		// An archive cut short inside the data of an entry, deflated and then stored; its data
		// starts after the 20-byte header and an 8-byte tag.
		Map<String, byte[]> shortened = new LinkedHashMap<>();
		shortened.put("words/w1.wav", NOISE);
		shortened.put("fiche.db", TEXT);
		File cut = pack(shortened);
		// Opened before the cuts, so its entries still describe the whole file.
		Storage cutStorage = open(cut);
		File out = File.createTempFile("out", ".bin");
		try (RandomAccessFile file = new RandomAccessFile(cut, "rw")) {
			// 28 + 5000 + 5 = 5033 bytes keeps the stored w1.wav whole and only 5 bytes of the
			// deflated fiche.db after it, so extracting fiche.db gives false.
			file.setLength(28 + NOISE.length + 5);
			assertFalse(inTime(() -> cutStorage.extractFile("fiche.db", out)));
			// 1000 bytes end 972 bytes into w1.wav's 5000 stored bytes.
			file.setLength(1000);
			assertFalse(inTime(() -> cutStorage.extractFile("words/w1.wav", out)));
		}
	}
}
