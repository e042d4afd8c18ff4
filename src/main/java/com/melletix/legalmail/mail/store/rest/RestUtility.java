/*
 * Wraps a mail service's REST API in static calls built on the Apache HTTP client and org.json.
 * executeLogin posts the credentials, retries while the server answers 500, then cuts the session
 * id out of each Set-Cookie header and stores it in the caller's RestSettings. Every later call
 * reads that id back and sends it twice: as the JSESSIONID cookie and as the xsrfToken query
 * value, followed by '@' and an operation name. Read calls parse the body into JSON and return
 * null, -1 or a placeholder on listed error codes, while write calls return false for any code of
 * 400 or above. IOExceptions mostly surface as MessagingException or its subclasses.
 */
package com.melletix.legalmail.mail.store.rest;

import android.net.Uri;
import android.util.Log;

import com.melletix.legalmail.K9;
import com.melletix.legalmail.mail.Address;
import com.melletix.legalmail.mail.AuthenticationFailedException;
import com.melletix.legalmail.mail.CertificateValidationException;
import com.melletix.legalmail.mail.InternalServerException;
import com.melletix.legalmail.mail.Message;
import com.melletix.legalmail.mail.MessagingException;
import com.melletix.legalmail.mail.store.UnavailableStorageException;
import com.melletix.legalmail.mail.transport.rest.RestSettings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance state of its own: every field is static, so all callers in the process see the
 * same last client, request, response and body.
 */
public class RestUtility {

	/**
	 * Holds the last response of pushRegister, pushUnregister, verifyAccount or executeLogin. Each
	 * of them reads it after the try block, so a call made in between replaces what an earlier
	 * call is about to read.
	 */
	private static HttpResponse response = null;
	/**
	 * Overwritten with a fresh client on every attempt of the login-style methods. Most other
	 * methods create a local client with the same name, which hides this field.
	 */
	private static DefaultHttpClient httpclient = null;
	/**
	 * The last POST built by the login-style methods. Its request line is logged when a non-200
	 * status comes back.
	 */
	private static HttpPost post = null;
	/**
	 * Shared body text: executeLogin and indirizziRispostaMessaggio write it, while other methods
	 * use a local variable of the same name.
	 */
	private static String result;
	/**
	 * Only the constructor touches it.
	 */
	private static RestSettings mSettings;

	/**
	 * Writes the static field through an instance, so each new RestUtility replaces the settings
	 * stored by the previous one. The static methods still take their RestSettings as an argument.
	 */
	public RestUtility(RestSettings settings){
		this.mSettings = settings;
	}

