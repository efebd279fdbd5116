/*
 * Holds where one archived file lives: the slice of the names chunk that holds its name, the
 * absolute offset of its data, its stored length and its flags. Storage reads these values through
 * readFileEntry, overwrites the names chunk offset with the header's value and fills fileName
 * afterwards from the name slice.
 */
package com.elnefen.smartfiszki.smpak;

public class FileEntry {

	public long fileNameOffset;

	public int fileNameLength;

	/**
	 * Storage inflates an entry as raw deflate data when this is 1 and copies any other value byte
	 * for byte.
	 */
	private int fileFlags;

	private long fileDataOffset;

	/**
	 * Number of bytes stored in the archive, which for a compressed entry is the deflated size,
	 * not the extracted one.
	 */
	private long fileLength;
	
	private long fileNamesChunkOffset;
	
	private long fileDataChunkOffset;
	
	private String fileName;

	public FileEntry(	
			long fileNamesChunkOffset,
			long fileNameOffset, 
			int fileNameLength, 
			int fileFlags,
			long fileDataChunkOffset,
			long fileDataOffset,
			long fileLength ) 
	{
		this.fileNameOffset = fileNameOffset;
		this.fileNameLength = fileNameLength;
		this.fileFlags = fileFlags;
		this.fileDataOffset = fileDataOffset;
		this.fileLength = fileLength;
		this.fileNamesChunkOffset = fileNamesChunkOffset;
		this.fileDataChunkOffset = fileDataChunkOffset;
	}
	
	public long getFileDataOffset() {
		return fileDataOffset;
	}

	public int getFileFlags() {
		return fileFlags;
	}

	public long getFileLength() {
		return fileLength;
	}
	
	public int getFileNameLength() {
		return fileNameLength;
	}

	public long getFileDataChunkOffset() {
		return fileDataChunkOffset;
	}

	public long getFileNamesChunkOffset() {
		return fileNamesChunkOffset;
	}

	public void setFileDataChunkOffset(long fileDataChunkOffset) {
		this.fileDataChunkOffset = fileDataChunkOffset;
	}

	public void setFileNamesChunkOffset(long fileNamesChunkOffset) {
		this.fileNamesChunkOffset = fileNamesChunkOffset;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

}
