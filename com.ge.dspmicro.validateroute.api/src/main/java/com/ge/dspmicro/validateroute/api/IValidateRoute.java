package com.ge.dspmicro.validateroute.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Defines the top level interface that a must be supported by components or
 * routes that are used to confirm the configuration prior to execution of
 * integration routes. Implementing classes will send a ping message the routes
 * they depend on, responding with a pong response.
 * 
 * 
 */
public interface IValidateRoute {

	/**
	 * Unique ID of the IValidateRoute
	 * 
	 * @return
	 */
	public UUID getRouteId();

	/**
	 * Name of the route.
	 * 
	 * @return
	 */
	public String getRouteName();

	/**
	 * The method to call on the IValidateRoute class that used to ping the
	 * impacted route. Method should be used within a larger framework that will
	 * send pings to all routes and respond accordingly
	 * 
	 * @param ping
	 */
	public void ping(IPingMessage ping);

	/**
	 * Defines the properties required for the route. Routes that send pings to
	 * other routes access these properties.
	 * 
	 * @return
	 */
	public List<ParameterDescription> getParameterDescriptions();

	/**
	 * Defines the PingMessage object used with the ping message.
	 * 
	 * @param params
	 * @param pongNotification
	 * @return
	 */
	public IPingMessage createPingMessage(Map<String, Object> params, IPongNotification pongNotification);

}
