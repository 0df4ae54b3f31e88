/*
 * Manages device config files and console actions as a declarative-services component. Folder
 * names are checked against the cloud client's folder list and resolved under a root directory,
 * and file names must canonicalise to a path inside that folder. Uploads are written to a temp
 * file, type-checked, then moved into place, and both uploads and deletes notify the bound change
 * listeners. Restart and config push are sent as nested JSON commands through the command
 * dispatcher, and an atomic flag lets only one push run at a time. The dispatcher, cloud client
 * and tech console are bound by the container; the listeners and ready callback are optional.
 */
package com.ge.dspmicro.webconsole.techconsole;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.dspmicro.device.api.commandframework.ICommandDispatcher;
import com.ge.dspmicro.device.api.config.ConfigFileChangeType;
import com.ge.dspmicro.device.api.config.ICloudClient;
import com.ge.dspmicro.device.api.config.IConfigFileChangedListener;
import com.ge.dspmicro.device.api.config.IConfigurationsReadyCallback;
import com.ge.dspmicro.device.api.techconsole.ITechconsole;
import com.ge.dspmicro.webconsole.techconsole.model.FileInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.FileItem;
import org.apache.tika.Tika;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for techconsole.
 *
 */
@Component(
    name = TechConsoleConfigManager.SERVICE_PID,
    provide = ITechConsoleConfigManager.class)
public class TechConsoleConfigManager implements ITechConsoleConfigManager {

    private static final String RESTART_COMMAND = "restart";
    private static final String UPLOAD_COMMAND = "uploadconfig";
    private static final String MACHINE_HANDLER_TYPE = "Machine";
    // Root folder that config folders are resolved against
    static String ROOT_FOLDER = System.getProperty("predix.home.dir") != null ? System.getProperty("predix.home.dir") : System.getProperty("user.dir");

    protected static final String SERVICE_PID = "com.ge.dspmicro.webconsole.techconsole";
    /**
     * Matched as substrings of the detected MIME type, so text/plain and application/xml both
     * pass.
     */
    private static final String[] VALID_CONTENT_TYPES = new String[] { "text", "xml" };
    static Logger _logger = LoggerFactory.getLogger(TechConsoleConfigManager.class);
    private static TechConsoleResources _resources = TechConsoleResources.getInstance();
    private Tika tika = new Tika();
    private IConfigurationsReadyCallback configReadyCallback;
    private ICloudClient cloudClient;
    /**
     * Created in activate; guards pushConfigFoldersToCloud so a second concurrent push is rejected
     * rather than queued.
     */
    private AtomicBoolean isPushingConfigs;
    /**
     * Copy-on-write, so listeners bound or unbound by the container while a notification loop runs
     * do not disturb the iteration.
     */
    private List<IConfigFileChangedListener> configFileChangedListeners = new CopyOnWriteArrayList<>();
    private ICommandDispatcher dispatcher;
    private ITechconsole techconsole;

    /**
     * Both patterns require a name to begin with one or more word characters; the file pattern
     * also allows dots after that.
     */
    public static final Pattern UPLOAD_FOLDER_NAME_PATTERN = Pattern.compile("^[\\w]+(?:([\\w\\s-/]*)([\\w-]+)|([\\w-]*))$");
    public static final Pattern UPLOAD_FILE_NAME_PATTERN = Pattern.compile("^[\\w]+(?:([\\w\\s\\.-]*)([\\w-]+)|([\\w-]*))");
    /**
     * Temp upload files are created here, under the same home directory that ROOT_FOLDER uses.
     */
    public static final String TMP_FOLDER = (System.getProperty("predix.home.dir") == null ? System.getProperty("user.dir") : System.getProperty("predix.home.dir")) + File.separator
        + "machine" + File.separator + "bin" + File.separator + "vms" + File.separator + "jdk" + File.separator + "storage" + File.separator + "tmp";

    /**
     * Activate Configuration Manager.
     *
     * @param ctx
     */
    @Activate
    public void activate(ComponentContext ctx) {
        // A fresh flag on each activation, so a deactivate and activate cycle starts with no push
        // in progress.
        isPushingConfigs = new AtomicBoolean(false);

        if (_logger.isDebugEnabled()) {
            _logger.debug("Techconsole service started.");
        }
    }

    /**
     * Deactivates the service
     */
    @Deactivate
    public void deactivate(ComponentContext ctx) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Techconsole service deactivated.");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.ge.dspmicro.webconsole.techconsole.ITechConsoleConfigManager#
     * getFolders()
     */
    @Override
    public List<String> getFolders() {
        // The same list is the allow-list that buildPath checks folder names against.
        return cloudClient.getFolders();
    }

