/*
 * Stand-in for the two services that RestUtility talks to and that can't be had here:
 * the certified-mail REST service (https://m.legalmail.infocert.it/rest/..., HTTPS on port 443)
 * and the push-registration service (https://push.example:8080/LMPG-Services/LMPG-Services/push/..., HTTPS on 8080).
 * It loads accounts, folders, messages, contacts and settings from stubs/data.json (or the file that the
 * system property stubs.data names) and changes them in memory as requests arrive. stubs/hosts points both
 * host names at this machine; the key store (property stubs.keystore) is made by the build with keytool.
 * start() runs it in a JVM of its own, which ends when its caller closes its standard input or dies.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailServiceStub {

	static final String INBOX = "INBOX", SENT = "Sent", TRASH = "Trash";
	static final int MAX_MESSAGE_SIZE = 65536; // larger messages are refused with 416 by getMessageDetails

	static JSONArray accounts;
	static final Map<String, JSONObject> sessions = new HashMap<>();
	static final Map<String, String> pushTokens = new HashMap<>(); // account address -> token
	static int nextUid;

	/* Starts the stand-in in its own JVM, on the test class path, and returns once it listens. */
	public static Process start() throws IOException {
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"),
				"-Dstubs.data=" + System.getProperty("stubs.data", "stubs/data.json"),
				"-Dstubs.keystore=" + System.getProperty("javax.net.ssl.trustStore"),
				MailServiceStub.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		if (p.getInputStream().read() == -1)
			throw new IOException("the stand-in servers did not start");
		return p;
	}

	public static void main(String[] args) throws Exception {
		accounts = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.data"))),
				StandardCharsets.UTF_8)).getJSONArray("accounts");
		for (JSONObject account : list(accounts))
			for (JSONObject folder : list(account.getJSONArray("folders")))
				for (JSONObject m : list(folder.getJSONArray("messages")))
					nextUid = Math.max(nextUid, m.getInt("uid") + 1);

		SSLContext ssl = ssl(System.getProperty("stubs.keystore"));
		HttpsServer mail = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		mail.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mail.createContext("/rest/", MailServiceStub::mail);
		mail.start();
		HttpsServer push = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		push.setHttpsConfigurator(new HttpsConfigurator(ssl));
		push.createContext("/LMPG-Services/LMPG-Services/push/", MailServiceStub::push);
		push.start();

		System.out.println("ready");
		while (System.in.read() != -1)
			;
		System.exit(0);
	}

	/* The servers' TLS context, with the key of the key store that the build makes. */
	public static SSLContext ssl(String keystore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		char[] password = "changeit".toCharArray();
		ks.load(new FileInputStream(keystore), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	static synchronized void mail(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath();
			if (path.equals("/rest/session")) {
				JSONObject account = login(form(body(ex)), "login");
				if (account == null) {
					send(ex, 401, "");
					return;
				}
				String id = UUID.randomUUID().toString().replace("-", "");
				sessions.put(id, account);
				ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/; Secure");
				send(ex, 200, "{\"items\":[{\"status\":0}]}");
				return;
			}
			Map<String, List<String>> q = form(uri.getRawQuery());
			String[] token = first(q, "xsrfToken").split("@", 2);
			JSONObject account = sessions.get(token[0]);
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			if (account == null || token.length < 2 || cookie == null || !cookie.startsWith("JSESSIONID=" + token[0] + ";")) {
				send(ex, 401, "");
				return;
			}
			String op = token[1];
			String[] parts = path.replaceFirst("^/rest/[a-z]+/?", "").split("/");
			JSONObject settings = account.getJSONObject("settings");
			JSONObject folder = folder(account, parts[0]);
			JSONObject result = new JSONObject();

			if (op.equals("getSetting")) {
				result.put("value", settings.opt(parts[0]));
			} else if (op.equals("setSetting")) {
				settings.put(parts[0], first(q, "value"));
			} else if (op.equals("getContacts")) {
				result.put("list", account.getJSONArray("contacts"));
			} else if (op.equals("getFolders")) {
				JSONArray folders = new JSONArray();
				for (JSONObject f : list(account.getJSONArray("folders")))
					folders.put(new JSONObject(f, new String[] { "name", "label" }));
				result.put("folders", folders);
			} else if (op.equals("createFolder")) {
				String name = first(q, "name");
				if (folder(account, name) != null) {
					send(ex, 400, "");
					return;
				}
				account.getJSONArray("folders").put(new JSONObject().put("name", name).put("label", name)
						.put("messages", new JSONArray()));
				send(ex, 204, "");
				return;
			} else if (op.equals("send")) {
				Map<String, List<String>> f = form(body(ex));
				JSONObject m = new JSONObject().put("from", account.getString("address"))
						.put("to", first(f, "to")).put("cc", first(f, "cc")).put("subject", first(f, "subject"))
						.put("date", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString())
						.put("body", first(f, "body")).put("flags", new JSONArray()).put("status", 0)
						.put("receipt", false).put("attachments", new JSONArray());
				copy(m, folder(account, SENT));
				for (String address : recipients(m)) {
					JSONObject recipient = account(address);
					if (recipient != null)
						copy(m, folder(recipient, INBOX));
				}
			} else if (folder == null) {
				send(ex, op.equals("status") ? 404 : 400, "");
				return;
			} else if (op.equals("getMessages")) {
				List<JSONObject> msgs = new ArrayList<>();
				for (JSONObject m : list(folder.getJSONArray("messages")))
					if ((!m.getBoolean("receipt") || settings.getString("showReceipts").equals("true"))
							&& (!"true".equals(first(q, "unseen")) || !flags(m).contains("\\Seen")))
						msgs.add(m);
				String orderBy = settings.getString("messagesOrderBy");
				msgs.sort(Comparator.comparing((JSONObject m) -> m.optString(orderBy)));
				if (settings.getString("messagesOrderDir").equals("DESC"))
					Collections.reverse(msgs);
				int firstIndex = q.containsKey("first") ? Integer.parseInt(first(q, "first")) : 1;
				int last = q.containsKey("last") ? Integer.parseInt(first(q, "last"))
						: firstIndex + settings.getInt("linesPerPage") - 1;
				JSONArray page = new JSONArray();
				for (int i = firstIndex - 1; i < Math.min(last, msgs.size()); i++)
					page.put(view(msgs.get(i), false));
				result.put("number", msgs.size()).put("msgs", page);
			} else if (op.equals("moveMessages") || op.equals("copyMessages") || op.equals("deleteMessages")
					|| op.equals("setFlagMessages") && parts[1].equals("messages")) {
				List<JSONObject> msgs = new ArrayList<>();
				if (parts[1].equals("all") || op.equals("setFlagMessages") && !q.containsKey("uid"))
					msgs = list(folder.getJSONArray("messages"));
				else
					for (String uid : q.getOrDefault("uid", List.of()))
						msgs.add(message(folder, uid));
				JSONObject dest = op.equals("deleteMessages")
						? ("true".equals(first(q, "moveToTrash")) && !folder.getString("name").equals(TRASH)
								? folder(account, TRASH) : new JSONObject().put("messages", new JSONArray()))
						: op.equals("setFlagMessages") ? folder
						: folder(account, first(q, op.equals("moveMessages") ? "moveto" : "copyto"));
				if (msgs.contains(null) || dest == null) {
					send(ex, 400, "");
					return;
				}
				for (JSONObject m : msgs)
					if (op.equals("setFlagMessages"))
						flag(m, q);
					else if (op.equals("copyMessages"))
						copy(m, dest);
					else {
						remove(folder, m);
						dest.getJSONArray("messages").put(m);
					}
			} else if (op.equals("status")) {
				JSONObject m = message(folder, first(q, "item"));
				if (m == null) {
					send(ex, 404, "");
					return;
				}
				result.put("items", new JSONArray().put(new JSONObject().put("status", m.getInt("status"))));
			} else {
				JSONObject m = message(folder, parts[1]);
				if (m == null) {
					send(ex, 400, "");
					return;
				}
				if (op.equals("setFlagMessages")) {
					flag(m, q);
				} else if (op.equals("getMessageDetails")) {
					JSONObject details = view(m, true);
					int size = m.getString("body").length();
					for (JSONObject a : list(details.getJSONArray("attachments")))
						size += a.getInt("size");
					if (size > MAX_MESSAGE_SIZE) {
						send(ex, 416, "");
						return;
					}
					if (!"true".equals(first(q, "peek")))
						flag(m, form("flag=\\Seen&flagValue=true"));
					result = details;
				} else if (op.equals("getReplyAddresses")) {
					List<String> cc = new ArrayList<>();
					if ("true".equals(first(q, "all")))
						for (String address : recipients(m))
							if (!address.equalsIgnoreCase(account.getString("address")))
								cc.add(address);
					result.put("to", m.getString("from")).put("cc", String.join(",", cc));
				} else if (op.equals("downloadAttachment")) {
					for (JSONObject a : list(m.getJSONArray("attachments")))
						if (a.getString("id").equals(parts[2])) {
							send(ex, 200, a.getString("content"));
							return;
						}
					send(ex, 400, "");
					return;
				} else {
					send(ex, 400, "");
					return;
				}
			}
			send(ex, 200, result.toString());
		} catch (JSONException | RuntimeException e) {
			e.printStackTrace();
			send(ex, 400, "");
		}
	}

	static synchronized void push(HttpExchange ex) throws IOException {
		Map<String, List<String>> f = form(body(ex));
		if (ex.getRequestURI().getPath().endsWith("/google")) {
			JSONObject account = login(f, "userid");
			if (account == null) {
				send(ex, 401, "");
				return;
			}
			pushTokens.put(account.optString("address"), first(f, "tokenid"));
			send(ex, 200, "{}");
		} else {
			// pushUnregister sends a fixed password: removal does not check it
			JSONObject account = account(first(f, "userid"));
			boolean removed = account != null && pushTokens.remove(account.optString("address"), first(f, "tokenid"));
			send(ex, removed ? 200 : 404, removed ? "{}" : "");
		}
	}

	/* The account whose address or numeric id is login. */
	static JSONObject account(String login) {
		for (JSONObject account : list(accounts))
			if (account.optString("address").equalsIgnoreCase(login) || account.optString("id").equals(login))
				return account;
		return null;
	}

	static JSONObject login(Map<String, List<String>> f, String loginField) {
		JSONObject account = account(first(f, loginField));
		return account != null && account.optString("password").equals(first(f, "password")) ? account : null;
	}

	static JSONObject folder(JSONObject account, String name) {
		for (JSONObject f : list(account.optJSONArray("folders")))
			if (f.optString("name").equals(name))
				return f;
		return null;
	}

	static JSONObject message(JSONObject folder, String uid) {
		for (JSONObject m : list(folder.optJSONArray("messages")))
			if (String.valueOf(m.opt("uid")).equals(uid))
				return m;
		return null;
	}

	/* The addresses of a message's to and cc, as a list. */
	static List<String> recipients(JSONObject m) throws JSONException {
		List<String> addresses = new ArrayList<>();
		for (String address : (m.getString("to") + "," + m.getString("cc")).split(","))
			if (!address.isBlank())
				addresses.add(address.trim());
		return addresses;
	}

	static void copy(JSONObject m, JSONObject dest) throws JSONException {
		dest.getJSONArray("messages").put(new JSONObject(m.toString()).put("uid", nextUid++));
	}

	static void remove(JSONObject folder, JSONObject m) throws JSONException {
		JSONArray msgs = folder.getJSONArray("messages");
		for (int i = 0; i < msgs.length(); i++)
			if (msgs.get(i) == m)
				msgs.remove(i);
	}

	static List<String> flags(JSONObject m) throws JSONException {
		List<String> flags = new ArrayList<>();
		for (int i = 0; i < m.getJSONArray("flags").length(); i++)
			flags.add(m.getJSONArray("flags").getString(i));
		return flags;
	}

	static void flag(JSONObject m, Map<String, List<String>> q) throws JSONException {
		List<String> flags = flags(m);
		flags.remove(first(q, "flag"));
		if ("true".equals(first(q, "flagValue")))
			flags.add(first(q, "flag"));
		m.put("flags", new JSONArray(flags));
	}

	/* A message as the lists show it, or with its body and its attachments' sizes as its details do. */
	static JSONObject view(JSONObject m, boolean details) throws JSONException {
		JSONObject v = new JSONObject(m, new String[] { "uid", "from", "to", "cc", "subject", "date", "flags",
				"status", "receipt" });
		if (details) {
			JSONArray attachments = new JSONArray();
			for (JSONObject a : list(m.getJSONArray("attachments")))
				attachments.put(new JSONObject(a, new String[] { "id", "name" })
						.put("size", a.getString("content").getBytes(StandardCharsets.UTF_8).length));
			v.put("body", m.getString("body")).put("attachments", attachments);
		}
		return v;
	}

	static List<JSONObject> list(JSONArray array) {
		List<JSONObject> objects = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++)
			objects.add(array.optJSONObject(i));
		return objects;
	}

	/* Splits a URL-encoded query or form body into its decoded fields. */
	static Map<String, List<String>> form(String text) {
		Map<String, List<String>> fields = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			String[] kv = pair.split("=", 2);
			fields.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
					.add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return fields;
	}

	static String first(Map<String, List<String>> fields, String name) {
		return fields.containsKey(name) ? fields.get(name).get(0) : "";
	}

	static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	public static void send(HttpExchange ex, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
