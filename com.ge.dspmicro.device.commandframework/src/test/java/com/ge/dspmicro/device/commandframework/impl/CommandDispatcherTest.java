/*
 * Checks that CommandDispatcher routes by CommandHandlerType regardless of case. A command reaches
 * only the matching one of two mocked handlers, together with the unescaped inner command, and the
 * handler's status and reason text come back unchanged. Unreadable input yields FAILURE. An
 * unknown or missing handler type, or one whose handler has been removed, yields NOTSUPPORTED.
 */
package com.ge.dspmicro.device.commandframework.impl;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.ge.dspmicro.device.api.commandframework.*;

import java.net.URL;

import org.junit.Test;
import org.osgi.service.component.ComponentContext;

public class CommandDispatcherTest {

    @Test
    public void commandsReachTheirHandlerOrComeBackWithReason() throws Exception {
        ICommandHandler machine = mock(ICommandHandler.class);
        ICommandHandler other = mock(ICommandHandler.class);
        when(machine.getKey()).thenReturn("Machine");
        when(other.getKey()).thenReturn("Other");
        CommandDispatcher dispatcher = new CommandDispatcher();
        dispatcher.addCommandHandler(machine);
        dispatcher.addCommandHandler(other);
        dispatcher.activate(mock(ComponentContext.class));
        URL url = new URL("http://127.0.0.1:8080/cloud");
        // The stub matches the type "machine" exactly as it was sent, not the key "Machine", and
        // appends to the reason buffer passed as the fourth argument.
        when(machine.processCommand(eq("machine"), anyString(), eq(url), any())).thenAnswer(i -> {
            ((StringBuffer) i.getArgument(3)).append("polling set");
            return CommandStatus.SUCCESS;
        });

        StringBuffer reason = new StringBuffer();
        // The inner command is an escaped JSON string inside the outer object; the dispatcher must
        // hand it on as the plain text {"Command":"setpolling"}.
        String command = "{\"CommandHandlerType\":\"machine\",\"Command\":\"{\\\"Command\\\":\\\"setpolling\\\"}\"}";
        assertEquals(CommandStatus.SUCCESS, dispatcher.dispatchCommand(command, url, reason));
        assertEquals("polling set", reason.toString());
        verify(machine).processCommand("machine", "{\"Command\":\"setpolling\"}", url, reason);
        verify(other, never()).processCommand(any(), any(), any(), any());

        reason.setLength(0);
        // Truncated JSON gives FAILURE with a reason, and so does the literal null through the
        // overload without URL and reason.
        assertEquals(CommandStatus.FAILURE, dispatcher.dispatchCommand("{\"CommandHandlerType\":", null, reason));
        assertTrue(reason.toString().contains("could not be read"));
        assertEquals(CommandStatus.FAILURE, dispatcher.dispatchCommand("null"));

        reason.setLength(0);
        assertEquals(CommandStatus.NOTSUPPORTED, dispatcher.dispatchCommand("{\"CommandHandlerType\":\"Modbus\"}", null, reason));
        assertTrue(reason.toString().contains("Modbus"));
        reason.setLength(0);
        // With CommandHandlerType missing, the reason names that key.
        assertEquals(CommandStatus.NOTSUPPORTED, dispatcher.dispatchCommand("{\"Command\":\"x\"}", null, reason));
        assertTrue(reason.toString().contains("CommandHandlerType"));
        // After removal, the same type that routed before is no longer supported.
        dispatcher.removeCommandHandler(machine);
        assertEquals(CommandStatus.NOTSUPPORTED, dispatcher.dispatchCommand("{\"CommandHandlerType\":\"Machine\"}"));
    }
}
