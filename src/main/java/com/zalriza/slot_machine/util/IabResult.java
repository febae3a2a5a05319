package com.zalriza.slot_machine.util;

/**
 * The outcome of a billing call: the billing service's response code and a message.
 */
public class IabResult {
	private int response;
	private String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		return message + " (response: " + response + ")";
	}
}
