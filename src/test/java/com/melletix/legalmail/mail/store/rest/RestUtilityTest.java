/*
 * Checks each RestUtility call against MailServiceStub. Every test starts the stub afresh in its
 * own JVM, and the stub reloads its data on start, so moves, flags and settings changed by one
 * test never reach the next. Before each test the account with id 1001 logs in, so the tests use
 * the mario field directly. Helpers turn JSON lists into string lists, so whole results are
 * compared in order. Failures are checked by what RestUtility returns (false, null, -1) or throws
 * after the stub answers with an HTTP error status.
 */
package com.melletix.legalmail.mail.store.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melletix.legalmail.mail.Address;
import com.melletix.legalmail.mail.AuthenticationFailedException;
import com.melletix.legalmail.mail.InternalServerException;
import com.melletix.legalmail.mail.Message;
import com.melletix.legalmail.mail.transport.rest.RestSettings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import stubs.MailServiceStub;

@RunWith(RobolectricTestRunner.class)
public class RestUtilityTest {

	/**
	 * The stub's JVM: a new one for each test, ended in tearDown.
	 */
	private Process stub;
	/**
	 * Logs in by numeric id; setUp fills its session id before every test, and tests needing
	 * another session build their own settings.
	 */
	private RestSettings mario = new RestSettings("1001", "Segreta&1");

	@Before
	public void setUp() throws Exception {
		stub = MailServiceStub.start();
		// Must follow start(), which returns only once the stub listens; every test then begins
		// with a JSESSIONID in mario that the stub knows.
		RestUtility.executeLogin(mario, true);
	}

	@After
	public void tearDown() throws Exception {
		stub.destroy();
		stub.waitFor();
	}

	/**
	 * Reads one string field from each object, in order; getString throws JSONException for an
	 * object lacking the key, which fails the calling test.
	 */
	private static List<String> values(JSONArray array, String key) throws Exception {
		List<String> values = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
			values.add(array.getJSONObject(i).getString(key));
		return values;
	}

	/**
	 * The uids, as strings, on the page of positions 1 to 50, in the order the stub sorts them.
	 */
	private static List<String> uids(RestSettings settings, String folder) throws Exception {
		return values(RestUtility.getMessages(settings, folder, "&first=1&last=50", 50), "uid");
	}

	/**
	 * Drains the stream to its end and decodes it as UTF-8; the stream is not closed here.
	 */
	private static String text(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}

	@Test
	public void verifyAccountAcceptsTheCredentials() throws Exception {
		// Uses the full address, while aWrongPasswordIsRefused passes the numeric id; the stub's
		// account lookup accepts either.
		assertTrue(RestUtility.verifyAccount("mario.rossi@legalmail.it", "Segreta&1"));
	}

	@Test
	public void executeLoginByAddressKeepsTheSession() throws Exception {
		// A fresh settings object whose session id starts null, so only the executeLogin below can
		// set it; unlike setUp, it logs in with the address without its domain and with false.
		RestSettings settings = new RestSettings("mario.rossi", "Segreta&1");
		assertTrue(RestUtility.executeLogin(settings, false));
		assertNotNull(settings.getJSessionId());
		// A non-null folder list shows the stored JSESSIONID is accepted: for an unknown session
		// the stub answers 401, and getFolders then gives null (see
		// anUnknownSessionOrATooLargeMessageIsRefused).
		assertNotNull(RestUtility.getFolders(settings));
	}

	@Test
	public void getFoldersListsTheAccountsFolders() throws Exception {
		JSONArray folders = RestUtility.getFolders(mario);
		// The whole list is compared, so order counts: the stub returns folders in the order the
		// account's data holds them.
		assertEquals(Arrays.asList("INBOX", "Sent", "Trash"), values(folders, "name"));
		assertEquals("Posta in arrivo", folders.getJSONObject(0).getString("label"));
	}

	@Test
	public void createFolderAddsItOnce() throws Exception {
		assertTrue(RestUtility.createFolder(mario, "Pratiche"));
		assertTrue(values(RestUtility.getFolders(mario), "name").contains("Pratiche"));
		// The stub answers 400 when a folder of that name already exists, and createFolder must
		// report that as false.
		assertFalse(RestUtility.createFolder(mario, "Pratiche"));
	}

