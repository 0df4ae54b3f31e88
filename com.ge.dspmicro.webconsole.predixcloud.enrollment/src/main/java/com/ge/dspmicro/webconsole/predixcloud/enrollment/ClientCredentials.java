/*
 * Bean filled from the JSON body posted to updateClientCredentials. It carries the UAA and
 * enrollment endpoints, the activation code that serves as client secret, an optional device id,
 * and an optional network-interface label.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

/**
 * Class that represents the credentials that will get passed in as part of the plugin-enrollment flow
 * when selecting the instance to enroll with
 *
 */
public class ClientCredentials {
	private String uaaEndpoint;
	private String enrollmentEndpoint;
	/**
	 * Trimmed and used as the client secret.
	 */
	private String activationCode;
	/**
	 * May be null or empty; then the selected network interface supplies the id.
	 */
	private String deviceId;
	private String networkInterface;

	/**
	 * @return String : the device id
	 */
	public String getDeviceId() {
	    return deviceId;
	}
	
	/**
	 * @param deviceId  : the device id
	 */
	public void setDeviceId(String deviceId) {
	    this.deviceId = deviceId;
	}
	
	/**
	 * @return String: the selected network interface we're using as the deviceId
	 */
	public String getNetworkInterface() {
	    return this.networkInterface;
	}
	
	/**
	 * @param networkInterface The selected network interface passed in by the view. This may override
	 * the deviceId field.
	 */
	public void setNetworkInterface(String networkInterface) {
	    this.networkInterface = networkInterface;
	}
	
	/**
	 * @return String : the enrollment endpoint
	 */
	public String getEnrollmentEndpoint() {
		return enrollmentEndpoint;
	}
	
	/**
	 * @param enrollmentEndpoint  : the enrollment endpoint
	 */
	public void setEnrollmentEndpoint(String enrollmentEndpoint) {
		this.enrollmentEndpoint = enrollmentEndpoint;
	}
	
	/**
	 * @return String : the uaa endpoint
	 */
	public String getUaaEndpoint() {
		return uaaEndpoint;
	}
	
	/**
	 * @param uaaEndpoint : the uaa endpoint
	 */
	public void setUaaEndpoint(String uaaEndpoint) {
		this.uaaEndpoint = uaaEndpoint;
	}
	
	/**
	 * @return String : the client secret for the given ID
	 */
	public String getActivationCode() {
		return activationCode;
	}
	
	/**
	 * @param activationCode : the client secret for the given ID
	 */
	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}
}
