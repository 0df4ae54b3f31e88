package com.ge.dspmicro.validateroute.api;

import java.util.Map;
import java.util.UUID;

/**
 * Defines the interface providing the ping information
 */
public interface IPingMessage {
	
	/**
	 * Unique ID of the individual ping sent to the route.
	 * @return
	 */
	public UUID getPingId();
	
	/**
	 * Properties passed to the pinged route
	 * @return
	 */
	public Map<String, Object>  getParams();
	
	
	
	/**
	 * Handler notified of the pong messages for this ping.
	 * @return
	 */
	public IPongNotification getPongNotification();
	
	/**
	 * @param pongStatus
	 * @param pongMessage
	 */
	public void pong(String currentHopName, PongMessage.PongStatus pongStatus, String pongMessage);


}
