package com.lorsara.util.connect2.gson;

/**
 * a common response for standard API commands
 */
public class SimpleRes {
	public final int status_code;
	public final String reason_phrase;
	/**
	 * create an instance with given HTTP status-code and reason-phrase
	 * @param status_code
	 * HTTP status code, such as 200 ("Ok")
	 * @param reason_phrase
	 * A human-readable context as explanation of the HTTP request status (a.k.a. status-phrase)
	 */
	public SimpleRes(int status_code, String reason_phrase) {
		this.status_code = status_code;
		this.reason_phrase = reason_phrase;
	}
	/**
	 * same is($statusCode == 200)
	 * @return whether status-code represents the request is fully accomplished
	 */
	public boolean isOk() {
		// This is true only for exactly 200. Other success codes such as 201 or 204 give false.
		return status_code == 200;
	}
	/**
	 * same is($statusCode == 202)
	 * @return whether status-code represents the request is accepted before the task ends
	 */
	public boolean isBusy() {
		// 202 means the server accepted the task but hasn't finished it, as in
		// TransferAgent.isHttpUnfinished.
		return status_code == 202;
	}
}
