/*
 * Declares the configuration operations behind the tech console: listing, uploading and deleting
 * files in named config folders, toggling the web console, restarting the container, reading MBSA
 * status and pushing config folders to cloud endpoints, plus access to the optional config-ready
 * callback and the two upload URLs.
 */
package com.ge.dspmicro.webconsole.techconsole;

import com.ge.dspmicro.device.api.config.IConfigurationsReadyCallback;
import com.ge.dspmicro.webconsole.techconsole.model.FileInfo;

import java.net.URL;
import java.util.List;

import org.apache.commons.fileupload.FileItem;

/**
 * Interface for ConfigManager service.
 *
 */
public interface ITechConsoleConfigManager {

	public List<FileInfo> getFilesInFolder(String folder);

	boolean setWebconsoleDisabled(boolean flag);

	public boolean getWebconsoleDisabled();

	public List<String> getFolders();

	FileInfo uploadFile(String folder, String cloudFilePath, FileItem fileItem);

	FileInfo deleteFile(String folder, String file);

	boolean restartContainer();

	boolean getMbsaStatus();

	String pushConfigFoldersToCloud();

	boolean isConfigReadyCallbackSet();

	IConfigurationsReadyCallback getConfigReadyCallback();

	URL getPredixCloudServiceUrl();

	URL getExtraUploadServiceUrl();

}
