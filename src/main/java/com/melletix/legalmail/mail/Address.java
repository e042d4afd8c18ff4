/*
 * Wraps one address string exactly as given, with no check and no setter.
 */
package com.melletix.legalmail.mail;

public class Address {

	private String mAddress;

	public Address(String address) {
		mAddress = address;
	}

	public String getAddress() {
		return mAddress;
	}
}
