/*
 * Carries one ping to a route: a random UUID, the parameter map handed to the route, and the
 * callback that receives replies. A route answers by calling pong, which wraps its hop name,
 * status and text in a PongMessage and passes it, together with this ping, to the callback.
 */
package com.ge.dspmicro.validateroute.api;

import com.ge.dspmicro.validateroute.api.util.ValidateRouteResources;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Message sent to the IValidateRoute.
 *
 */
public class PingMessage implements IPingMessage, Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Each instance gets a fresh random ID unless setPingId replaces it.
	 */
	private UUID pingId = UUID.randomUUID();
	private Map<String, Object> params = new HashMap<String, Object>();
	private IPongNotification pongNotification;
		
	public PingMessage(Map<String, Object> params, IPongNotification pongNotification) {
		// Keeps the caller's map itself, so later changes the caller makes to it show up through
		// getParams and toString.
		this.params = params;
		this.pongNotification = pongNotification;
	}

	public UUID getPingId() {
		return pingId;
	}

	public void setPingId(UUID pingId) {
		this.pingId = pingId;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public IPongNotification getPongNotification() {
		return pongNotification;
	}

	public void setPongNotification(IPongNotification pongNotification) {
		this.pongNotification = pongNotification;
	}

	/* (non-Javadoc)
	 * @see com.ge.dspmicro.validateroute.api.IPingMessage#pong(java.lang.String, com.ge.dspmicro.validateroute.api.PongMessage.PongStatus, java.lang.String)
	 */
	@Override
	public void pong(String currentHopName, PongMessage.PongStatus pongStatus, String pongMessage) {	
		PongMessage pm = new PongMessage(currentHopName, pongStatus, pongMessage);
		// With no callback there is nowhere to deliver the reply, so the call fails with a
		// localized ValidateRouteException and the PongMessage built above is dropped.
		if (pongNotification == null) {
			throw new  ValidateRouteException(ValidateRouteResources.getInstance().getString("PingMessage.null_pong_notification"));
		}
		pongNotification.notify(this, pm);
	}
	
	
	public String toString() {
		// Adds one tab-indented line per parameter after the ID, so params {host=a} give the
		// header, then the Ping ID line, then a line reading host: a.
		String s = "Ping message:\n\tPing ID: "+pingId;
		for (String key : params.keySet()) {
			s = s + "\n\t"+key+": "+params.get(key);
		}
		return s;
	}


}
