/*
 * Exposes tech console operations as JSON RPC methods by forwarding each call to whichever config
 * manager the Activator's static tracker currently holds. Folder and file names go through
 * TechConsoleUtil before reaching the manager; other arguments and results pass unchanged, except
 * that pushConfigFolders may replace the manager's success message with a redirect from the
 * config-ready callback.
 */
package com.ge.dspmicro.webconsole.techconsole;

import com.ge.dspmicro.device.api.config.IConfigurationsReadyCallback;
import com.ge.dspmicro.webconsole.techconsole.model.FileInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles JSON RPC calls.
 *
 */
public class JsonRpcHandler {

    static Logger _logger = LoggerFactory.getLogger(JsonRpcHandler.class);

    /**
     * Names are prefixed with the PID, giving e.g. TECHCONSOLE/listFiles; SERVICE_PID is a
     * compile-time constant, so using it before its declaration is fine. Only the methods named
     * here are exported.
     */
    public static final String[] EXPORTED_METHODS = new String[] { JsonRpcHandler.SERVICE_PID + "/listFiles", JsonRpcHandler.SERVICE_PID + "/listFolders",
        JsonRpcHandler.SERVICE_PID + "/setWebconsoleDisabled", JsonRpcHandler.SERVICE_PID + "/getWebconsoleDisabled", JsonRpcHandler.SERVICE_PID + "/deleteFile",
        JsonRpcHandler.SERVICE_PID + "/restartContainer", JsonRpcHandler.SERVICE_PID + "/getMbsaStatus", JsonRpcHandler.SERVICE_PID + "/pushConfigFolders" };

    public static final String SERVICE_PID = "TECHCONSOLE";

    public static final String[] EXPORTED_INTERFACES = new String[] { "*" };

    public List<FileInfo> listFiles(String folderName) {
        // clean the input string. Pass it back to an exception message if
        // necessary.
        return getTechConsoleConfigManager().getFilesInFolder(TechConsoleUtil.sanitizeFolderName(_logger, folderName));
    }

    public List<String> listFolders() {
        return getTechConsoleConfigManager().getFolders();
    }

    protected ITechConsoleConfigManager getTechConsoleConfigManager() {
        // Looked up on every call, so a replaced manager is picked up; null while none is tracked.
        return Activator.techConsoleConfigMgrTracker.getService();
    }

    public boolean setWebconsoleDisabled(boolean flag) {
        return getTechConsoleConfigManager().setWebconsoleDisabled(flag);
    }

    public boolean getWebconsoleDisabled() {
        return getTechConsoleConfigManager().getWebconsoleDisabled();
    }

    public boolean getMbsaStatus() {
        return getTechConsoleConfigManager().getMbsaStatus();
    }

    public boolean restartContainer() {
        return getTechConsoleConfigManager().restartContainer();
    }

    public FileInfo deleteFile(String fileName, String folderName) {
        // The RPC takes file then folder, but the manager takes folder then file, so the order is
        // swapped here.
        return getTechConsoleConfigManager().deleteFile(TechConsoleUtil.sanitizeFolderName(_logger, folderName), TechConsoleUtil.sanitizeFileName(_logger, fileName));
    }

    public String pushConfigFolders() {
        // The push runs first; a non-null redirect from the callback then replaces its success
        // message.
        String successMessage = getTechConsoleConfigManager().pushConfigFoldersToCloud();
        IConfigurationsReadyCallback cb = getTechConsoleConfigManager().getConfigReadyCallback();
        if (cb != null) {
            String redirect = cb.pushConfigRedirect();
            if (redirect != null) {
                return cb.pushConfigRedirect();
            }
        }
        return successMessage;
    }
}
