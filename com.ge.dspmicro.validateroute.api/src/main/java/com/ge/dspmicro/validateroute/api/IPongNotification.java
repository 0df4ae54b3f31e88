package com.ge.dspmicro.validateroute.api;

/**
 * Defines the interface that must be received to be notified on the pong message from the IValidationRoute or subroutes.
 * 
 *
 */
public interface IPongNotification {

	public void notify(IPingMessage pingMsg, PongMessage pongMsg);
}
