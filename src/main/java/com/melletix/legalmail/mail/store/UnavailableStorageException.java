/*
 * MessagingException subtype with only a message; Message.setEncoding declares it.
 */
package com.melletix.legalmail.mail.store;

import com.melletix.legalmail.mail.MessagingException;

public class UnavailableStorageException extends MessagingException {

	public UnavailableStorageException(String message) {
		super(message);
	}
}
