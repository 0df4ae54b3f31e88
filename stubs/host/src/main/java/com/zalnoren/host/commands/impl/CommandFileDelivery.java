/*
 * Stand-in for the cloud device agent's command delivery (the host's agent, not part of this project), which hands
 * the machine commands to ICommandDispatcher.dispatchCommand(json, url, failureReason). Here a command file dropped
 * into the home folder's commands/ (watched by FileInstall, org.apache.felix.fileinstall-commands.cfg) is dispatched
 * once: NAME.json holds the dispatcher's JSON, e.g.
 *   {"CommandHandlerType":"Machine","Command":"{\"Command\":\"getlogs\"}","url":"http://127.0.0.1:8090/logs/machine.log"}
 * where the optional "url" is the URL handed to the dispatcher (the one getlogs puts the log to). The status
 * (SUCCESS, DELIVERED, FAILURE, NOTSUPPORTED) and the failure reason are written beside it into NAME.result. A file
 * whose result is newer is not dispatched again (FileInstall hands the files on again when the container restarts);
 * an edited file is.
 */
package com.zalnoren.host.commands.impl;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.dspmicro.device.api.commandframework.ICommandDispatcher;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.felix.fileinstall.ArtifactInstaller;
import org.apache.felix.fileinstall.ArtifactListener;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches the command files of the commands folder.
 */
@Component(name = "com.zalnoren.host.commands", provide = { ArtifactListener.class, ArtifactInstaller.class }, configurationPolicy = ConfigurationPolicy.ignore)
public class CommandFileDelivery implements ArtifactInstaller {

    /** The folder of the home folder that holds the command files. */
    static final String FOLDER = "commands";

    private static final Logger _logger = LoggerFactory.getLogger(CommandFileDelivery.class);

    private final ObjectMapper mapper = new ObjectMapper();
    private ICommandDispatcher dispatcher;

    @Override
    public boolean canHandle(File file) {
        return file.getName().endsWith(".json") && FOLDER.equals(file.getAbsoluteFile().getParentFile().getName());
    }

    @Override
    public void install(File file) throws IOException {
        deliver(file);
    }

    @Override
    public void update(File file) throws IOException {
        deliver(file);
    }

    @Override
    public void uninstall(File file) {
        // a command, once dispatched, is not taken back
    }

    private void deliver(File file) throws IOException {
        String name = file.getName().substring(0, file.getName().length() - ".json".length());
        File result = new File(file.getParentFile(), name + ".result");
        if (result.lastModified() >= file.lastModified()) {
            return;
        }
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        URL url = null;
        try {
            JsonNode node = this.mapper.readTree(json).get("url");
            url = node == null ? null : new URL(node.asText());
        } catch (IOException e) {
            // the dispatcher answers FAILURE for a command it cannot read; a bad url fails the command that needs it
        }
        StringBuffer reason = new StringBuffer();
        CommandStatus status = this.dispatcher.dispatchCommand(json, url, reason);
        _logger.info("Command file " + file.getName() + ": " + status + " " + reason);
        Files.write(result.toPath(), (status + "\n" + reason + "\n").getBytes(StandardCharsets.UTF_8));
    }

    @Reference
    public void setDispatcher(ICommandDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void unsetDispatcher(ICommandDispatcher dispatcher) {
        this.dispatcher = null;
    }
}
