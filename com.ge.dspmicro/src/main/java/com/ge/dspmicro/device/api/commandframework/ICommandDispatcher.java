package com.ge.dspmicro.device.api.commandframework;

import java.net.URL;

/**
 * This is an asynchronous compliance server command dispatcher service. It is used to distribute the received commands.
 * ICommandHandler is the interface for a command handler. All active command handlers are automatically registered.
 */
public interface ICommandDispatcher {

    public static final String SERVICE_PID = "com.ge.dspmicro.device.command.dispatcher";

    /**
     * The individual command entries are distinguished by targets and command json payloads.
     */
    public static final String COMMAND_KEY = "Command";

    /**
     * The command handler type entry.
     */
    public static final String COMMAND_HANDLER_TYPE_KEY = "CommandHandlerType";

    /**<p>
     * Dispatches a command entry asynchronously. The format of the entry is:
     * <pre>
       {
         "CommandHandlerType": "XXX"
         "Command": "command-specific json content"
       }
       </pre>
       The equivalent format of the response is:
       <pre>
       {
         "access_token": "value"
         "status": "DELIVERED"
       }
       </pre>
     * <p>The expected usage of this API is as follows:
     * <pre>
       void sendCommand{
         CommandStatus status = null;
         URL baseUrl;
         String commandJson = "{\"CommandHandlerType\":\"Machine\",\"Command\": {\"Command\": \"setpolling\"\"PollingTime\": \"" + pollingTime+ "\"}}}";
         status = _dispatcher.dispatchCommand(commandJson, baseUrl); 
     * </pre>
     * @param json The json formatted command entry string.
     * @param baseUrl The framework rest baseurl.
     * @return {@link CommandStatus} The outcome status.
     */
    public CommandStatus dispatchCommand(String json, URL baseUrl);

    /**
     * Dispatches a command entry synchronously. The format of the entry is same as above. 
     * <p>The expected usage of this API is as follows:
     * <pre>
       void sendCommand{
         CommandStatus status = null;
         URL baseUrl;
         String result = "";
         StringBuffer strbuf = new StringBuffer(result);
         String commandJson = "{\"CommandHandlerType\":\"Machine\",\"Command\": {\"Command\": \"setpolling\"\"PollingTime\": \"" + pollingTime + "\"}}}";
         status = _dispatcher.dispatchCommand(commandJson, baseUrl, strbuf); // synchronous API
     * </pre>
     * @param json The json formatted command entry string.
     * @param baseUrl The framework rest baseurl
     * @param result The contents of the result.
     * @return {@link CommandStatus} The outcome status.
     */
    public CommandStatus dispatchCommand(String json, URL baseUrl, StringBuffer result);

    /**
     * <b>PRIVATE</b><p/>
     * Dispatches a command entry. The format of the entry is:
     * <pre>
       {
         "CommandHandlerType": "XXX"
         "Command": "command-specific json content"
       }
       </pre>
       The equivalent format of the response is:
       <pre>
       {
         "access_token": "value"
         "status": "DELIVERED"
       }
       </pre>
     * @param json The json formatted command string.
     * @return {@link CommandStatus} The outcome status.
     */
    public CommandStatus dispatchCommand(String json);

}
