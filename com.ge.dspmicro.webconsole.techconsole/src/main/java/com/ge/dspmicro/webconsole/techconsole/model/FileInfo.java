package com.ge.dspmicro.webconsole.techconsole.model;

/**
 * A file of a config folder: its name, size in bytes and time (ms since the epoch).
 */
public class FileInfo {

	private String fileName;
	private long bytes;
	private long timestamp;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getBytes() {
		return bytes;
	}

	public void setBytes(long bytes) {
		this.bytes = bytes;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
