package com.welvatec.cloveretl.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetel.util.ExceptionUtils;

public class SimpleSMTPClient {

    private static final Log logger = LogFactory.getLog(SimpleSMTPClient.class);  	
	
	public static final int DEFAULT_PORT = 25;
	public static final String DEFAULT_SENDER = "sender@mail.example";

	public static final int DEFAULT_TIMEOUT = 300;

	private boolean debug;

	String sender; // sender as given (optional name and email address)
	String address; // user's email address
	String domain; // domain part of email - address
	Socket socket; // socket
	PrintWriter writer; // connection's output stream
	BufferedReader reader; // connection's input stream
	int timeout = DEFAULT_TIMEOUT;

	boolean logPrefixNeeded = true;

	/**
	 * @return the timeout
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * @param timeout
	 *            the timeout to set in seconds
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	// Compiled regular expression
	Pattern addressPattern = Pattern
	.compile("([\\w\\d\\._\\-\\s]+\\s+|)<?(([\\w??????????????????????????????0-9\\.]+)@([\\w??????????????????????????????\\d][\\w??????????????????????????????\\d\\._-]*\\.[a-z]{2,}))>?");

	/**
	 * Contructor. Sets default sender.
	 */
	public SimpleSMTPClient() {
		// set default sender
		try {
			setSender(DEFAULT_SENDER);
		} catch (Exception ex) {
		}
	}

	/**
	 * Constructor. Connect to <code>host</code> and default port
	 * 
	 * @param host
	 *            host's name(ie. "mail.example")
	 */
	public SimpleSMTPClient(String host) {
		// Connection failures are swallowed here; callers learn of them only through
		// isConnected().
		this();
		try {
			connect(host, DEFAULT_PORT);
		} catch (SMTPException e) {
		}
	}

	/**
	 * Constructor. Connect to <code>host</code> and default port
	 * 
	 * @param address
	 *            host's InetAddress
	 */
	public SimpleSMTPClient(InetAddress address) {
		this();
		try {
			connect(address, DEFAULT_PORT);
		} catch (SMTPException e) {
		}
	}

	/**
	 * Constructor. Connect to <code>host</code> and <code>port</code>
	 * 
	 * @param host
	 *            host's name
	 * @param port
	 *            port number
	 */
	public SimpleSMTPClient(String host, int port) {
		this();
		try {
			connect(host, port);
		} catch (SMTPException e) {
		}
	}

	/**
	 * Constructor. Connect to <code>address</code> and <code>port</code>
	 * 
	 * @param address
	 *            host's InetAddress
	 * @param port
	 *            port number
	 */
	public SimpleSMTPClient(InetAddress address, int port) {
		this();
		try {
			connect(address, port);
		} catch (SMTPException e) {
		}
	}

	/**
	 * Connect to <code>host</code> on the default port.
	 * 
	 * @param host
	 *            host's name
	 */
	public void connect(String host) throws SMTPException {
		connect(host, DEFAULT_PORT);
	}

	/**
	 * Connect to <code>address</code> on the default port.
	 * 
	 * @param address
	 *            address
	 */
	public void connect(InetAddress address) throws SMTPException {
		connect(address, DEFAULT_PORT);
	}

	/**
	 * Connect to <code>host</code> on <code>port</code> port.
	 */
	public void connect(String host, int port) throws SMTPException {
		try {
			connect(InetAddress.getByName(host), port); 
		} catch (UnknownHostException e) {
			throw new SMTPException(SMTPException.NOT_CONNECTED, "Can't resolve [" + host + "]");
		}
	}

