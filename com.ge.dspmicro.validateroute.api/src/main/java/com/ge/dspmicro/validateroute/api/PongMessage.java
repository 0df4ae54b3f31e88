/*
 * Holds one route's reply to a ping: the hop that answered, one of three statuses and a text, all
 * set by the constructor, plus an error code and cause that only setters fill in. PingMessage.pong
 * builds these and hands them to the ping's callback.
 */
package com.ge.dspmicro.validateroute.api;

import java.io.Serializable;

/**
 * Pong message sent from the IValidationRoute.
 * 
 * 
 *
 */
public class PongMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Enumeration of the potential pong status values.
	 */
	public static enum PongStatus {
		SUCCESSFUL, COMPLETED, FAILED
	};

	private String currentHopName;

	/**
	 * Stays 0 unless setErrorCode is called, since the constructor never sets it.
	 */
	private int errorCode;

	private String pongMessage;

	private PongMessage.PongStatus pongStatus;
	
	/**
	 * Null unless setCause is called.
	 */
	private Throwable cause;
	
	public PongMessage(String currentHopName, PongStatus pongStatus,
			String pongMessage) {
		this.currentHopName = currentHopName;
		this.pongStatus = pongStatus;
		this.pongMessage = pongMessage;
	}

	public String getCurrentHopName() {
		return currentHopName;
	}

	/**
	 * The setter name differs from the getter's, but both work on currentHopName.
	 */
	public void setCurrentHop(String currentHopName) {
		this.currentHopName = currentHopName;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getPongMessage() {
		return pongMessage;
	}

	public void setPongMessage(String pongMessage) {
		this.pongMessage = pongMessage;
	}

	public PongStatus getPongStatus() {
		return pongStatus;
	}

	public void setPongStatus(PongStatus pongStatus) {
		this.pongStatus = pongStatus;
	}

	public Throwable getCause() {
		return cause;
	}

	public void setCause(Throwable cause) {
		this.cause = cause;
	}

	

}
