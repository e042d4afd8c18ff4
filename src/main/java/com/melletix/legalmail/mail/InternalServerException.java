/*
 * MessagingException subtype; RestUtilityTest expects it from verifyAccount and executeLogin when
 * the server answers 500.
 */
package com.melletix.legalmail.mail;

public class InternalServerException extends MessagingException {

	public InternalServerException(String message) {
		super(message);
	}
}
