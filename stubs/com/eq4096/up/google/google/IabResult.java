// Stand-in for Google Play billing: the result of a billing operation; response 0 is success.
package com.eq4096.up.google.google;

public class IabResult {
	int response;
	String message;

	/**
	 * The message is kept as given; Google's class appends the response description.
	 */
	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult " + message + " (response " + response + ")";
	}
}
