package com.midario.client;

/**
 * A failure the client reports to the user: the message is shown, the code names the case.
 */
public class BaseException extends Exception {
	private static final long serialVersionUID = 1L;

	private String code;

	public BaseException(String message, String code) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
