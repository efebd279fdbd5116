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
		assertTrue(sound.endsWith(".wav"));
		assertArrayEquals(NOISE, Files.readAllBytes(new File(sound).toPath()));

		assertFalse(storage.fileExists("words/w2.wav"));
		assertFalse(storage.extractFile("words/w2.wav", out));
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
		// Run aside, so that an extract that never ends fails the test instead of hanging it.
		FutureTask<File> extraction = new FutureTask<>(open(pack(files))::extract);
		Thread thread = new Thread(extraction);
		thread.setDaemon(true);
		thread.start();
		File folder = extraction.get(20, TimeUnit.SECONDS);
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			assertArrayEquals(file.getKey(), file.getValue(), Files.readAllBytes(new File(folder, file.getKey()).toPath()));
		}
	}

	@Test
	public void refusesAWrongIdAWrongChunkTagAndANameLeavingTheFolder() throws Exception {
		Map<String, byte[]> files = new LinkedHashMap<>();
		files.put("fiche.db", TEXT);
		File archive = pack(files);
		Metadata metadata = new Metadata(archive);
		for (long tagOffset : new long[] {metadata.getEntriesChunkOffset() - 8, metadata.getFileNamesChunkOffset() - 8}) {
			File broken = pack(files);
			try (RandomAccessFile file = new RandomAccessFile(broken, "rw")) {
				file.seek(tagOffset);
				file.write('X');
			}
			assertThrows(DataFormatException.class, () -> open(broken));
		}
		try (RandomAccessFile file = new RandomAccessFile(archive, "rw")) {
			file.write('X');
		}
		assertThrows(DataFormatException.class, () -> new Metadata(archive));

		files.put("../outside.db", NOISE);
		Storage storage = open(pack(files));
		assertThrows(IOException.class, storage::extract);
	}
}
