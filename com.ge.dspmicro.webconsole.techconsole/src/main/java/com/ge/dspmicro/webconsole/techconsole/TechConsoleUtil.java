/*
 * Builds logged exceptions from message keys and checks upload names against patterns defined on
 * TechConsoleConfigManager. The create methods log at error level and return the exception,
 * leaving the throw to the caller.
 */
package com.ge.dspmicro.webconsole.techconsole;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;

public class TechConsoleUtil {
    private static TechConsoleResources _resources = TechConsoleResources.getInstance();


	public static TechConsoleException createException(
			final Logger logger,
			final String msgKey,
			final Throwable cause,
			final Object... args) {
		String errMsg = _resources.getString(msgKey, args);
		if (cause != null)
			logger.error(errMsg, cause);
		else
			logger.error(errMsg);
		return new TechConsoleException(errMsg, cause);
	}
	public static FileConfigException createFileConfigException(
			final Logger logger,
			final String fileName,
			final String msgKey,
			final Throwable cause,
			final Object... args) {
		String errMsg = _resources.getString(msgKey, args);
		if (cause != null)
			logger.error(errMsg, cause);
		else
			logger.error(errMsg);
		return new FileConfigException(fileName, errMsg, cause);
	}
	
	/**
	 * Rejects a null name and, when a pattern is given, any name that does not match it in full.
	 * The name is HTML-escaped before going into the message, because doPost sends that message
	 * back to the browser, while the exception keeps the raw name.
	 */
	private static String sanitizeInput(final String name, final Pattern pattern, final Logger logger, final String errorMsgKey) {
		if (name == null || (pattern != null && !pattern.matcher(name).matches()))
		{
			throw createFileConfigException(logger, name, errorMsgKey, null, StringEscapeUtils.escapeHtml(name));
		}
		return name;
	}
	public static String sanitizeFileName(final Logger logger, final String fileName) throws FileConfigException {
		return sanitizeInput(fileName, TechConsoleConfigManager.UPLOAD_FILE_NAME_PATTERN, logger, "TechConsole.config.invalid.name.error");
	}
	public static String sanitizeFolderName(final Logger logger, final String folderName) throws FileConfigException {
		return sanitizeInput(folderName, TechConsoleConfigManager.UPLOAD_FOLDER_NAME_PATTERN, logger, "TechConsole.config.invalid.name.error");
	}
	
}
