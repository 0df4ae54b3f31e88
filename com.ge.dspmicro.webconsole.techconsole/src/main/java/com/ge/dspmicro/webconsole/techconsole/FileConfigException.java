package com.ge.dspmicro.webconsole.techconsole;

/**
 * A refused or failed file operation, naming the file it is about.
 */
public class FileConfigException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String fileName;

	public FileConfigException(String fileName, String message, Throwable cause) {
		super(message, cause);
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
}
