/*
 * Base checked exception of the mail classes, with or without an underlying cause.
 */
package com.melletix.legalmail.mail;

public class MessagingException extends Exception {

	public MessagingException(String message) {
		super(message);
	}

	public MessagingException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
