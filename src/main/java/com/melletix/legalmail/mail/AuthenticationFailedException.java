/*
 * MessagingException subtype; RestUtilityTest expects it when a login or push registration uses a
 * wrong password.
 */
package com.melletix.legalmail.mail;

public class AuthenticationFailedException extends MessagingException {

	public AuthenticationFailedException(String message) {
		super(message);
	}
}