	/**
	 * Connect to <code>address</code> on <code>port</code> port.
	 */
	public void connect(InetAddress address, int port) throws SMTPException {
		logLine("Started at " + (new Date()).toString());
		logLine("Connecting to " + address + " port " + port);
		// Reusing the instance for another server first closes the old connection.
		if (isConnected()) { // Already connected
			logPart("Disconnecting previous server..");
			disconnect(); // disconnect from previous server
			logLine("ok");
		}
		// open socket
		try {
			logPart("Opening socket...");
			socket = new Socket(address, port);
			// The timeout is kept in seconds and the socket wants milliseconds; the default 300
			// becomes 300000 ms. A read that times out surfaces as "Unexpected read error".
			socket.setSoTimeout(getTimeout() * 1000);
			logLine("ok");
		} catch (IOException e) { // error opening socket
			logException(e);
			throw new SMTPException(SMTPException.NOT_CONNECTED, "Couldn't connect to server (socket)");
		}

		// open input stream(BufferedReader) from socket
		try {
			logPart("Opening input (response) stream...");
			reader = new BufferedReader(new InputStreamReader(socket
					.getInputStream()));
			logLine("ok");
		} catch (IOException e) { // error reading from socket
			// Closing and clearing the socket keeps isConnected false after a half-opened connection.
			IOUtils.closeQuietly(socket);
			socket = null;
			logException(e);
			throw new SMTPException(SMTPException.NOT_CONNECTED, "Can't read from socket");
		}

		// open output stream (PrintWriter) to socket
		try {
			logPart("Opening output (command) stream...");
			writer = new PrintWriter(socket.getOutputStream());
			logLine("ok");
		} catch (IOException e) { // error writing to socket
			IOUtils.closeQuietly(socket);
			socket = null;
			logException(e);
			throw new SMTPException(SMTPException.NOT_CONNECTED, "Can't write to socket");
		}

		// initiate communication (get banner,...)
		try {
			// read server's banner(welcome message)
			checkResponse(getResponse(), new int[] { 220 });
			// send EHLO
			sendCommand("EHLO " + getDomain());

			// check EHLO success
			checkResponse(getResponse(), new int[] { 250 });
			// connect already sends MAIL FROM, so recipients can be added right after it. After
			// reset() the sender is cleared and mailFrom() must be called again.
			mailFrom();

		} catch (SMTPException e) { // pass only SMTPExceptions
			// On a protocol failure the session is closed with QUIT before the exception is
			// rethrown.
			disconnect();
			throw e;
		}
	}

	/**
	 * Sends sender's email address. <code>MAIL FROM:&lt;address&gt;</code>
	 * The address is taken from the sender set by <code>setSender()</code>.
	 */
	public void mailFrom() throws SMTPException {
		// send MAIL FROM:<ie. address>
		sendCommand("MAIL FROM:<" + getAddress() + ">");

		// read response
		checkResponse(getResponse(), new int[] { 250 });
	}

	private void logException(Exception e) {
        logLine("Exception: " + ExceptionUtils.getMessage(e));
    }

    private void logPart(String part) {
		if (isDebug()) {
			// logPart leaves the prefix flag false so the following logLine continues without
			// repeating "SimpleSMTPClient: ".
			logger.debug(logPrefixNeeded ? "SimpleSMTPClient: " + part : part);
			logPrefixNeeded = false;
		}
	}

    private void logLine(String line) {
		if (isDebug()) {
			logger.debug(logPrefixNeeded ? "SimpleSMTPClient: " + line : line);
			logPrefixNeeded = true;
		}
	}

