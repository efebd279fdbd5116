/*
 * Reads the archive header from the start of a file. It first reads an identifier that must equal
 * Storage.SMPAK_ID, then version and flags as unsigned shorts, then the offsets of the entries
 * chunk and the names chunk. Storage uses those offsets to find both chunks.
 */
package com.elnefen.smartfiszki.smpak;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;

public class Metadata {
	
	public static final short ID_LENGTH = 8;
	public static final short VERSION_LENGTH = 2;
	public static final short FLAGS_LENGTH = 2;
	public static final short OFFSET_1_LENGTH = 8;
	public static final short OFFSET_2_LENGTH = 8;

	private String id;
	
	private int version;
	
	private int flags;
	
	private long entriesChunkOffset;
	
	/**
	 * Storage treats this as the position just past the names chunk's tag, so it steps back by the
	 * tag's length to check the tag.
	 */
	private long fileNamesChunkOffset;

	/**
	 * Constructor
	 * <ol>
	 *  <li>id</li>
	 *  <li>version</li>
	 *  <li>flags</li>
	 *  <li>entries chunk offset</li>
	 *  <li>file names chunk offset</li>
	 * </ol>
	 * @throws IOException 
	 * @throws DataFormatException 
	 **/
	public Metadata(File smpak) throws IOException, DataFormatException {
		SmpakInputStream is = new SmpakInputStream(new FileInputStream(smpak));
		try {
			id = is.readString(Storage.SMPAK_ID_LENGTH);
			// A wrong identifier rejects the file with DataFormatException before any later field
			// is read, and the finally block still closes the stream.
			if (!Storage.SMPAK_ID.equals(id)) {
				throw new DataFormatException();
			}
			version = is.readUnsignedShort();
			flags = is.readUnsignedShort();
			entriesChunkOffset = is.readUnsignedInt();
			fileNamesChunkOffset = is.readUnsignedInt();
		} finally {
			is.close();
		}
	}

	public String getId() {
		return id;
	}

	public int getFlags() {
		return flags;
	}

	public int getVersion() {
		return version;
	}

	public long getEntriesChunkOffset() {
		return entriesChunkOffset;
	}

	public long getFileNamesChunkOffset() {
		return fileNamesChunkOffset;
	}	

}