	@Test
	public void getMessagesListsAPageOldestFirstWithReceiptsAndRestoresTheSetting() throws Exception {
		// The stub lists a receipt only while the account's showReceipts setting is "true". Uid 2,
		// by this test's name a receipt, is on the page, and the setting reads "false" afterwards.
		// So getMessages has to switch it on for the call and back off.
		JSONArray page = RestUtility.getMessages(mario, "INBOX", "&first=1&last=2", 2);
		assertEquals(Arrays.asList("1", "2"), values(page, "uid"));
		assertEquals(Arrays.asList("Convocazione assemblea", "ACCETTAZIONE: Convocazione assemblea"), values(page, "subject"));
		assertEquals("false", RestUtility.getValoreOpzione(mario, "showReceipts"));
	}

	@Test
	public void getMessageCountCountsTheFolderAndAFilter() throws Exception {
		// Other tests list uids 1 to 3 in INBOX, yet the count is 2, which matches the stub
		// leaving out the receipt while showReceipts is "false".
		assertEquals(2, RestUtility.getMessageCount(mario, "INBOX", ""));
		// The filter is a raw query fragment ending in "&"; with unseen=true the stub drops
		// messages carrying \Seen, leaving one.
		assertEquals(1, RestUtility.getMessageCount(mario, "INBOX", "unseen=true&"));
	}

	@Test
	public void getDetailsMessageReadsTheMessage() throws Exception {
		JSONObject details = RestUtility.getDetailsMessage(mario, "INBOX", "1");
		assertEquals("anna.bianchi@legalmail.it", details.getString("from"));
		assertEquals("studio.verdi@legalmail.it", details.getString("cc"));
		assertEquals("L'assemblea e' convocata per il 20 novembre alle 18.", details.getString("body"));
		// The details give each attachment's id, name and size but not its content, which only
		// downloadAllegato returns.
		assertEquals("ordine_del_giorno.txt", details.getJSONArray("attachments").getJSONObject(0).getString("name"));
	}

	@Test
	public void statusReadsTheMessagesStatus() throws Exception {
		// Expects the numeric status stored for uid 2, which the stub sends as items[0].status.
		assertEquals(2, RestUtility.status(mario, "INBOX", "2"));
	}

	@Test
	public void downloadAllegatoReturnsTheAttachment() throws Exception {
		// Message 3, attachment id "2"; the text arrives as the raw response body, not as JSON.
		assertEquals("Fattura 128: 250,00 EUR", text(RestUtility.downloadAllegato(mario, "INBOX", "3", "2")));
	}

	@Test
	public void indirizziRispostaMessaggioAnswersTheSenderOrAll() throws Exception {
		// A plain reply addresses only the sender and leaves cc empty. A reply to all takes the
		// message's to and cc, drops the account's own address, and here leaves one address in cc.
		JSONObject reply = RestUtility.indirizziRispostaMessaggio(mario, "INBOX", "1", false);
		assertEquals("anna.bianchi@legalmail.it", reply.getString("to"));
		assertEquals("", reply.getString("cc"));
		assertEquals("studio.verdi@legalmail.it", RestUtility.indirizziRispostaMessaggio(mario, "INBOX", "1", true).getString("cc"));
	}

	@Test
	public void sendMessageStoresItAndDeliversIt() throws Exception {
		// The &, %, + and = in the subject and text, and the è, would be changed if form encoding
		// were skipped: the stub splits the body on & and = and decodes + as a space.
		Message message = new Message("Verbale & firme", new Address[] { new Address("anna.bianchi@legalmail.it") },
				new Address[0], "Il verbale è pronto: 50% + IVA = 250 EUR.");
		assertTrue(RestUtility.sendMessage(mario, message));
		// Positions 2 to 2 of Sent: the copy should come after the one message Sent holds from the
		// start (see copyMessagesCopiesThem). It is found by subject because filing it gave it a
		// new uid.
		assertEquals("Verbale & firme", RestUtility.getMessages(mario, "Sent", "&first=2&last=2", 2).getJSONObject(0).getString("subject"));

		RestSettings anna = new RestSettings("1002", "Segreta.2");
		// Delivery is checked from the recipient's own session: the stub copied the message into
		// that account's INBOX with a fresh uid, expected as the second entry there.
		RestUtility.executeLogin(anna, true);
		String uid = uids(anna, "INBOX").get(1);
		assertEquals("Il verbale è pronto: 50% + IVA = 250 EUR.", RestUtility.getDetailsMessage(anna, "INBOX", uid).getString("body"));
	}

	@Test
	public void moveMessagesMovesThem() throws Exception {
		assertTrue(RestUtility.moveMessages(mario, new String[] { "1", "3" }, "INBOX", "Trash"));
		// The expected lists show that Trash held nothing before the move and that INBOX keeps
		// only uid 2.
		assertEquals(Arrays.asList("1", "3"), uids(mario, "Trash"));
		assertEquals(Arrays.asList("2"), uids(mario, "INBOX"));
	}