    /**
	 * Disconnect from server. Will send <code>QUIT</code> command if connected
	 * and close all streams and socket.
	 */
	public void disconnect() {
		if (isConnected()) {
			try {
				// The QUIT reply is not read; the streams are closed right after sending.
				sendCommand("QUIT");
				if (reader != null)
					reader.close();
				if (writer != null)
					writer.close();
				if (socket != null)
					socket.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// The fields are cleared even when closing failed, so isConnected is false afterwards.
		socket = null;
		reader = null;
		writer = null;
	}

	/**
	 * Verifies if <code>adress</code> is valid. Sends VRFY command to server
	 * and check response. Response code 250 -> address is valid
	 */
	public boolean verify(String address) throws SMTPException {
		// Rejecting CR and LF keeps the value from splitting into extra SMTP commands. A null
		// value passes this check.
		checkNoLineBreak(address, "address");
		// send VRFY
		sendCommand("VRFY " + address);

		// check server response code. Both 250 or 550 are correct response.
		Response response = getResponse();
		checkResponse(response, new int[] { 250, 550 });

		// 250 -> correct response 250 => true
		return (response.code == 250) ? true : false;
	}

	/**
	 * Sends <code>RSET</code> command to server.Resets server buffers(sender's
	 * address, recipients)
	 */
	public void reset() throws SMTPException {

		sendCommand("RSET");

		checkResponse(getResponse(), new int[] { 250 });
	}

	/**
	 * Adds recipient. Sends <code>RCPT TO:&lt;address&gt;</code> command to
	 * server
	 * 
	 * @param address
	 *            address - recipient address
	 */
	public void addRecipient(String address) throws SMTPException {
		checkNoLineBreak(address, "recipient address");
		sendCommand("RCPT TO:<" + address + ">");

		// 251 means the server accepts the recipient but will forward it.
		checkResponse(getResponse(), new int[] { 250, 251 });
	}

	/**
	 * Sends message
	 * 
	 * @param subject
	 *            message's subject
	 * @param body
	 *            message's body
	 */
	public void sendMessage(String subject, String body) throws SMTPException {
		// Sending data
		sendCommand("DATA");

		// We don't need any but 354 here
		checkResponse(getResponse(), new int[] { 354 });

		// lines starting with '.' are dot-stuffed so they don't end the data early
		String data = (body == null) ? null : body.replaceAll("(?m)^\\.", "..");
		// line breaks in the subject are folded into spaces so it stays a single header line
		String subjectLine = (subject == null) ? null : subject.replaceAll("[\\r\\n]+", " ");
		// sendCommand appends another CRLF, so the data ends with CRLF "." CRLF, the end-of-data
		// marker.
		sendCommand("Subject: " + subjectLine + "\r\n\r\n" + data + "\r\n.");

		// Response for DATA is always 250 (if everything OK)
		checkResponse(getResponse(), new int[] { 250 });
	}

	private static void checkNoLineBreak(String value, String what) throws SMTPException {
		if (value != null && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)) {
			throw new SMTPException(SMTPException.UNKNOWN, "Illegal " + what + " - contains line break");
		}
	}

	/**
	 * When not connected this silently sends nothing; the following getResponse then throws.
	 */
	void sendCommand(String command) {
		if (isConnected()) {
			logLine(">> " + command);
			this.writer.write(command);
			this.writer.write("\r\n");
			this.writer.flush();
		}
	}

	Response getResponse() throws SMTPException {
		if (!isConnected())
			throw new SMTPException(SMTPException.NOT_CONNECTED, "Can't getResponse() - not connected");
		boolean nonstop;
		int code;
		String line, text;
		StringBuffer response = new StringBuffer();

		// A multi-line reply arrives as "250-first", "250 last": the fourth character '-' marks
		// continuation. Text after the code is joined with newlines and the code is taken from the
		// final line, so "250-mail.example" then "250 OK" gives code 250 and text
		// "mail.example\nOK".
		do {
			try {
				line = this.reader.readLine();
			} catch (Exception e) {
				throw new SMTPException(SMTPException.NOT_CONNECTED, "Unexpected read error");
			}
			if (line == null)
				break;
			// a reply of the code alone has no text
			nonstop = (line.length() > 3 && line.charAt(3) == '-');
			response.append((line.length() > 4 ? line.substring(4) : "")
					+ ((nonstop) ? "\n" : ""));
		} while (nonstop);

		if (line != null) {
			code = Integer.parseInt(line.substring(0, 3));
			logLine("<< " + code + " " + response.toString());
			text = response.toString();
			return new Response(code, text);

		}
		// End of stream before a final line yields code -1, which checkResponse rejects unless -1
		// is listed.
		return new Response(-1, "<No server response>");
	}

	/**
	 * Checks if server's <code>response</code> code matches any code in
	 * <code>codes</code> array.
	 * 
	 * @param response
	 *            server's response
	 * @param codes
	 *            correct responses
	 * @throws SMTPException
	 *             SMTPException is thrown if there is an unexpected response
	 *             code (not in <code>codes</code> array) and contains that
	 *             error code in <code>errorCode</code> memeber.
	 */
	void checkResponse(Response response, int codes[]) throws SMTPException {
		if (response == null)
			throw new SMTPException(SMTPException.UNKNOWN, "Response is empty");

		boolean ok = false;
		for (int code : codes)
			if (code == response.code) {
				ok = true;
				break;
			}

		// The exception carries the server's reply code and text, so callers can tell rejections
		// apart.
		if (!ok) // unexpected response
			throw new SMTPException(response.code, response.message);
	}

	/**
	 * Tests if socket is connected
	 * 
	 * @return true is socket is not null and output stream (<code>writer</code>
	 *         ) is not null
	 */
	public boolean isConnected() {
		// Only the fields are checked, not whether the peer has closed the socket.
		return ((socket != null) && (writer != null));
	}

	/**
	 * Getter for <code>domain</code>
	 * 
	 * @return primary domain(for EHLO)
	 */
	String getDomain() {
		return domain;
	}

	/**
	 * Getter for <code>address</code>
	 * 
	 * @return sender's address
	 */
	String getAddress() {
		return address;
	}

	/**
	 * Server response representation. Contains response <code>code</code> and
	 * <code>message</code>
	 * 
	 */
	public static class Response {
		public int code; // response code
		public String message; // response message

		/**
		 * Constructor. Set response <code>code</code> and <code>message</code>
		 * 
		 * @param code
		 *            response code
		 * @param message
		 *            response message
		 */
		public Response(int code, String message) {
			this.code = code;
			this.message = message;
		}

	}

	/**
	 * Extended Exception class. Contains SMTP error code in <code>errorCode</code>
	 * member.
	 * 
	 */
	public static class SMTPException extends Exception {
		public static final int UNKNOWN = -1; // Unknown error (unexpected
		// server response, etc...)
		public static final int NOT_CONNECTED = 0; // Not connected to server;

		/**
		 * Constructors without a code leave it at UNKNOWN.
		 */
		int errorCode = UNKNOWN;

		public SMTPException() {
			super();
		}

		public SMTPException(String msg) {
			super(msg);
		}

		public SMTPException(int errorCode, String msg) {
			super(msg);
			this.errorCode = errorCode;
		}

		public int getErrorCode() {
			return this.errorCode;
		}

	}

	/**
	 * Returns sender address.
	 * 
	 * @return sender if addrress is set, <code>null</code> otherwise(no
	 *         sender)
	 */
	public String getSender() {
		return sender;
	}

	/**
	 * Sets sender address. Sets <code>sender</code>, <code>address</code>,
	 * <code>domain</code> by parsing <code>sender</code><br>
	 * Supported formats:
	 * <ul>
	 * <li>ie. "user@domain.tld"
	 * <li>ie. "User Name &lt;user@domain.tld&gt;"
	 * </ul>
	 * If parsing fails, throws exception and resets address, domain and sender
	 * to <code>null</code>.
	 * 
	 * @param sender
	 *            sender's address
	 * @throws Exception
	 *             thrown if address is illegal format - address, domain, sender
	 *             are <code>null</code>.
	 */
	public void setSender(String sender) throws Exception {
		Matcher m = addressPattern.matcher(sender);
		if (m.matches()) {
			this.sender = sender;
			this.address = m.group(2);// address part(all except name)
			this.domain = m.group(4);// domain part(all after @)
		} else {
			// On a failed match all three fields are cleared, so the previous sender is not kept.
			this.address = this.domain = this.sender = null;
			throw new Exception(
					"Illegal format. Can be: 'user@domain.tld' or 'User Name <user@domain.tld>'");
		}
	}

	/**
	 * @param debug
	 *            the debug to set
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * @return the debug
	 */
	public boolean isDebug() {
		return debug;
	}

}
