package com.ge.dspmicro.device.api.commandframework;

/**
 * The outcome of a command.
 *
 */
public enum CommandStatus {
    DELIVERED, SUCCESS, NOTSUPPORTED, FAILURE
}