	/*
	 * Metodo che permette l'invio al server delle notifiche push di una richiesta per l'attivazione.
	 * Il server utilizzerà il campo tokenid per le notifiche push.
	 */
	public static boolean pushRegister(String regid, String email, String password) throws CertificateValidationException, AuthenticationFailedException
	{
		// Push service host and port are fixed here. The resource path is appended after a
		// colon-separated port to form an https URL.
		String host = "push.example";
		String port = "8080";
		String resource = host + ":" + port + "/LMPG-Services/LMPG-Services/push/google";	
		String urlText = "https://" + resource;

		//impl. metod post

		httpclient = new DefaultHttpClient();
		// Assigned to the shared static field, so the debug log below prints this request's line.
		post = new HttpPost(urlText);
		post.setHeader("Accept", "application/json");

		try
		{				
			// Only the password goes through Uri.encode; regid and email are concatenated raw. An
			// '&' or '=' in either of them would split into extra form fields.
			StringEntity se = new StringEntity("tokenid="+regid+"&userid="+email+"&password="+Uri.encode(password));    
			post.setEntity(se);
			// Any IOException from execute, including TLS or DNS failures, is reported below as a
			// connectivity problem via CertificateValidationException.
			response = httpclient.execute(post);
		}
		catch(UnsupportedEncodingException e) 
		{
			// After this branch nothing new is assigned to the shared response, so the status
			// check below reads whatever that field already holds.
			Log.e("k9", e.getMessage());
		} 
		catch (IOException e) 
		{
			throw new CertificateValidationException(
			"Verficare la Connessione ad Internet");
		} 

		// Status mapping: 200 gives true, 401 throws AuthenticationFailedException, 408 throws
		// CertificateValidationException, and any other code returns false.
		StatusLine statusLine = response.getStatusLine();

		Log.i("PUSH","richiesta al server");
		if(statusLine.getStatusCode() != HttpStatus.SC_OK)
		{
			if (K9.LEGALMAIL_DEBUG)
				Log.e("k9", statusLine + " URI " + post.getRequestLine());
			if (statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
				throw new AuthenticationFailedException(
				"username o password errati");
			if (statusLine.getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT)
				throw new CertificateValidationException(
				"Verficare la Connessione ad Internet");
			return false;
		} 
		else
			return true;
	}

	/*
	 * Metodo che permette l'invio al server delle notifiche push di una richiesta per la disattivazione
	 * del campo tokenid.
	 */
	public static boolean pushUnregister(String regid, String email) throws CertificateValidationException, AuthenticationFailedException
	{
		// The unregister body carries this constant as its password instead of a caller-supplied
		// one. The call therefore relies only on tokenid and userid.
		String password="pwd";
		String host = "push.example";
		String port = "8080";
		String resource = host + ":" + port + "/LMPG-Services/LMPG-Services/push/remove";	
		String urlText = "https://" + resource;

		httpclient = new DefaultHttpClient();
		post = new HttpPost(urlText);
		post.setHeader("Accept", "application/json");

		try
		{				
			// Unlike pushRegister, nothing in this body is passed through Uri.encode.
			StringEntity se = new StringEntity("tokenid="+regid+"&userid="+email+"&password="+password);    
			post.setEntity(se);
			response = httpclient.execute(post);
		}
		catch(UnsupportedEncodingException e) 
		{
			Log.e("k9", e.getMessage());
		} 
		catch (IOException e) 
		{
			throw new CertificateValidationException(
			"Verficare la Connessione ad Internet");
		} 

		// Same status-to-result mapping as pushRegister: true only for 200, exceptions for 401 and
		// 408, false otherwise.
		StatusLine statusLine = response.getStatusLine();
		if(statusLine.getStatusCode() != HttpStatus.SC_OK)
		{
			if (K9.LEGALMAIL_DEBUG)
				Log.e("k9", statusLine + " URI " + post.getRequestLine());
			if (statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
				throw new AuthenticationFailedException(
				"username o password errati");
			if (statusLine.getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT)
				throw new CertificateValidationException(
				"Verficare la Connessione ad Internet");
			return false;
		} 
		else
			return true;

	}

	/*
	 * Metodo che verifica se i dati forniti dall'utente sono validi.
	 * La richiesta viene ripetuta fino a 15 volte finché il server risponde 500.
	 */
	public static boolean verifyAccount(String login, String psw) throws AuthenticationFailedException, CertificateValidationException, InternalServerException
	{
		//impl. del metodo POST dove come Entità abbiamo le
		//credenziali user req e pwd.
		String urlText = "https://m.legalmail.infocert.it/rest/session";	
		// Retry budget: the loop runs at most 15 requests and continues only while the server
		// answers 500.
		int retry = 0;
		int maxretry = 15;
		// Starting at 500 guarantees the loop body runs at least once.
		int statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
		// Example: 500, then 200. The first pass sets statusCode to 500 and retry to 1. The second
		// sets statusCode to 200 and retry to 2, the condition fails, and the method returns true.
		// Fifteen 500s in a row end the loop with statusCode still 500, which throws
		// InternalServerException below.
		while ( retry < maxretry && statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {

			httpclient = new DefaultHttpClient();
			post = new HttpPost(urlText);
			//Facciamo il setting dell' Http header.
			post.setHeader("Accept", "application/json");
			try
			{				
				// The login is sent raw and only the password is URI-encoded; the login also goes
				// to the info log.
				StringEntity se = new StringEntity("login="+login+"&password="+Uri.encode(psw));  
				Log.i("verifyAccont", "login="+login);
				post.setEntity(se);
				response = httpclient.execute(post);
			}
			catch(UnsupportedEncodingException e) 
			{
				Log.e("k9", e.getMessage());
			} 
			catch (IOException e) 
			{
				throw new CertificateValidationException(
				"Verficare la Connessione ad Internet");
			} 

			StatusLine statusLine = response.getStatusLine();
			int currStatusCode = statusLine.getStatusCode();

			// Non-200 handling: 401 and 408 throw, and any code other than 500 (for example 403)
			// returns false at once. A 500 falls through so the loop can try again.
			if(currStatusCode != HttpStatus.SC_OK)
			{
				if (K9.LEGALMAIL_DEBUG)
					Log.e("k9", "verifyAccount(): " + statusLine + " URI " + post.getRequestLine());
				if (currStatusCode == HttpStatus.SC_UNAUTHORIZED)
					throw new AuthenticationFailedException(
					"username o password errati");
				if (currStatusCode == HttpStatus.SC_REQUEST_TIMEOUT)
					throw new CertificateValidationException(
					"Verficare la Connessione ad Internet");
				if (statusLine.getStatusCode()!=HttpStatus.SC_INTERNAL_SERVER_ERROR)
					return false;
			} 
			// Recorded only after the checks above, so the loop condition sees 500 only when a
			// retry is wanted.
			statusCode=currStatusCode;
			retry++;
		}
		// Reached with 500 only when all 15 attempts returned 500. Any other value here is 200,
		// because every other code has already returned or thrown.
		if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR)
			throw new InternalServerException("Errore interno del server");
		return true;	
	}

	/* Eseguo il login e con il valore degli header fields
	 * di set-cookie imposto il JSESSIONID nelle impostazioni
	 * passate (RestSettings), che permettono di utilizzare tale valore
	 * per ogni richiesta al server Web.
	 * 
	 */
	public static boolean executeLogin(RestSettings settings, boolean numId) throws IOException, MessagingException
	{
		// Uses the same session endpoint and retry scheme as verifyAccount. The difference is that
		// this method then reads the cookies and body of the successful response.
		String urlText = "https://m.legalmail.infocert.it/rest/session";
		int retry = 0;
		int maxretry = 15;
		int statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
		InputStream instream;
		while ( retry < maxretry && statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR){
			httpclient = new DefaultHttpClient();
			post = new HttpPost(urlText);
			//Facciamo il setting dell' Http header.
			post.setHeader("Accept", "application/json");
			String password;
			try
			{	
				String username;
				// numId true sends the stored username as is; false appends a fixed domain suffix
				// before sending it as the login.
				if (numId)
					username= settings.getUsername();
				else
					username= settings.getUsername()+"@legalmail.it";
				password= settings.getPassword();
				Log.i("k9", "executeLogin(): " + "Username " + username);
				StringEntity se = new StringEntity("login="+username +"&password="+Uri.encode(password));    
				post.setEntity(se);
				response = httpclient.execute(post);
			}
			catch(UnsupportedEncodingException e) 
			{
				Log.e("k9", e.getMessage());
			} 
			catch (IOException e) 
			{
				throw new CertificateValidationException(
				"Verficare la Connessione ad Internet");
			} 

			// Reads the shared static response. After the loop it holds the final 200 response,
			// which the cookie and body handling below rely on.
			StatusLine statusLine = response.getStatusLine();

			int currStatusCode = statusLine.getStatusCode();

			// Same rules as in verifyAccount: 401 and 408 throw, codes other than 500 return
			// false, and 500 retries.
			if(currStatusCode != HttpStatus.SC_OK)
			{
				if (K9.LEGALMAIL_DEBUG)
					Log.e("k9", "executeLogin(): " + statusLine + " URI " + post.getRequestLine());
				if (currStatusCode == HttpStatus.SC_UNAUTHORIZED)
					throw new AuthenticationFailedException(
					"username o password errati");
				if (currStatusCode == HttpStatus.SC_REQUEST_TIMEOUT)
					throw new CertificateValidationException(
					"Verficare la Connessione ad Internet");
				if (statusLine.getStatusCode()!=HttpStatus.SC_INTERNAL_SERVER_ERROR)
					return false;
			} 
			statusCode=currStatusCode;
			retry++;
		}
		// Fifteen consecutive 500s reach this throw. Otherwise the last response was 200.
		if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR)
			throw new InternalServerException("Errore interno del server");
		JSONObject json = new JSONObject(); // The JSON Object
		try {
			// The body stream is taken before getFolders runs. getFolders uses its own client, so
			// this stream stays readable afterwards.
			instream = response.getEntity().getContent();
			//Ottengo i cookies di risposta contenuti negli Header fields.
			Header[] aH = response.getHeaders("Set-Cookie");


			// Each Set-Cookie header is processed in turn, and every one overwrites the stored
			// session id, so the last header's value wins.
			if(aH != null)
			{
				System.out.println("Dimensione aH= "+aH.length);
				for(int i = 0; i < aH.length;i++)
				{
					System.out.println("Name1"+aH[i].getName());
					String value = aH[i].getValue();
					// Il valore inizia con "JSESSIONID=" (11 caratteri) e termina al primo ';'
					int endIndex = value.indexOf(";");
					int beginIndex = 11;
					String value_jsession = value.substring(beginIndex,endIndex);

				    // This must happen before getFolders below, because getFolders reads the
				    // session id back from these same settings for its cookie and token.
				    settings.setJSessionId(value_jsession);
					System.out.println("Value" + aH[i].getValue());
					System.out.println("Value JSession "+value_jsession);
					
				}
				// The returned folder array is discarded here.
				getFolders(settings);
				result = convertStreamToString(instream);
				System.out.println("Result : "+result);
				Log.i("k9", result);

				//Creo un nuovo JSON Object con la stringa restituita dal server Web.
				json = new JSONObject(result);

				instream.close();

			}
			else
			{
				System.out.println("Cookie null");		
			}
		} catch (IllegalStateException ise) {
			Log.e("k9", ise.getMessage());
		} catch (JSONException je) {
			Log.e("k9", je.getMessage());
		}
		//Debugging del JSON Object.
		try {
			// Reads items[0].status from the login body only to log it. Any missing key is logged
			// and the method still returns true.
			JSONArray items = json.getJSONArray("items");

			JSONObject request = (JSONObject) items.get(0);

			int status = request.getInt("status");

			Log.i("k9", status+"");
		} catch (JSONException e) {
			Log.e("k9", e.getMessage());
		}


		return true;
	}

	/*
	 * Restituische tutte le cartelle dell' utente.
	 * 
	 */

	public static JSONArray getFolders(RestSettings settings) throws MessagingException{

		
		// The session id stored by executeLogin; every request in this class needs it to be
		// current.
		String currJSESSION = settings.getJSessionId();
		// The xsrfToken value is the session id, then '@', then the operation name. Every
		// authenticated call below builds its token the same way.
		String url = "https://m.legalmail.infocert.it/rest/imap/?xsrfToken=" + currJSESSION + "@" + "getFolders"; 
		JSONArray arr = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		get.setHeader("Accept", "application/json");
		get.setHeader("Referer", "https://m.legalmail.infocert.it/lmob/"); 
		get.setHeader("Cookie", "JSESSIONID=" + currJSESSION +"; Path=/; Secure");
		HttpResponse response;
		try {
			response = httpclient.execute(get);
			StatusLine statusLine = response.getStatusLine();

			int currStatusCode = statusLine.getStatusCode();

			// Only 400, 401 and 408 return null. Other non-200 codes, such as 500, still have
			// their body parsed, and a non-JSON body ends in the JSONException branch.
			if(currStatusCode == HttpStatus.SC_BAD_REQUEST || currStatusCode == HttpStatus.SC_UNAUTHORIZED || currStatusCode == HttpStatus.SC_REQUEST_TIMEOUT )
			{
				Log.e("k9", statusLine+"");
				return null;
			}
			JSONObject json = new JSONObject();
			// Stream.
			InputStream instream = response.getEntity().getContent();
			String result = convertStreamToString(instream);
			
			//Creiamo un nuovo JSON Object per memorizzare il contenuto della stringa
			//restituita dal server web.
			json = new JSONObject(result);

			instream.close();

			// arr is assigned before the loop, so if a folder lacks "name" or "label" the
			// JSONException is caught and the final return still hands back the full array.
			arr = json.getJSONArray("folders");
			//Lettura sequenziale nel JSON Array folders.
			int size = arr.length();
			// The loop reads name and label from each folder without storing them; its only effect
			// is that a missing key throws.
			for(int i=0; i< size;i++)
			{
				JSONObject folder = arr.getJSONObject(i);
				String namefolder = folder.getString("name");
				String label = folder.getString("label");
			} 
			return arr;
		} catch (IOException e) {
			throw new MessagingException("RestUtility getFolders() error!",e);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after a JSONException. The result is null if the body or the "folders" key
		// failed to parse, or the array if a later folder entry failed.
		return arr;
	}

	/*
	 * Metodo che in base alla cartella scelta dall'utente
	 * restituisce un array di messaggi.
	 * 
	 */
	
	public static JSONArray getMessages(RestSettings settings, String nameFolder,String itemsPerPage, int displayCount) throws MessagingException {
		
		Log.e("First e Last",itemsPerPage);
		// Page size is set as a server-side option before the fetch, so this call issues up to
		// five separate requests (four or five settings PUTs, one GET, plus the settings GET).
		setOptions(settings,"linesPerPage",displayCount+"");
		// A null result (error status) or any value other than "false" leaves the option
		// untouched, and no restore happens later.
		String showReceipts = getValoreOpzione(settings, "showReceipts");
		
		// Receipts are switched on only for the duration of this fetch, and the restore calls
		// below depend on this original value.
		if ("false".equals(showReceipts)){
			setOptions(settings,"showReceipts","true");
		}
		
		
		// Sorting is forced to ascending date on the server before each fetch, whatever the user's
		// stored preference was.
		setOptions(settings, "messagesOrderBy", "date");
		setOptions(settings, "messagesOrderDir", "ASC");

		String currJSESSION = settings.getJSessionId();
		// itemsPerPage is appended directly after the operation name, so it must start with its
		// own '&' to form separate query parameters.
		String url = "https://m.legalmail.infocert.it/rest/imap/" + nameFolder + "?xsrfToken=" + currJSESSION + "@"
		+ "getMessages" + itemsPerPage;

		// Only spaces are escaped. Other reserved characters in a folder name reach the URL
		// unchanged.
		url = url.replaceAll(" ", "%20"); //Sostituiamo gli spazi con la codifica URL.
		JSONArray arr = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		get.setHeader("Accept", "application/json");
		get.setHeader("Referer", "https://m.legalmail.infocert.it/lmob/"); 
		get.setHeader("Cookie", "JSESSIONID=" + currJSESSION +"; Path=/; Secure");
		HttpResponse response;


		try {
			response = httpclient.execute(get);

			StatusLine statusLine = response.getStatusLine();

			int currStatusCode = statusLine.getStatusCode();

			// On 400, 401 or 408 the receipts option is restored before returning null.
			if(currStatusCode == HttpStatus.SC_BAD_REQUEST || currStatusCode == HttpStatus.SC_UNAUTHORIZED || currStatusCode == HttpStatus.SC_REQUEST_TIMEOUT )
			{
				Log.e("ERROR", statusLine+"");
				if ("false".equals(showReceipts)){
					setOptions(settings,"showReceipts","false");
				}
				return null;
			}
			JSONObject json = new JSONObject();
			// reading the response from Inputstream//
			InputStream instream = response.getEntity().getContent();
			String result = convertStreamToString(instream);
			//Creiamo un nuovo JSON Object con la stringa restituita.
			json = new JSONObject(result);
			//Chiusura stream.
			instream.close();
			//Estraiamo l'array dei messaggi.
			arr = json.getJSONArray("msgs");
		} catch (IOException e1) {
			throw new MessagingException("RestUtility getMessages() error!", e1);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Normal-path restore of the receipts option, matching the early-return branch above.
		if ("false".equals(showReceipts)){
			setOptions(settings,"showReceipts","false");
		}
		return arr;
	}

	/*
	 * Restituisce il contenuto di un determinato messaggio in base all'id univoco
	 * passato dall'utente.
	 * 
	 * Procedura simile a getFolders
	 */
	public static JSONObject getDetailsMessage(RestSettings settings, String nameFolder, String uid) throws MessagingException{

		String currJSESSION = settings.getJSessionId();
		// original=true and peek=true are sent together with the usual session token. The folder
		// name and uid are placed in the path.
		String url = "https://m.legalmail.infocert.it/rest/imap/" + nameFolder +"/"+uid+"?original=true"+"&xsrfToken=" + currJSESSION + "@"
		+ "getMessageDetails&peek=true";
		url = url.replaceAll(" ", "%20"); //Sostituiamo gli spazi con la codifica URL.

		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		get.setHeader("Accept", "application/json");
		get.setHeader("Referer", "https://android.legalmail.infocert.it/lmob/"); 
		get.setHeader("Cookie", "JSESSIONID=" + currJSESSION +"; Path=/; Secure");
		HttpResponse response;
		try {
			response = httpclient.execute(get);
			StatusLine statusLine = response.getStatusLine();

			int currStatusCode = statusLine.getStatusCode();

			// 416 is handled alongside the usual 400, 401 and 408, so an oversized message yields
			// a displayable result instead of null.
			if(currStatusCode == HttpStatus.SC_BAD_REQUEST || currStatusCode == HttpStatus.SC_UNAUTHORIZED || currStatusCode == HttpStatus.SC_REQUEST_TIMEOUT || currStatusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE)
			{
				Log.e("ERROR", statusLine+"");
				
				// Placeholder message with blank header fields and an explanatory body. Callers
				// receive a normally shaped object instead of null.
				String msg = "{\"from\":\" \",\"to\":\" \",\"cc\":\" \",\"subject\":\" \",\"body\":\"Il messaggio \u00e8 troppo lungo per essere visualizzato\",\"filtered\":false,\"msgType\":2,\"original\":true,\"error\":null,\"attachments\":[]}";
				JSONObject jmsg=new JSONObject(msg);
				
				// A 416 gets a variant of the explanatory body text; the other listed codes keep
				// the default one.
				if (currStatusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE)
					jmsg.put("body", "il messaggio \u00e8 troppo lungo e non pu\u00f2 essere visualizzato");
				
				return jmsg;
			}
			JSONObject json = new JSONObject();

			InputStream instream = response.getEntity().getContent();
			String result = convertStreamToString(instream);
			// Creo il JSON Object con la stringa restituita dalla
			// query json.
			json = new JSONObject(result);

			instream.close();
			return json;
		} catch (IOException e) {
			throw new MessagingException("RestUtility getDetailsMessage() error!", e);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when the body is not valid JSON.
		return null;
	}

	public static int getMessageCount(RestSettings settings, String nameFolder, String parameter) throws MessagingException {
		nameFolder.replace(" ", "%20");
		String currJSESSION = settings.getJSessionId();
		int count = 0;
		// parameter sits between '?' and "xsrfToken", so it must be empty or end with '&'. For
		// example, "seen=false&" becomes "?seen=false&xsrfToken=...".
		String url = "https://m.legalmail.infocert.it/rest/imap/" + nameFolder + "?"+parameter+"xsrfToken=" + currJSESSION +"@getMessages";
		url = url.replaceAll(" ", "%20"); //Sostituiamo gli spazi con la codifica URL.
		
		
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		get.setHeader("Accept", "application/json");
		get.setHeader("Referer", "https://m.legalmail.infocert.it/lmob/"); 
		get.setHeader("Cookie", "JSESSIONID=" + currJSESSION +"; Path=/; Secure");
		
		HttpResponse response;
		try {
			response = httpclient.execute(get);
			StatusLine statusLine = response.getStatusLine();
			int code = statusLine.getStatusCode();
			// Returns -1 for 400, 401 or 408. A JSON failure or a missing "number" key leaves
			// count at 0, so callers cannot tell that case apart from an empty folder.
			if (code == HttpStatus.SC_BAD_REQUEST || code == HttpStatus.SC_UNAUTHORIZED || code == HttpStatus.SC_REQUEST_TIMEOUT)
			{
				Log.e("GetMessageCount", ""+statusLine);
				Log.i("GetMessageCount", url);
				return -1;
			}
			
			JSONObject json = new JSONObject();
			InputStream instream = response.getEntity().getContent();
			String result = convertStreamToString(instream);	
			json = new JSONObject(result);
			instream.close();
			count =json.getInt("number");
		} catch (IOException e) {
			throw new MessagingException("RestUtility getMessageCount() error!", e);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return count;
	}



	//Legge l'intero stream in una stringa e chiude lo stream.
	private static String convertStreamToString(InputStream is)
	{
		// InputStreamReader is built without a charset, so the body is decoded with the platform
		// default.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line, including the last, gets "\n" appended, so any non-empty body ends
				// with a newline and CRLF line endings become LF. JSONObject tolerates the
				// trailing whitespace.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			// A read error is only printed, and whatever was read so far is returned.
			e.printStackTrace();
		} finally {
			try {
				// The stream is always closed here, so the close() calls that callers make
				// afterwards act on a stream that is already closed.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public static int status(RestSettings settings, String folder, String item) throws MessagingException, IOException {
		String currJSESSION = settings.getJSessionId();
		String result;
		InputStream instream;

		// The item value is appended as a query parameter after the status operation token.
		String parameter="&item="+item;
		String url="https://m.legalmail.infocert.it/rest/imap/" + folder + "/status?xsrfToken="+currJSESSION+"@status"+parameter;
		url = url.replaceAll(" ", "%20"); //Sostituiamo gli spazi con la codifica URL.

		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		get.setHeader("Accept", "application/json");
		get.setHeader("Referer", "https://m.legalmail.infocert.it/lmob/"); 
		get.setHeader("Cookie", "JSESSIONID=" + currJSESSION +"; Path=/; Secure");

		// IOException is not caught in this method; it reaches the caller as the declared
		// IOException.
		HttpResponse response = httpclient.execute(get);
		StatusLine statusLine = response.getStatusLine();

		int currStatusCode = statusLine.getStatusCode();

		// The error set here is 400, 401 and 404 (not 408), and each returns -1.
		if(currStatusCode == HttpStatus.SC_BAD_REQUEST || currStatusCode == HttpStatus.SC_UNAUTHORIZED || currStatusCode == HttpStatus.SC_NOT_FOUND)
		{
			Log.e("STATUS ERROR", statusLine+"");
			return -1;
		}
		JSONObject json = new JSONObject();
		try {
			instream = response.getEntity().getContent();
			result = convertStreamToString(instream);
			System.out.println("Result : "+result);

			//Creiamo un nuovo JSON Object per memorizzare il contenuto della stringa
			//restituita dal server web.
			json = new JSONObject(result);

			instream.close();
			JSONArray msgstatus = json.getJSONArray("items");
			JSONObject request = msgstatus.getJSONObject(0);
			// On success the result is items[0].status. A JSON failure falls through to 0, so 0
			// means either a status of 0 or an unparseable body.
			return request.getInt("status");
		} catch (JSONException e) {
			Log.i("fallisco", "fallisco");
			e.printStackTrace();
		}
		return 0;
	}

	public static boolean createFolder(RestSettings settings, String name) throws MessagingException{

		String currJSESSION = settings.getJSessionId();
		// Spaces in the folder name are escaped inline because this URL gets no replaceAll pass.
		String url="https://m.legalmail.infocert.it/rest/imap/?name="+name.replace(" ", "%20")+"&xsrfToken=" + currJSESSION + "@" + "createFolder";


		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		get.setHeader("Accept", "application/json");
		get.setHeader("Referer", "https://m.legalmail.infocert.it/lmob/"); 
		get.setHeader("Cookie", "JSESSIONID=" + currJSESSION +"; Path=/; Secure");

		HttpResponse response;
		try {
			response = httpclient.execute(get);
			StatusLine statusLine = response.getStatusLine();

			int currStatusCode = statusLine.getStatusCode();

			// Only 204 No Content counts as success; even a 200 returns false.
			if(currStatusCode == HttpStatus.SC_NO_CONTENT)
				return true;
			else
			{
				Log.e("ERROR", statusLine+"");
				return false;
			}
		} catch (IOException e) {
			throw new MessagingException("RestUtility createFolder() error!", e);
		}
	}

	public static boolean sendMessage(RestSettings settings, Message message) throws MessagingException{

		String currJSESSION = settings.getJSessionId();

		String to = "to=";
		String cc = "&cc=";
		// The subject is URI-encoded, but the recipient lists below are not.
		String subject = "&subject="+Uri.encode(message.getSubject());
		String body = "&body=";


		//Parsing degli indirizzi to, cc
		Address[] addTo = message.getRecipients(Message.RecipientType.TO);
		Address[] addCc = message.getRecipients(Message.RecipientType.CC);

		// Joins the To addresses with commas and no trailing comma. For example, two recipients A
		// and B give "to=A,B".
		for (int i=0; i<addTo.length; i++)
		{
			if (i < addTo.length - 1)
				to += addTo[i].getAddress() + ",";
			else 
				to += addTo[i].getAddress();
		}


		// With no CC recipients, the whole "&cc=" key is dropped from the body, not sent empty.
		if(addCc.length != 0)
		{
			for (int i=0; i<addCc.length; i++)
			{
				if (i < addCc.length - 1)
					cc += addCc[i].getAddress() + ",";
				else 
					cc += addCc[i].getAddress();

				Log.i("cccc", to);
			}
		}else cc = "";

		try
		{
			// The body is switched to 8bit transfer encoding before being serialized, so the text
			// written below is not in a transfer-encoded form.
			message.setEncoding("8bit");
		} catch (UnavailableStorageException e) {
			e.printStackTrace();
		}
		// getSize() is used only as the initial buffer capacity, and the buffer grows if the body
		// is larger.
		ByteArrayOutputStream out = new ByteArrayOutputStream(
				message.getSize());
		try
		{
			BufferedOutputStream msgOuts = new BufferedOutputStream(out, 1024);
			message.getBody().writeTo(msgOuts);
			// The flush is needed because the BufferedOutputStream holds up to 1024 bytes that
			// would otherwise never reach out.
			msgOuts.flush();
			String tmpBody = out.toString("UTF-8");
			// The serialized body is decoded as UTF-8 and then URI-encoded, so line breaks and '&'
			// inside it cannot split the form fields.
			body+=Uri.encode(tmpBody);
			Log.i("mmmmmm", body);
		} catch (IOException e) {
			throw new MessagingException("RestUtility sendMessage() error!", e);
		}

		String url = "https://m.legalmail.infocert.it/rest/smtp/?xsrfToken=" + currJSESSION + "@" + "send";
		url = url.replaceAll(" ", "%20");
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);

		StringEntity entity = null;
		try {
			// Fields are concatenated in the order to, cc, subject, body. Only "to" starts without
			// '&', because it is the first field.
			entity = new StringEntity(to+cc+subject+body, "UTF-8");
			Log.e("SendMail", to+cc+subject+body);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		post.setEntity(entity);
		post.setHeader("Accept", "application/json");
		post.setHeader("Referer", "https://m.legalmail.infocert.it/lmob/"); 
		post.setHeader("Cookie", "JSESSIONID=" + currJSESSION +"; Path=/; Secure");

		try
		{
			HttpResponse response = httpclient.execute(post);
			StatusLine statusLine = response.getStatusLine();
			int code = statusLine.getStatusCode();
			// Any code of 400 or above returns false, and lower codes (including redirects) return
			// true.
			if (code >= HttpStatus.SC_BAD_REQUEST)
			{
				Log.e("ERROR", statusLine+"");
				return false;
			}
			else
				return true;
		} catch (IOException e) {
			throw new MessagingException("RestUtility sendMessage() error!", e);
		}
	}

	public static boolean moveMessages(RestSettings settings, String uid[], String sourceFolder, String destFolder) throws MessagingException{


		String currJSESSION = settings.getJSessionId();
		String uids="";
		// Each uid adds a separate "&uid=" parameter. For example, {"5","9"} gives "&uid=5&uid=9",
		// appended after the operation token.
		for(int i=0; i<uid.length; i++)
			uids += "&uid=" + uid[i];
		String bulk="messages";
		// The action is a PUT on the source folder's messages collection, with the destination
		// given in the moveto parameter.
		String url ="https://m.legalmail.infocert.it/rest/imap/" + sourceFolder + "/" + bulk + "?moveto="+destFolder+"&xsrfToken=" + currJSESSION + "@" + "moveMessages" + uids;
		url = url.replaceAll(" ", "%20");
		Log.i("moveMessages", url);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPut put = new HttpPut(url);
		put.setHeader("Accept", "application/json");
		put.setHeader("Referer", "https://m.legalmail.infocert.it/lmob/"); 
		put.setHeader("Cookie", "JSESSIONID=" + currJSESSION +"; Path=/; Secure");
		try
		{
			HttpResponse response = httpclient.execute(put);
			StatusLine statusLine = response.getStatusLine();
			int code = statusLine.getStatusCode();
			// Success is any code below 400, as in the other write calls.
			if (code >= HttpStatus.SC_BAD_REQUEST)
			{
				Log.e("ERROR", statusLine+"");
				return false;
			}
			else
				return true;
		} catch (IOException e) {
			throw new MessagingException("RestUtility moveMessage() error!", e);
		}
	}

	public static boolean copyMessages(RestSettings settings, String uid[], String sourceFolder, String destFolder) throws MessagingException{

		String currJSESSION = settings.getJSessionId();
		String uids="";
		for(int i=0; i<uid.length; i++)
			uids+="&uid="+uid[i];
		String bulk="messages";
		// Same shape as moveMessages, except that copyto names the destination and the messages
		// remain in the source folder.
		String url ="https://m.legalmail.infocert.it/rest/imap/" + sourceFolder + "/" + bulk + "?copyto="+destFolder+"&xsrfToken=" + currJSESSION + "@" + "copyMessages" + uids;
		url = url.replaceAll(" ", "%20");
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPut put = new HttpPut(url);
		put.setHeader("Accept", "application/json");
		put.setHeader("Referer", "https://m.legalmail.infocert.it/lmob/"); 
		put.setHeader("Cookie", "JSESSIONID=" + currJSESSION +"; Path=/; Secure");
		try
		{
			HttpResponse response = httpclient.execute(put);
			StatusLine statusLine = response.getStatusLine();
			int code = statusLine.getStatusCode();
			if (code >= HttpStatus.SC_BAD_REQUEST)
			{
				Log.e("ERROR", statusLine+"");
				return false;
			}
			else
				return true;

		} catch (IOException e) {
			// A transport failure here is wrapped in a MessagingException whose message text names
			// moveMessage, not copy.
			throw new MessagingException("RestUtility moveMessage() error!", e);
		}
	}

	public static InputStream downloadAllegato(RestSettings settings, String nameFolder, String uid, String attachmentId) throws MessagingException {

		String currJSESSION = settings.getJSessionId();

		// peek=true is sent with the download request, as it is with the details request.
		String url ="https://m.legalmail.infocert.it/rest/imap/" + nameFolder + "/"+uid +"/"+attachmentId+"?xsrfToken=" + currJSESSION + "@" + "downloadAttachment" +"&peek=true";
		url = url.replaceAll(" ", "%20");
		InputStream instream = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);

		get.setHeader("Accept", "application/json");
		get.setHeader("Referer", "https://m.legalmail.infocert.it/lmob/"); 
		get.setHeader("Cookie", "JSESSIONID=" + currJSESSION +"; Path=/; Secure");
		HttpResponse response;

		try {
			response = httpclient.execute(get);
			StatusLine statusLine = response.getStatusLine();
			int code = statusLine.getStatusCode();
			// For codes of 400 and above only the status is logged, and the method returns null
			// instead of throwing.
			if (code >= HttpStatus.SC_BAD_REQUEST)
			{
				Log.e("k9", statusLine+"");

			}
			else
			{
				// The returned stream belongs to the live response; the caller must read and close
				// it.
				instream = response.getEntity().getContent();
			}
		} catch (IOException e) {
			throw new MessagingException("RestUtility getFolders() error!", e);
		}
		return instream;
	}

	public static boolean deleteMessages(RestSettings settings, String uid[],
			String sourceFolder, boolean all, boolean trash) throws MessagingException { 

		String currJSESSION = settings.getJSessionId();
		String uids="";
		for(int i=0; i<uid.length; i++)
			uids+="&uid="+uid[i];
		String bulk;
		// all selects the "all" path segment instead of "messages". The uid parameters are still
		// appended either way.
		if (all)
			bulk="all";
		else
			bulk ="messages";
		// trash is concatenated as "true" or "false" into moveToTrash.
		String url ="https://m.legalmail.infocert.it/rest/imap/" + sourceFolder + "/" + bulk + "?xsrfToken=" + currJSESSION + "@" + "deleteMessages" + uids + "&moveToTrash=" + trash;
		url = url.replaceAll(" ", "%20");
		Log.i("deleteMessages",url);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpDelete delete = new HttpDelete(url);
		delete.setHeader("Accept", "application/json");
		delete.setHeader("Referer", "https://m.legalmail.infocert.it/lmob/"); 
		delete.setHeader("Cookie", "JSESSIONID=" + currJSESSION +"; Path=/; Secure");
		try
		{
			HttpResponse response = httpclient.execute(delete);
			StatusLine statusLine = response.getStatusLine();
			int code = statusLine.getStatusCode();
			if (code >= HttpStatus.SC_BAD_REQUEST)
			{
				Log.e("ERROR", statusLine+"");
				return false;
			}
			else
				return true;

		} catch (IOException e) {
			throw new MessagingException("RestUtility deleteMessage() error!", e);
		}
	}

	public static JSONObject indirizziRispostaMessaggio(RestSettings settings, String nameFolder, String uid, boolean all) throws MessagingException {

		String currJSESSION = settings.getJSessionId();
		JSONObject json = null;
		String url = null;


		// all is appended as "true" or "false" to the reply-addresses request, with peek=true.
		url ="https://m.legalmail.infocert.it/rest/imap/" + nameFolder + "/" + uid + "/reply" + "?xsrfToken=" + currJSESSION + "@" + "getReplyAddresses" + "&peek=true&all=" + all;

		url = url.replaceAll(" ", "%20");

		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		get.setHeader("Accept", "application/json");
		get.setHeader("Referer", "https://m.legalmail.infocert.it/lmob/"); 
		get.setHeader("Cookie", "JSESSIONID=" + currJSESSION +"; Path=/; Secure");
		HttpResponse response;
		try {
			response = httpclient.execute(get);
			StatusLine statusLine = response.getStatusLine();
			int code = statusLine.getStatusCode();
			// Returns null only for 400, 401 or 402. Other non-200 codes go on to parse the body.
			if (code == HttpStatus.SC_BAD_REQUEST || code == HttpStatus.SC_UNAUTHORIZED || code == HttpStatus.SC_PAYMENT_REQUIRED)
			{
				Log.e("ERROR", statusLine+"");
			}
			else
			{
				// Assigned before parsing, so invalid JSON leaves this empty object as the return
				// value instead of null.
				json = new JSONObject();

				// Instream.
				InputStream instream = response.getEntity().getContent();
				// Writes the shared static result field, not a local variable.
				result = convertStreamToString(instream);
				// Creo il JSON Object con la stringa restituita dalla
				// query json.
				json = new JSONObject(result);

				instream.close();
			}
		} catch (IOException e) {
			throw new MessagingException("RestUtility indirizziRispostaMessaggio() error!", e);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}


	public static JSONArray getContacts(RestSettings settings, String nameFolder,String itemsPerPage) throws MessagingException {

		String currJSESSION = settings.getJSessionId();
		//Nell'url usiamo la rubrica _main.
		String url = "https://m.legalmail.infocert.it/rest/addressbook/_main/?xsrfToken=" + currJSESSION + "@"
		+ "getContacts";

		url = url.replaceAll(" ", "%20"); //Sostituiamo gli spazi con la codifica URL.
		JSONArray arr = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		get.setHeader("Accept", "application/json");
		get.setHeader("Referer", "https://m.legalmail.infocert.it/lmob/"); 
		get.setHeader("Cookie", "JSESSIONID=" + currJSESSION +"; Path=/; Secure");
		HttpResponse response;

		try {
			response = httpclient.execute(get);

			StatusLine statusLine = response.getStatusLine();

			int currStatusCode = statusLine.getStatusCode();

			// Returns null for 400, 401 or 408. A body without "list" also ends in null, through
			// the JSONException branch.
			if(currStatusCode == HttpStatus.SC_BAD_REQUEST || currStatusCode == HttpStatus.SC_UNAUTHORIZED || currStatusCode == HttpStatus.SC_REQUEST_TIMEOUT )
			{
				Log.e("ERROR", statusLine+"");
				return null;
			}
			JSONObject json = new JSONObject();
			// reading the response from Inputstream//

			InputStream instream = response.getEntity().getContent();
			String result = convertStreamToString(instream);
			//Creiamo un nuovo JSON Object con la stringa restituita.
			json = new JSONObject(result);
			instream.close();
			//Estraiamo la lista dei contatti.
			arr = json.getJSONArray("list");
		} catch (IOException e1) {
			throw new MessagingException("RestUtility getContacts() error!", e1);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return arr;
	}

	public static boolean setOptions(RestSettings settings, String option, String value) throws MessagingException {

		String currJSESSION = settings.getJSessionId();
		// The value travels as a query parameter on a PUT. Only spaces in option and value are
		// escaped below.
		String urlText = "https://m.legalmail.infocert.it/rest/settings/"+option+"/?xsrfToken="+settings.getJSessionId()+"@setSetting&value="+value;		
		urlText = urlText.replaceAll(" ", "%20");

		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPut put = new HttpPut(urlText);
		put.setHeader("Accept", "application/json");
		put.setHeader("Referer", "https://m.legalmail.infocert.it/lmob/"); 
		put.setHeader("Cookie", "JSESSIONID=" + currJSESSION +"; Path=/; Secure");

		try
		{
			HttpResponse response = httpclient.execute(put);
			StatusLine statusLine = response.getStatusLine();

			int code = statusLine.getStatusCode();

			// Codes of 400 and above return false, and getMessages ignores that result.
			if (code >= HttpStatus.SC_BAD_REQUEST)
			{
				Log.e("ERROR", statusLine+"");
				return false;
			}
			else
				return true;
		} catch (IOException e) {
			throw new MessagingException("RestUtility setOptions() error!", e);
		}
	}

	public static boolean setFlagBatch(RestSettings settings, String nameFolder, List<Message> messageList, String nameFlag, String value) throws MessagingException {
		try {
			// Logs in again first so that the session id read below is fresh. numId=true means the
			// stored username is sent unchanged.
			executeLogin(settings, true);
			// Obtain messages
			String uids = "";
			for (Message message : messageList) {
				// Every uid is followed by '&', so the list joins cleanly with the "flag=" that
				// comes next. Two messages give "uid=1&uid=2&flag=...", and an empty list sends no
				// uid parameters.
				uids += ("uid=" + message.getUid() + "&");
			}

			String currJSESSION = settings.getJSessionId();
			// %5C is a URL-encoded backslash, so the flag is sent as "\" followed by nameFlag.
			String urlText = "https://m.legalmail.infocert.it/rest/imap/" + nameFolder + "/messages" + "/flag?xsrfToken="+settings.getJSessionId()+"@setFlagMessages&" + uids + "flag=%5C"+nameFlag+"&flagValue="+value;

			urlText = urlText.replaceAll(" ", "%20");
			Log.i("setFlag", urlText);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPut put = new HttpPut(urlText);
			put.setHeader("Accept", "application/json");
			put.setHeader("Referer", "https://m.legalmail.infocert.it/lmob/"); 
			put.setHeader("Cookie", "JSESSIONID=" + currJSESSION +"; Path=/; Secure");

			HttpResponse response = httpclient.execute(put);
			StatusLine statusLine = response.getStatusLine();

			int code = statusLine.getStatusCode();

			if (code >= HttpStatus.SC_BAD_REQUEST)
			{
				Log.e("ERROR", statusLine+"");
				return false;
			}
			else
				return true;
		} catch (IOException e) {
			throw new MessagingException("RestUtility setOptions() error!", e);
		}
	}

	public static boolean setFlag(RestSettings settings, String nameFolder, String uid, String nameFlag, String value) throws MessagingException {


		String currJSESSION = settings.getJSessionId();
		// Targets a single uid in the path rather than uid query parameters, with the same
		// backslash-prefixed flag as setFlagBatch.
		String urlText = "https://m.legalmail.infocert.it/rest/imap/" + nameFolder + "/" + uid + "/flag?xsrfToken="+settings.getJSessionId()+"@setFlagMessages&flag=%5C"+nameFlag+"&flagValue="+value;

		urlText = urlText.replaceAll(" ", "%20");
		Log.i("setFlag", urlText);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPut put = new HttpPut(urlText);
		put.setHeader("Accept", "application/json");
		put.setHeader("Referer", "https://m.legalmail.infocert.it/lmob/"); 
		put.setHeader("Cookie", "JSESSIONID=" + currJSESSION +"; Path=/; Secure");

		try
		{
			HttpResponse response = httpclient.execute(put);
			StatusLine statusLine = response.getStatusLine();

			int code = statusLine.getStatusCode();

			if (code >= HttpStatus.SC_BAD_REQUEST)
			{
				Log.e("ERROR", statusLine+"");
				return false;
			}
			else
				return true;
		} catch (IOException e) {
			throw new MessagingException("RestUtility setOptions() error!", e);
		}
	}

	public static boolean markAllAs(RestSettings settings, String nameFolder,String uid, String nameFlag, String value) throws MessagingException {


		String currJSESSION = settings.getJSessionId();
		// Targets the folder's whole messages collection with no uid parameter.
		String urlText = "https://m.legalmail.infocert.it/rest/imap/" + nameFolder + "/" + "messages" + "/flag?xsrfToken="+settings.getJSessionId()+"@setFlagMessages&flag=%5C"+nameFlag+"&flagValue="+value;
		urlText = urlText.replaceAll(" ", "%20");
		Log.i("setFlag", urlText);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPut put = new HttpPut(urlText);
		put.setHeader("Accept", "application/json");
		put.setHeader("Referer", "https://m.legalmail.infocert.it/lmob/"); 
		put.setHeader("Cookie", "JSESSIONID=" + currJSESSION +"; Path=/; Secure");

		try
		{
			HttpResponse response = httpclient.execute(put);
			StatusLine statusLine = response.getStatusLine();

			int code = statusLine.getStatusCode();

			if (code >= HttpStatus.SC_BAD_REQUEST)
			{
				Log.e("ERROR", statusLine+"");
				return false;
			}
			else
				return true;
		} catch (IOException e) {
			throw new MessagingException("RestUtility setOptions() error!", e);
		}
	}
	
	public static String getValoreOpzione(RestSettings settings, String option) throws MessagingException {

		String currJSESSION = settings.getJSessionId();
		String url = "https://m.legalmail.infocert.it/rest/settings/"+option+"?xsrfToken=" + currJSESSION + "@"
		+ "getSetting";

		// Stays "" when the body is not JSON or has no "value" key; null is returned only for 400,
		// 401 or 408. getMessages relies on a null or "" result to skip toggling the option.
		String value = "";
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		get.setHeader("Accept", "application/json");
		get.setHeader("Referer", "https://m.legalmail.infocert.it/lmob/"); 
		get.setHeader("Cookie", "JSESSIONID=" + currJSESSION +"; Path=/; Secure");
		HttpResponse response;

		try {
			response = httpclient.execute(get);

			StatusLine statusLine = response.getStatusLine();

			int currStatusCode = statusLine.getStatusCode();

			if(currStatusCode == HttpStatus.SC_BAD_REQUEST || currStatusCode == HttpStatus.SC_UNAUTHORIZED || currStatusCode == HttpStatus.SC_REQUEST_TIMEOUT )
			{
				Log.e("k9", statusLine+"");
				return null;
			}
			JSONObject json = new JSONObject();
			// reading the response from Inputstream//

			InputStream instream = response.getEntity().getContent();
			String result = convertStreamToString(instream);
			//Creiamo un nuovo JSON Object con la stringa restituita.
			json = new JSONObject(result);
			instream.close();
			// The value is read as a string, so a boolean setting comes back as "true" or "false".
			// getMessages compares against that text.
			value = json.getString("value");
		} catch (IOException e1) {
			throw new MessagingException("RestUtility getFolders() error!", e1);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return value;
	}
}
