package com.ge.dspmicro.device.api.commandframework;

import java.net.URL;

/**
 * This is an asynchronous command handler service interface. 
 * The individual command handlers are distinguished by keys. The application bundle 
 * developers would need to register their command handlers with unique keys.
 * Each application bundle should register its instance of ICommandHandler with this key
 * using OSGi component decleritive annotations. 
 * <pre> ex:
 *  &#064;Activate
 *   protected void activate(ComponentContext ctx) {
 *      Dictionary<String, Object> properties = new Hashtable<String, Object>();
 *      // register our handler
 *      properties.put(ICommandDispatcher.COMMAND_HANDLER_TYPE_KEY, KEY_HANDLE_MACHINE_COMMANDS);
 *      reg = ctx.getBundleContext().registerService(ICommandHandler.class.getName(), this, properties);
 *   }
 * </pre>
 */
public interface ICommandHandler {

    /**
     * Once the {@link ICommandDispatcher} thread encounters the registered key in 
     * the share message, it will invoke this interface to process the command string
     * @param commandHandlerKey The key of the command handler.
     * @param json The map of all distinguished targets and their respective shared commands.
     * @param baseUrl The framework rest baseurl
     * @param result The response message string. Application command handlers may or may not 
     * want to update this parameter. 
     * @return {@link CommandStatus} The outcome status.
     */
    public CommandStatus processCommand(String commandHandlerKey, String json, URL baseUrl, StringBuffer result);

    /**
     * Called when a command handler is to be registered
     * @return The unique key for this command handler
     */
    public String getKey();

}
