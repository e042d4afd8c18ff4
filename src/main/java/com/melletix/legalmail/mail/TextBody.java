/*
 * Keeps a message text; writeTo writes it only after setEncoding chose "8bit", and otherwise
 * throws UnsupportedEncodingException, including when no encoding was ever set.
 */
package com.melletix.legalmail.mail;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class TextBody {

	private String mText;
	private String mEncoding;

	public TextBody(String text) {
		mText = text;
	}

	// La codifica di trasferimento in cui writeTo scrive il testo: "8bit", cioe' UTF-8.
	public void setEncoding(String encoding) {
		mEncoding = encoding;
	}

	/**
	 * Counts UTF-16 chars, not the bytes writeTo sends: "è" counts 1 here but is 2 bytes in UTF-8.
	 */
	public int getSize() {
		return mText.length();
	}

	public void writeTo(OutputStream out) throws IOException {
		if (!"8bit".equals(mEncoding))
			throw new UnsupportedEncodingException(mEncoding);
		out.write(mText.getBytes("UTF-8"));
	}
}