	@Test
	public void copyMessagesCopiesThem() throws Exception {
		assertTrue(RestUtility.copyMessages(mario, new String[] { "3" }, "INBOX", "Sent"));
		// Copying leaves uid 3 in INBOX. The copy in Sent gets a fresh uid, so Sent is checked by
		// subject: its one original message, then the copy.
		assertEquals(Arrays.asList("1", "2", "3"), uids(mario, "INBOX"));
		JSONArray sent = RestUtility.getMessages(mario, "Sent", "&first=1&last=50", 50);
		assertEquals(Arrays.asList("Re: Convocazione assemblea", "Fattura n. 128"), values(sent, "subject"));
	}

	@Test
	public void deleteMessagesToTheTrashOrForGood() throws Exception {
		// With false and then true as the two flags, the message leaves INBOX and lands in Trash.
		assertTrue(RestUtility.deleteMessages(mario, new String[] { "3" }, "INBOX", false, true));
		assertEquals(Arrays.asList("1", "2"), uids(mario, "INBOX"));
		assertEquals(Arrays.asList("3"), uids(mario, "Trash"));
		// An empty uid array with the first flag true clears the whole folder; the stub discards
		// messages deleted from Trash rather than moving them again.
		assertTrue(RestUtility.deleteMessages(mario, new String[0], "Trash", true, false));
		assertEquals(Arrays.asList(), uids(mario, "Trash"));
	}

	@Test
	public void setFlagOnAMessageAListAndAFolder() throws Exception {
		assertTrue(RestUtility.setFlag(mario, "INBOX", "3", "Flagged", "true"));
		// The JSON text of a one-element array holding the string \Flagged, with the backslash
		// escaped by JSONArray.toString. RestUtility is expected to add the backslash to the
		// "Flagged" it was given. A single element also means message 3 had no flags before.
		assertEquals("[\"\\\\Flagged\"]", RestUtility.getDetailsMessage(mario, "INBOX", "3").getJSONArray("flags").toString());
		assertTrue(RestUtility.setFlagBatch(mario, "INBOX", Arrays.asList(new Message("1"), new Message("3")), "Seen", "false"));
		// Clearing Seen on uids 1 and 3 leaves two unseen messages.
		assertEquals(2, RestUtility.getMessageCount(mario, "INBOX", "unseen=true&"));
		assertTrue(RestUtility.markAllAs(mario, "INBOX", null, "Seen", "true"));
		// markAllAs with null flags every INBOX message as Seen, so the unseen count falls to 0.
		assertEquals(0, RestUtility.getMessageCount(mario, "INBOX", "unseen=true&"));
	}

	@Test
	public void setOptionsIsReadBackByGetValoreOpzione() throws Exception {
		assertTrue(RestUtility.setOptions(mario, "linesPerPage", "25"));
		// The value is stored as sent and read back as a string, so "25" and not 25 is expected.
		assertEquals("25", RestUtility.getValoreOpzione(mario, "linesPerPage"));
	}

	@Test
	public void getContactsReadsTheAddressBook() throws Exception {
		// Compared in the order the account's address book holds the contacts.
		assertEquals(Arrays.asList("anna.bianchi@legalmail.it", "studio.verdi@legalmail.it"),
				values(RestUtility.getContacts(mario, "", ""), "email"));
	}

	@Test
	public void pushRegisterAndUnregisterOnce() throws Exception {
		assertTrue(RestUtility.pushRegister("device-1", "mario.rossi@legalmail.it", "Segreta&1"));
		assertTrue(RestUtility.pushUnregister("device-1", "mario.rossi@legalmail.it"));
		// The token is gone after the first removal, so the stub answers 404, expected as false.
		assertFalse(RestUtility.pushUnregister("device-1", "mario.rossi@legalmail.it"));
	}

	@Test
	public void aWrongPasswordIsRefused() {
		// On a wrong password the stub answers 401, on the REST service for the first two calls
		// and on the push service for the third; each call must turn that into
		// AuthenticationFailedException.
		assertThrows(AuthenticationFailedException.class, () -> RestUtility.verifyAccount("1001", "sbagliata"));
		assertThrows(AuthenticationFailedException.class,
				() -> RestUtility.executeLogin(new RestSettings("1001", "sbagliata"), true));
		assertThrows(AuthenticationFailedException.class,
				() -> RestUtility.pushRegister("device-1", "mario.rossi@legalmail.it", "sbagliata"));
	}

