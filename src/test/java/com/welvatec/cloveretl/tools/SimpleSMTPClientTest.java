/*
 * Runs a GreenMail SMTP server on a free local port, sends one message with SimpleSMTPClient
 * (connect, addRecipient, sendMessage, disconnect), and checks that its subject and body arrive,
 * including a body line that starts with a dot.
 */
package com.welvatec.cloveretl.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class SimpleSMTPClientTest {

	@Test
	public void sentMessageArrives() throws Exception {
		GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
		server.start();
		try {
			SimpleSMTPClient client = new SimpleSMTPClient();
			client.connect("127.0.0.1", server.getSmtp().getPort());
			client.addRecipient("joe@localhost");
			client.sendMessage("Greetings", "Hello Joe,\r\n.see you");
			client.disconnect();
			// The test waits up to 5000 ms for one message; the body is trimmed because the
			// transport adds a line end.
			assertTrue(server.waitForIncomingEmail(5000, 1));
			MimeMessage message = server.getReceivedMessages()[0];
			assertEquals("Greetings", message.getSubject());
			assertEquals("Hello Joe,\r\n.see you", ((String) message.getContent()).trim());
		} finally {
			server.stop();
		}
	}
}
