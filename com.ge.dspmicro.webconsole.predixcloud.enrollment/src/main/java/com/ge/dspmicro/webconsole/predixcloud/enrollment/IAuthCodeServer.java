package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles incoming authcode redirects from PredixCloud, and uses
 * them to enroll the edge device with PredixCloud.
 */
interface IAuthCodeServer {
	
	/**
	 * Request handler for incoming authcode redirects
	 * @param request
	 * @param response
	 * @param authcode
	 * @return Simple string response
	 */
	public abstract String handleAuthcode(HttpServletRequest request, HttpServletResponse response, String authcode);

	/**
	 * The network interfaces of the current device.
	 * @param request
	 * @param response
	 * @return A set of readable network interface names for this device.
	 */
	public abstract Set<String> handleAddresses(HttpServletRequest request, HttpServletResponse response);

	/**
	 * Set the redirect URL used when requesting an authcode.
	 * 
	 * @param url Redirect URL
	 */
	public abstract void setRedirectUrl(String url);
}
