/*
 * MessagingException subtype that carries only a message text, with no cause.
 */
package com.melletix.legalmail.mail;

public class CertificateValidationException extends MessagingException {

	public CertificateValidationException(String message) {
		super(message);
	}
}