	@Test
	public void anUnknownSessionOrATooLargeMessageIsRefused() throws Exception {
		// 70000 characters of body and no attachments exceed the stub's limit of 65536, so it
		// refuses this message's details with 416. Sent to the account's own address.
		RestUtility.sendMessage(mario, new Message("Grande", new Address[] { new Address("mario.rossi@legalmail.it") },
				new Address[0], "x".repeat(70000)));
		String uid = uids(mario, "Sent").get(1);
		// The details call still returns an object, carrying a text in place of the body; only a
		// fragment of that text is matched.
		assertTrue(RestUtility.getDetailsMessage(mario, "Sent", uid).getString("body").contains("non pu"));

		RestSettings unknown = new RestSettings("1001", "Segreta&1");
		// Same credentials, but a session id the stub never issued, so every call below gets 401
		// and none logs in again.
		unknown.setJSessionId("sconosciuta");
		assertNull(RestUtility.getFolders(unknown));
		assertTrue(RestUtility.getDetailsMessage(unknown, "INBOX", "1").getString("body").contains("troppo lungo"));
		// Each call reports the refused session its own way: null, a details object with a body
		// text, or false.
		assertFalse(RestUtility.setOptions(unknown, "linesPerPage", "25"));
	}

	@Test
	public void aMissingFolderOrMessageIsRefused() throws Exception {
		// Uid 99 is not in INBOX, and no folder named "Archivio" exists; the stub answers 400 to
		// both, expected as false.
		assertFalse(RestUtility.moveMessages(mario, new String[] { "99" }, "INBOX", "Trash"));
		assertFalse(RestUtility.moveMessages(mario, new String[] { "1" }, "INBOX", "Archivio"));
		// For status the stub answers 404 for both a missing message and a missing folder, and
		// status must return -1 either way.
		assertEquals(-1, RestUtility.status(mario, "INBOX", "99"));
		assertEquals(-1, RestUtility.status(mario, "Archivio", "1"));
	}

	@Test
	public void aFolderWithASpaceDeletesAndDownloads() throws Exception {
		// The name with a space travels as a query value for the move and as a path segment for
		// the download and the delete; the stub decodes both.
		assertTrue(RestUtility.createFolder(mario, "Pratiche 2026"));
		assertTrue(RestUtility.moveMessages(mario, new String[] { "3" }, "INBOX", "Pratiche 2026"));
		assertEquals("Fattura 128: 250,00 EUR", text(RestUtility.downloadAllegato(mario, "Pratiche 2026", "3", "2")));
		// With both flags false the message leaves the folder, which is then empty.
		assertTrue(RestUtility.deleteMessages(mario, new String[] { "3" }, "Pratiche 2026", false, false));
		assertEquals(Arrays.asList(), uids(mario, "Pratiche 2026"));
	}

	@Test
	public void aServerErrorIsReportedAsAFailure() throws Exception {
		stub.destroy();
		// The stub must have exited before port 443 can be bound again by the server below.
		stub.waitFor();
		HttpsServer failing = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		// The file named as the client's trust store is the key store the stub serves with, so the
		// TLS handshake still succeeds against this server.
		failing.setHttpsConfigurator(new HttpsConfigurator(MailServiceStub.ssl(System.getProperty("javax.net.ssl.trustStore"))));
		// Every path gets status 500 with an empty body.
		failing.createContext("/", ex -> MailServiceStub.send(ex, 500, ""));
		failing.start();
		try {
			// Only the two login calls throw; every later call must report the 500 through its
			// return value, false or null.
			assertThrows(InternalServerException.class, () -> RestUtility.verifyAccount("1001", "Segreta&1"));
			assertThrows(InternalServerException.class, () -> RestUtility.executeLogin(mario, true));
			assertFalse(RestUtility.sendMessage(mario, new Message("Verbale",
					new Address[] { new Address("anna.bianchi@legalmail.it") }, new Address[0], "Il verbale è pronto.")));
			assertFalse(RestUtility.moveMessages(mario, new String[] { "3" }, "INBOX", "Trash"));
			assertFalse(RestUtility.copyMessages(mario, new String[] { "3" }, "INBOX", "Sent"));
			assertFalse(RestUtility.deleteMessages(mario, new String[] { "3" }, "INBOX", false, true));
			assertFalse(RestUtility.setOptions(mario, "linesPerPage", "25"));
			assertFalse(RestUtility.setFlag(mario, "INBOX", "3", "Flagged", "true"));
			assertFalse(RestUtility.markAllAs(mario, "INBOX", null, "Seen", "true"));
			assertNull(RestUtility.downloadAllegato(mario, "INBOX", "3", "2"));
		} finally {
			// stop(0) frees port 443 without waiting for open exchanges.
			failing.stop(0);
		}
	}
}
