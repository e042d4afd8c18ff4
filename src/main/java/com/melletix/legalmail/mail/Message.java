/*
 * Models a message in one of two shapes: one known only by its uid, for acting on stored messages,
 * or one with subject, recipients and a text body, for sending. Only the second shape has a body,
 * so setEncoding, getSize and getBody need it; a uid-only message gives empty recipient arrays.
 */
package com.melletix.legalmail.mail;

import com.melletix.legalmail.mail.store.UnavailableStorageException;

public class Message {

	public enum RecipientType {
		TO, CC
	}

	private String mUid;
	private String mSubject;
	private Address[] mTo = new Address[0];
	private Address[] mCc = new Address[0];
	private TextBody mBody;

	// Un messaggio gia' presente sul server, noto per il suo uid.
	public Message(String uid) {
		mUid = uid;
	}

	// Un nuovo messaggio da inviare.
	public Message(String subject, Address[] to, Address[] cc, String text) {
		mSubject = subject;
		mTo = to;
		mCc = cc;
		mBody = new TextBody(text);
	}

	public String getUid() {
		return mUid;
	}

	public String getSubject() {
		return mSubject;
	}

	/**
	 * Any type other than TO gives the cc array; the stored array itself is returned, so changes
	 * to it reach the message.
	 */
	public Address[] getRecipients(RecipientType type) throws MessagingException {
		return type == RecipientType.TO ? mTo : mCc;
	}

	public void setEncoding(String encoding) throws UnavailableStorageException {
		mBody.setEncoding(encoding);
	}

	public int getSize() {
		return mBody.getSize();
	}

	public TextBody getBody() {
		return mBody;
	}
}
