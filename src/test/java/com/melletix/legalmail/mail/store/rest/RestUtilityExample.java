/*
 * Makes RestUtility's calls in one pass against a single MailServiceStub process, so later calls
 * see what earlier ones changed: the INBOX unseen count is read before and after the flag changes,
 * Trash is counted before and after it is emptied, and Sent after a send. executeLogin comes first
 * because every call taking settings reads the JSESSIONID it stores there; verifyAccount and the
 * push calls take the address and password instead. Nothing is asserted, so the run passes
 * whatever the calls return, unless one throws.
 */
package com.melletix.legalmail.mail.store.rest;

import com.melletix.legalmail.mail.Address;
import com.melletix.legalmail.mail.Message;
import com.melletix.legalmail.mail.transport.rest.RestSettings;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MailServiceStub;

/*
 * The README's example: plays the app's part against the stand-in servers, one job after another,
 * and prints each call with what came back. Run it with: mvn -q test -Dtest=RestUtilityExample
 */
@RunWith(RobolectricTestRunner.class)
public class RestUtilityExample {

	/**
	 * String concatenation turns a null result into "null", so a call that fails without throwing
	 * still prints a line.
	 */
	private static void print(String call, Object result) {
		System.out.println(call + " -> " + result);
	}

	@Test
	public void run() throws Exception {
		// start() returns only once the stub has printed its ready line, so the first call does
		// not race its startup.
		Process stub = MailServiceStub.start();
		try {
			RestSettings settings = new RestSettings("1001", "Segreta&1");
			print("verifyAccount", RestUtility.verifyAccount("mario.rossi@legalmail.it", "Segreta&1"));
			// The session id is read after the call, because the call is what stores it in
			// settings.
			print("executeLogin", RestUtility.executeLogin(settings, true) + ", JSESSIONID " + settings.getJSessionId());
			print("getFolders", RestUtility.getFolders(settings));
			// Asks for INBOX positions 1 to 10; each entry is printed as uid and subject.
			JSONArray msgs = RestUtility.getMessages(settings, "INBOX", "&first=1&last=10", 10);
			for (int i = 0; i < msgs.length(); i++)
				print("getMessages INBOX", msgs.getJSONObject(i).getString("uid") + " " + msgs.getJSONObject(i).getString("subject"));
			print("getMessageCount INBOX unseen", RestUtility.getMessageCount(settings, "INBOX", "unseen=true&"));
			print("getDetailsMessage INBOX 1", RestUtility.getDetailsMessage(settings, "INBOX", "1").getString("body"));
			print("status INBOX 2", RestUtility.status(settings, "INBOX", "2"));
			ByteArrayOutputStream attachment = new ByteArrayOutputStream();
			// The attachment comes back as a stream of the raw response body, copied here and
			// decoded as UTF-8.
			RestUtility.downloadAllegato(settings, "INBOX", "3", "2").transferTo(attachment);
			print("downloadAllegato INBOX 3 2", attachment.toString("UTF-8"));
			print("indirizziRispostaMessaggio reply", RestUtility.indirizziRispostaMessaggio(settings, "INBOX", "1", false));
			print("indirizziRispostaMessaggio reply all", RestUtility.indirizziRispostaMessaggio(settings, "INBOX", "1", true));
			print("getContacts", RestUtility.getContacts(settings, "", ""));
			print("setOptions linesPerPage 20", RestUtility.setOptions(settings, "linesPerPage", "20"));
			print("getValoreOpzione linesPerPage", RestUtility.getValoreOpzione(settings, "linesPerPage"));
			print("setFlag INBOX 3 Flagged", RestUtility.setFlag(settings, "INBOX", "3", "Flagged", "true"));
			print("setFlagBatch INBOX 1,3 Seen false",
					RestUtility.setFlagBatch(settings, "INBOX", Arrays.asList(new Message("1"), new Message("3")), "Seen", "false"));
			print("markAllAs INBOX Seen", RestUtility.markAllAs(settings, "INBOX", null, "Seen", "true"));
			print("getMessageCount INBOX unseen", RestUtility.getMessageCount(settings, "INBOX", "unseen=true&"));
			// A folder name with a space, then used as a move target and counted, so the name must
			// survive both uses.
			print("createFolder Pratiche 2026", RestUtility.createFolder(settings, "Pratiche 2026"));
			print("copyMessages INBOX 1 -> Sent", RestUtility.copyMessages(settings, new String[] { "1" }, "INBOX", "Sent"));
			print("moveMessages INBOX 3 -> Pratiche 2026",
					RestUtility.moveMessages(settings, new String[] { "3" }, "INBOX", "Pratiche 2026"));
			print("getMessageCount Pratiche 2026", RestUtility.getMessageCount(settings, "Pratiche 2026", ""));
			// Trash is counted after uid 1 is moved there, then again after the call that empties
			// it.
			print("deleteMessages INBOX 1 to the trash", RestUtility.deleteMessages(settings, new String[] { "1" }, "INBOX", false, true));
			print("getMessageCount Trash", RestUtility.getMessageCount(settings, "Trash", ""));
			print("deleteMessages Trash all for good", RestUtility.deleteMessages(settings, new String[0], "Trash", true, false));
			print("getMessageCount Trash", RestUtility.getMessageCount(settings, "Trash", ""));
			// Sent is counted after sending because the stub files a copy of each sent message
			// there.
			print("sendMessage to anna.bianchi", RestUtility.sendMessage(settings, new Message("Verbale",
					new Address[] { new Address("anna.bianchi@legalmail.it") }, new Address[0], "Il verbale è pronto.")));
			print("getMessageCount Sent", RestUtility.getMessageCount(settings, "Sent", ""));
			print("pushRegister", RestUtility.pushRegister("device-1", "mario.rossi@legalmail.it", "Segreta&1"));
			print("pushUnregister", RestUtility.pushUnregister("device-1", "mario.rossi@legalmail.it"));
		} finally {
			// Runs even when a call throws, ending the stub's JVM so ports 443 and 8080 are free
			// for the next run.
			stub.destroy();
		}
	}
}
