package com.rttstudio.rttapi;

/*
 * Stand-in for the traffic service client's network error, which no registry serves.
 */
public class NetworkException extends Exception {
	private static final long serialVersionUID = 1L;

	public NetworkException(String message) {
		super(message);
	}
}