    /**
     * List files in a folder
     *
     * @param folder
     * @return
     */
    @Override
    public List<FileInfo> getFilesInFolder(String folder) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("loading files for folder: " + folder);
        }
        List<FileInfo> files = new ArrayList<>();

        DirectoryStream<Path> stream = null;
        try {
            // Null means the folder is not on the allow-list or its canonical path leaves the
            // root.
            Path folderPath = buildPath(folder);
            if (folderPath == null) {
                // illegal parameter
                throw TechConsoleUtil.createException(_logger, "TechConsole.config.loadfiles.invalid.folder.error", null, folder == null ? "" : folder);
            }
            // Lists every entry; the loop keeps only visible non-directory entries, so subfolders
            // are never returned.
            stream = Files.newDirectoryStream(folderPath, "*");
            for (Path entry : stream) {
                // check hidden files and folders
                if (!Files.isHidden(entry) && !Files.isDirectory(entry)) {
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setFileName(entry.getFileName().toString());
                    File file = entry.toFile();
                    // Length is in bytes and lastModified in epoch milliseconds, both read at
                    // listing time.
                    fileInfo.setBytes(file.length());
                    fileInfo.setTimestamp(file.lastModified());
                    files.add(fileInfo);
                }
            }
            // return an empty list if folder not found
        } catch (IOException e) {
            // A listed folder that does not exist on disk yields an empty list instead of an
            // error.
            if (!(e instanceof NoSuchFileException)) {
                throw TechConsoleUtil.createException(_logger, "TechConsole.config.loadfiles.error", e, folder);
            }

        } finally {
            // Closed whichever way the try ends; a close failure is ignored so it cannot replace
            // the result or the original error.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // do nothing;
                }
            }
        }
        return files;
    }

    @Override
    public boolean setWebconsoleDisabled(boolean flag) {
        // The flag means disabled while the tech console API speaks of enabled, so it is inverted:
        // flag true gives enableConsole false.
        boolean enableConsole = !flag;
        // Already in the wanted state, so nothing changes; the method returns true on every path.
        if (this.techconsole.isConsoleEnabled() == enableConsole) {
            return true;
        }
        if (enableConsole) {
            this.techconsole.enableConsole(false);
        } else {
            this.techconsole.disableConsole(false);
        }
        return true;

    }

    @Override
    public boolean getWebconsoleDisabled() {
        return !this.techconsole.isConsoleEnabled();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.ge.dspmicro.webconsole.techconsole.ITechConsoleConfigManager#
     * isConfigReadyCallbackSet()
     */
    @Override
    public boolean isConfigReadyCallbackSet() {
        return this.configReadyCallback != null;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.ge.dspmicro.webconsole.techconsole.ITechConsoleConfigManager#
     * getConfigReadyCallback()
     */
    @Override
    public IConfigurationsReadyCallback getConfigReadyCallback() {
        return this.configReadyCallback;
    }

    @Override
    public URL getPredixCloudServiceUrl() {
        return cloudClient.getPredixCloudServiceUrl();
    }

    @Override
    public URL getExtraUploadServiceUrl() {
        return cloudClient.getExtraUploadServiceUrl();
    }

    /**
     * Upload a file
     *
     * @param destDir
     * @param fileName
     * @param fileItem
     * @return
     */
    @Override
    public FileInfo uploadFile(String destDir, String fileName, FileItem fileItem) {
        // the content type is checked on a temp file
        File tmpFile = null;
        InputStream typeCheckStream = null;
        try {
            // check if the folder will be part of OSGi conf config
            Path destFolder = buildPath(destDir);
            if (null == destFolder) {
                // illegal parameter
                throw TechConsoleUtil.createFileConfigException(_logger, fileItem.getName(), "TechConsole.config.upload.invalid.dir.error", null, destDir);
            }
            // Rejects names that canonicalise outside the folder, such as ../x, using the same
            // error key as a bad folder.
            File destFile = resolveFileInFolder(destFolder, fileName);
            if (null == destFile) {
                // illegal parameter
                throw TechConsoleUtil.createFileConfigException(_logger, fileItem.getName(), "TechConsole.config.upload.invalid.dir.error", null, destDir);
            }

            File tmpFolder = new File(TMP_FOLDER);
            // The temp directory must exist before createTempFile can place a file in it.
            tmpFolder.mkdirs();
            // Checked before the move, since afterwards the file always exists; this decides
            // REPLACED versus ADDED.
            boolean destFileExists = destFile.exists();
            // Copy to tmp file to check type
            tmpFile = File.createTempFile("upload-" + fileName, null, tmpFolder);
            fileItem.write(tmpFile);
            // The check below needs text or xml in the result: text/plain passes,
            // application/octet-stream fails.
            String contentType = tika.detect(tmpFile);
            // throw an exception if the content type is not valid
            if (null == contentType || !validateContentType(contentType)) {
                throw TechConsoleUtil.createFileConfigException(_logger, fileItem.getName(), "TechConsole.config.upload.unsupported.file.type.error", null, fileName,
                    contentType == null ? "Unknown ContentType" : contentType);
            }

            // A folder can be on the allow-list but not yet on disk, so it is created before the
            // move.
            if (!destFolder.toFile().exists()) {
                destFolder.toFile().mkdirs();
            }

            // A move, so the temp file is gone on success; REPLACE_EXISTING overwrites an existing
            // config of the same name.
            Files.move(tmpFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Start pushing config changes to all interested parties
            ConfigFileChangeType changeType = (destFileExists ? ConfigFileChangeType.REPLACED : ConfigFileChangeType.ADDED);
            // Listeners are told only after the file is in place, and get the caller's folder name
            // rather than the resolved path.
            notifyFileChanges(destDir, fileName, changeType);
            FileInfo uploadedFile = new FileInfo();
            uploadedFile.setFileName(fileName);
            // Size is the uploaded item's size and the timestamp is the current time, not the
            // file's modification time.
            uploadedFile.setBytes(fileItem.getSize());
            uploadedFile.setTimestamp(new Date().getTime());
            _logger.info(_resources.getString("TechConsole.config.uploaded", destDir, fileName));
            return uploadedFile;
        } catch (Exception e) {
            // Removes the temp file on any failure, including a rejected content type.
            if (tmpFile != null) {
                // If there was an error make sure tmp file deleted.
                tmpFile.delete();
            }
            // Errors already built with their message parameters pass through; anything else is
            // wrapped with the generic upload error key and the original message.
            if (e instanceof FileConfigException) {
                // generate error with all params (for NLS message)
                throw (FileConfigException) e;
            }

            throw TechConsoleUtil.createFileConfigException(_logger, fileItem.getName(), "TechConsole.config.upload.error", e, fileName, e.getMessage());
        } finally {
            if (null != typeCheckStream) {
                try {
                    typeCheckStream.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.ge.dspmicro.webconsole.techconsole.ITechConsoleConfigManager#
     * deleteFile(java.lang.String, java.lang.String)
     */
    @Override
    public FileInfo deleteFile(String folder, String file) {
        try {
            Path folderPath = buildPath(folder);

            // throw an exception if folder is invalid
            if (null == folderPath) {
                // illegal parameter
                throw TechConsoleUtil.createFileConfigException(_logger, file, "TechConsole.config.delete.file.invalid.folder.error", null, file, folder == null ? "" : folder);
            }

            // Null for names that leave the folder; treated the same as a missing file.
            File fileToDelete = resolveFileInFolder(folderPath, file);

            // throw an exception if file not found
            if (fileToDelete == null || !fileToDelete.exists()) {
                // illegal parameter
                throw TechConsoleUtil.createFileConfigException(_logger, file, "TechConsole.config.delete.file.not.found.error", null, file);
            }

            // Built before deleting, because length() of a file that no longer exists reads 0.
            FileInfo deletedFile = new FileInfo();
            deletedFile.setFileName(file);
            deletedFile.setBytes(fileToDelete.length());
            deletedFile.setTimestamp(new Date().getTime());
            // delete() signals failure only by returning false; the IOException sends it to the
            // catch below with the path as its message.
            if (!fileToDelete.delete()) {
                throw new IOException(fileToDelete.getPath());
            }

            // Only reached after the file is really deleted.
            notifyFileChanges(folder, file, ConfigFileChangeType.DELETED);

            _logger.info(_resources.getString("TechConsole.config.deleted", folder, file));
            return deletedFile;
            // throw and exception on IO error
        } catch (IOException e) {

            throw TechConsoleUtil.createFileConfigException(_logger, file, "TechConsole.config.delete.file.error", null, file, e.getMessage());
        }
    }

    /**
     * Calls listeners in list order. The try wraps the whole loop, so if one throws, the error is
     * logged, later listeners are not called, and the caller's upload or delete still succeeds.
     */
    private void notifyFileChanges(String folder, String file, ConfigFileChangeType changeType) {
        try {
            for (IConfigFileChangedListener listener : configFileChangedListeners) {
                listener.configFileChanged(folder, file, changeType);
            }
        } catch (Exception ex) {
            _logger.error(_resources.getString("TechConsole.config.change.notify.error"), ex);
        }

    }

    private boolean validateContentType(String contentType) {
        boolean valid = false;
        for (String validContentType : VALID_CONTENT_TYPES) {
            // Substring test, so application/xhtml+xml passes through xml; the caller has already
            // ruled out null.
            if (contentType.contains(validContentType)) {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Returns the file only if its canonical path lies strictly inside the folder. Example: folder
     * /home/configs with name ../secret canonicalises to /home/secret, which does not start with
     * /home/configs/, so the result is null. A name of . resolves to the folder itself and also
     * gives null, because the trailing separator is required.
     */
    private File resolveFileInFolder(Path folder, String fileName) throws IOException {
        if (fileName == null) {
            return null;
        }
        File file = folder.resolve(fileName).toFile();
        String folderPath = folder.toFile().getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (filePath.startsWith(folderPath + File.separator)) {
            return file;
        }
        return null;
    }

    /**
     * Returns the folder path only when the name is on the cloud client's folder list and its
     * canonical form starts with the canonical root; otherwise null. Example: root /opt/home and
     * name configs give /opt/home/configs.
     */
    private Path buildPath(String path) throws IOException {
        // Where folder must be a valid folder name.
        if (path == null || !cloudClient.getFolders().contains(path)) {
            return null;
        }
        Path resolvedPath = Paths.get(ROOT_FOLDER).resolve(path);
        // and it must be a folder under the OSGi home directory folder.
        // Use of platform dependent file.separator will not work if we send a
        // strangely formatted path string
        // to "cd .." or the like in a hostile attack. So, get the canonical
        // file paths and compare them
        String fullPath = resolvedPath.toFile().getCanonicalPath();
        String osgiRoot = Paths.get(ROOT_FOLDER).toFile().getCanonicalPath();
        if (fullPath.startsWith(osgiRoot)) {
            return resolvedPath;
        } else {
            return null;
        }
    }

    @Override
    public boolean getMbsaStatus() {
        return techconsole.isMbsaActive();
    }

    @Override
    public boolean restartContainer() {
        // The dispatcher writes a reason into this buffer when the command fails.
        StringBuffer failureReason = new StringBuffer();
        try {
            String restartCommand = constructRestartCommand();
            CommandStatus status = dispatcher.dispatchCommand(restartCommand, null, failureReason);
            // SUCCESS gives true, FAILURE throws with the dispatcher's reason, and any other
            // status, such as DELIVERED, gives false.
            if (status == CommandStatus.SUCCESS) {
                return true;
            } else if (status == CommandStatus.FAILURE) {
                throw new TechConsoleException(failureReason.toString());
            } else {
                return false;
            }
        } catch (IOException e) {
            // Only building the JSON throws IOException here; it is logged and rethrown as the
            // unchecked console exception.
            _logger.error(_resources.getString("TechConsole.error_restarting"), e);
            throw new TechConsoleException(e.getMessage(), e);
        }
    }

    /**
     * Builds an outer JSON object holding the handler type Machine and a command entry whose value
     * is itself the JSON text of an object with Command set to restart.
     */
    private String constructRestartCommand() throws JsonGenerationException, JsonMappingException, IOException {
        Map<String, String> payloadMap = new HashMap<>();
        // the command name for restart
        payloadMap.put("Command", RESTART_COMMAND);
        ObjectMapper mapper = new ObjectMapper();
        String commandPayload = mapper.writeValueAsString(payloadMap);

        Map<String, String> commandMap = new HashMap<>();
        commandMap.put(ICommandDispatcher.COMMAND_HANDLER_TYPE_KEY, MACHINE_HANDLER_TYPE);
        commandMap.put(ICommandDispatcher.COMMAND_KEY, commandPayload);
        return mapper.writeValueAsString(commandMap);
    }

    /**
     * Same nested command shape as the restart command but with uploadconfig. A JSON failure is
     * returned as FAILURE instead of thrown, and failureReason is left for the dispatcher to fill.
     */
    public CommandStatus pushConfigCommand(StringBuffer failureReason) {
        try {
            Map<String, String> payloadMap = new HashMap<>();
            payloadMap.put("Command", UPLOAD_COMMAND);
            ObjectMapper mapper = new ObjectMapper();
            String commandPayload = mapper.writeValueAsString(payloadMap);

            Map<String, String> commandMap = new HashMap<>();
            commandMap.put(ICommandDispatcher.COMMAND_HANDLER_TYPE_KEY, MACHINE_HANDLER_TYPE);
            commandMap.put(ICommandDispatcher.COMMAND_KEY, commandPayload);
            String pushConfigCommand = mapper.writeValueAsString(commandMap);
            return dispatcher.dispatchCommand(pushConfigCommand, null, failureReason);
        } catch (IOException e) {
            _logger.error("Push Configuration commands failed.", e);
            return CommandStatus.FAILURE;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ge.dspmicro.webconsole.techconsole.ITechConsoleConfigManager#
     * pushConfigFoldersToCloud()
     */
    @Override
    public String pushConfigFoldersToCloud() {
        // Preconditions are checked before the push flag is taken, so these errors never block a
        // later push.
        if (cloudClient.getFolders() == null || cloudClient.getFolders().isEmpty()) {
            throw TechConsoleUtil.createException(_logger, "TechConsole.config.push.no.config.folders.error", null);
        }
        if (cloudClient.getPredixCloudServiceUrl() == null && cloudClient.getExtraUploadServiceUrl() == null) {
            throw TechConsoleUtil.createException(_logger, "TechConsole.config.upload.client.missing.error", null);
        }
        // Only one config push at a time.
        if (isPushingConfigs.compareAndSet(false, true)) {
            try {
                StringBuffer failureReason = new StringBuffer();
                CommandStatus status = pushConfigCommand(failureReason);
                if (status == CommandStatus.SUCCESS) {
                    // Names both endpoints when both URLs are set, otherwise the single non-null
                    // one; the check above ensures at least one exists.
                    if (cloudClient.getPredixCloudServiceUrl() != null && cloudClient.getExtraUploadServiceUrl() != null) {
                        return _resources.getString("TechConsole.config.push.successful.both", cloudClient.getPredixCloudServiceUrl(), cloudClient.getExtraUploadServiceUrl());
                    } else {
                        URL successUrl = (cloudClient.getPredixCloudServiceUrl() != null ? cloudClient.getPredixCloudServiceUrl() : cloudClient.getExtraUploadServiceUrl());
                        return _resources.getString("TechConsole.config.push.successful", successUrl);
                    }
                } else if (status == CommandStatus.DELIVERED) {
                    // Async - Just inform the Web UI that it's in progress.
                    return _resources.getString("TechConsole.config.push.inprogress");
                } else {
                    // Other failures
                    throw TechConsoleUtil.createException(_logger, "TechConsole.error_pushing", null, failureReason);
                }
            } catch (TechConsoleException e) {
                // Console exceptions, including the failure thrown just above, pass through as
                // they are; any other exception is wrapped.
                throw e;
            } catch (Exception ex) {
                throw new TechConsoleException(ex.getMessage(), ex);
            } finally {
                // Released on every exit path, including thrown errors, so a failed push does not
                // lock out later ones.
                isPushingConfigs.compareAndSet(true, false);
            }
        } else {
            throw TechConsoleUtil.createException(_logger, "TechConsole.config.push.inprogress.error", null);
        }
    }

    /**
     * A mandatory binding; bnd pairs each set or add method with the unset or remove method of the
     * same suffix as its unbind.
     */
    @Reference
    public void setCommandDispatcher(ICommandDispatcher commandDispatcher) {
        dispatcher = commandDispatcher;
    }

    public void unsetCommandDispatcher(ICommandDispatcher commandDispatcher) {
        dispatcher = null;
    }

    /**
     * Zero or more listeners; each binding appends to the copy-on-write list.
     */
    @Reference(
        type = '*')
    public void addConfigFileChangedListener(IConfigFileChangedListener listener) {
        configFileChangedListeners.add(listener);
    }

    public void removeConfigFileChangedListener(IConfigFileChangedListener listener) {
        configFileChangedListeners.remove(listener);
    }

    /**
     * Optional: while unbound, isConfigReadyCallbackSet is false and getConfigReadyCallback
     * returns null.
     */
    @Reference(
        type = '?')
    public void setConfigReadyCallback(IConfigurationsReadyCallback callback) {
        this.configReadyCallback = callback;
    }

    public void unsetConfigReadyCallback(IConfigurationsReadyCallback callback) {
        this.configReadyCallback = null;
    }

    @Reference
    public void setCloudClient(ICloudClient cloudClient) {
        this.cloudClient = cloudClient;
    }

    public void unsetCloudClient(ICloudClient cloudClient) {
        this.cloudClient = null;
    }

    @Reference
    public void setTechconsole(ITechconsole techconsole) {
        this.techconsole = techconsole;
    }

    public void unsetTechconsole(ITechconsole techconsole) {
        this.techconsole = null;
    }
}
