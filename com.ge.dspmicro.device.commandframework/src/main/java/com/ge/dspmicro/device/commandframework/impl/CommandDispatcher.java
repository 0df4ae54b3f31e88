/*
 * Routes JSON command strings to pluggable handlers. OSGi binds and unbinds each handler into a
 * concurrent map keyed by its getKey value, and deactivation empties that map. dispatchCommand
 * parses the command as a flat string-to-string JSON object and reads the handler type and command
 * value from it. It passes both to the handler whose key matches the type, ignoring case, and
 * returns that handler's status. Each failure is logged and, when a buffer is given, appended to
 * it as the failure reason.
 */
package com.ge.dspmicro.device.commandframework.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.dspmicro.device.api.commandframework.ICommandDispatcher;
import com.ge.dspmicro.device.api.commandframework.ICommandHandler;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command dispatcher service
 */
@Component(
		name="com.ge.dspmicro.device.command.dispatcher",
		provide=ICommandDispatcher.class)

public class CommandDispatcher implements ICommandDispatcher {

	private static Logger _logger = LoggerFactory
            .getLogger(CommandDispatcher.class);
	
	/**
	 * Shared singleton that formats the logged and returned messages from the resource bundle.
	 */
	private static CommandFrameworkResources _resource =
			CommandFrameworkResources.getInstance();
	
	private ObjectMapper mapper = new ObjectMapper();

	/** The handlers map. */
	private Map<String, ICommandHandler> commandHandlerMap = new ConcurrentHashMap<String, ICommandHandler>();

	/**
	 * Called when the component is activated.
	 */
	@Activate
	public void activate(ComponentContext ctx) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Command Dispatcher Service Started");
		}
	}

	/**
	 * Called when the component is deactivated; drops all registered handlers.
	 */
	@Deactivate
	public void deactivate(ComponentContext ctx) {

		commandHandlerMap.clear();
		if (_logger.isDebugEnabled()) {
			_logger.debug("Command Dispatcher Service Stopped");
		}
	}

	/**
	 * Bind the command handler.
	 *
	 * @param commandHandler
	 *            the command handler
	 */
	@Reference(type = '*')
	public void addCommandHandler(final ICommandHandler commandHandler) {
		// Removing first shows whether the key was already bound, so a warning can be logged; the
		// newly bound handler then replaces the older one.
		if(commandHandlerMap.remove(commandHandler.getKey()) != null) {
			_logger.warn(_resource.getString("CommandDispatcher.existing_handler",commandHandler.getKey()));
		}

		commandHandlerMap.put(commandHandler.getKey(), commandHandler);
	}

	/**
	 * Unbind the command handler.
	 * 
	 * @param commandHandler
	 *            the command handler
	 */
	public void removeCommandHandler(final ICommandHandler commandHandler) {
		commandHandlerMap.remove(commandHandler.getKey());
	}

	@Override
	public CommandStatus dispatchCommand(String command) {
		// Passing a null buffer means failure reasons are only logged.
		return dispatchCommand(command, null, null);
	}

	@Override
	public CommandStatus dispatchCommand(String command, URL url) {
		return dispatchCommand(command, url, null);
	}

	@Override
	public CommandStatus dispatchCommand(String command, URL url, StringBuffer failureReason) {
		
		if(_logger.isInfoEnabled())
			_logger.info(_resource.getString("CommandDispatcher.command_received",command,url));
		
		Map<String,String> dataMap = null;
		try {
			TypeReference<HashMap<String,String>> typeRef 
            = new TypeReference<HashMap<String,String>>() {};
            // Any parse or mapping error surfaces as an IOException and ends in FAILURE.
            dataMap = mapper.readValue(command, typeRef);
            // A JSON literal null yields a null map, so it is routed into the same failure path as
            // unreadable input.
            if(dataMap == null)
            	throw new IOException();
            
		} catch (IOException e) {
			String errMsg = _resource.getString("CommandDispatcher.command_data_read.error");
			if(failureReason != null)
				failureReason.append(errMsg);
			_logger.error(errMsg);
		}
		if(dataMap == null)
			return CommandStatus.FAILURE;
		
		String handlerType = dataMap.get(ICommandDispatcher.COMMAND_HANDLER_TYPE_KEY);
		// May be null when the key is absent; it is passed to the handler unchanged.
		String commandValue = dataMap.get(ICommandDispatcher.COMMAND_KEY);
		if(_logger.isDebugEnabled())
			_logger.debug(_resource.getString("CommandDispatcher.handlertype_received", handlerType));
		// Defaults to NOTSUPPORTED, so a missing type or an unmatched type returns NOTSUPPORTED
		// rather than FAILURE.
		CommandStatus status = CommandStatus.NOTSUPPORTED;
		if(handlerType == null) {
			String errMsg = _resource.getString("CommandDispatcher.command_type_unknown");
			if(failureReason != null)
				failureReason.append(errMsg);
			_logger.error(errMsg);
			return status;
		}
		boolean processed = false;
		// A linear scan is used instead of a map lookup because matching ignores case, so type
		// "Reboot" finds a handler keyed "reboot". The first match in the map's iteration order
		// wins.
		for(final ICommandHandler commandHandler : commandHandlerMap.values()) {
			if(handlerType.equalsIgnoreCase(commandHandler.getKey())) {
				processed = true;
				status = commandHandler.processCommand(handlerType, commandValue, url, failureReason);
				break;
			}
		}
		if(!processed) {
			String errMsg = _resource.getString("CommandDispatcher.command_notsupported",handlerType);
			if(failureReason != null)
				failureReason.append(errMsg);
			_logger.error(errMsg);
		}
		return status;
	}
}
