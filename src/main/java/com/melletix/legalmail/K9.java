/*
 * Holds one public, mutable static flag, false by default, shared process-wide.
 */
package com.melletix.legalmail;

public class K9 {

	// Quando e' attivo, ogni errore del servizio REST viene registrato con la richiesta che lo ha causato.
	public static boolean LEGALMAIL_DEBUG = false;
}
