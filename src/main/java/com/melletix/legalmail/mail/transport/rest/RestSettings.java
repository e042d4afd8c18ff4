/*
 * Mutable holder without checks: username and password are fixed at construction, while the
 * session id starts null and can be replaced any number of times.
 */
package com.melletix.legalmail.mail.transport.rest;

/*
 * Credenziali dell'account e sessione aperta sul servizio REST.
 * executeLogin vi conserva il JSESSIONID, che ogni altra richiesta rilegge.
 */
public class RestSettings {

	private String mUsername;
	private String mPassword;
	private String mJSessionId;

	public RestSettings(String username, String password) {
		mUsername = username;
		mPassword = password;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getJSessionId() {
		return mJSessionId;
	}

	public void setJSessionId(String jSessionId) {
		mJSessionId = jSessionId;
	}
}
