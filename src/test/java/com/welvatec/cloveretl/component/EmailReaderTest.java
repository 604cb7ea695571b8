/*
 * Tests the EmailReader component against an in-process GreenMail server that offers POP3 and IMAP
 * on dynamic loopback ports. Before each test the server gets one user and receives every message
 * of messages.txt, and the POP3 cache file is deleted. After each test the server stops, so every
 * test starts with the same unread mailbox. Each run goes through read.grf or port.grf with
 * property overrides and returns the lines of the message output. assertMessages also checks the
 * attachment output and the saved attachment files. mappingString calls the static mapping parser
 * directly.
 */
package com.welvatec.cloveretl.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.jetel.exception.ComponentNotReadyException;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.GraphRunner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class EmailReaderTest {

	/**
	 * Holds the graph files and messages.txt.
	 */
	private static final String DIR = "src/test/resources/email/";
	/**
	 * Output of the message port; run returns its lines.
	 */
	private static final File OUT0 = new File("target/email/messages.txt");
	/**
	 * Output of the attachment port, read only by assertMessages.
	 */
	private static final File OUT1 = new File("target/email/attachments.txt");
	/**
	 * Cache of the POP3 runs, deleted before each test so that the first NEW fetch counts every
	 * message as unread.
	 */
	private static final File CACHE = new File("target/email/pop3.cache");

	private GreenMail server;

	@Before
	public void startServer() throws Exception {
		// Port 0 with dynamicPort lets the server pick free ports, which run and
		// wrongPasswordFails look up through getPop3().getPort() and getImap().getPort().
		server = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "pop3").dynamicPort(),
				new ServerSetup(0, "127.0.0.1", "imap").dynamicPort() });
		server.start();
		GreenMailUser user = server.setUser("joe@localhost", "joe", "secret");
		// The split pattern needs %% on a line of its own between LF line ends. With CRLF endings
		// the whole file would be delivered as one message.
		String[] sources = new String(Files.readAllBytes(new File(DIR + "messages.txt").toPath()), StandardCharsets.UTF_8)
				.split("\n%%\n");
		for (String source : sources) {
			user.deliver(new MimeMessage(Session.getInstance(new Properties()),
					new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8))));
		}
		// Clears what an earlier test fetched. delete just returns false when the file is absent.
		CACHE.delete();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private List<String> run(String graph, String... parameters) throws Exception {
		Properties p = new Properties();
		p.setProperty("OUT0", OUT0.getAbsolutePath());
		p.setProperty("OUT1", OUT1.getAbsolutePath());
		p.setProperty("CACHE", CACHE.getAbsolutePath());
		p.setProperty("PORT", String.valueOf(server.getPop3().getPort()));
		// Parameters come as name, value pairs. An odd count makes parameters[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parameters.length; i += 2) {
			p.setProperty(parameters[i], parameters[i + 1]);
		}
		// TYPE imap replaces the port with the IMAP one and empties CACHE. This is applied after
		// the overrides, so it also replaces any PORT given in parameters.
		if ("imap".equals(p.getProperty("TYPE"))) {
			p.setProperty("PORT", String.valueOf(server.getImap().getPort()));
			p.setProperty("CACHE", "");
		}
		// Only OUT0's parent folder is created; OUT1 and CACHE sit in the same folder.
		OUT0.getParentFile().mkdirs();
		TransformationGraph g = GraphRunner.run(DIR + graph, p);
		// Any run that does not finish OK fails the test, using the graph's error message as the
		// assertion text.
		assertEquals(g.getErrorMessage(), Result.FINISHED_OK, g.getResult());
		return Files.readAllLines(OUT0.toPath());
	}

	/** Both messages with their attachments, the one without Message-ID and Cc included. */
	private void assertMessages(List<String> messages) throws Exception {
		assertEquals(Arrays.asList("<m1@mail.example>|Ann Sender <ann@mail.example>|boss@mail.example|Report|See the report.",
				"|bob@mail.example||Note|Just a note."), messages);
		List<String> attachments = Files.readAllLines(OUT1.toPath());
		assertEquals(2, attachments.size());
		String[] first = attachments.get(0).split("\\|");
		String[] second = attachments.get(1).split("\\|");
		// Only the first three fields are compared because the fourth is a generated file path,
		// which the lines below check by content and name pattern.
		assertEquals(Arrays.asList("<m1@mail.example>", "report.csv", "total=42"), Arrays.asList(first).subList(0, 3));
		assertEquals(Arrays.asList("", "note.txt", "hello"), Arrays.asList(second).subList(0, 3));
		assertEquals("total=42", new String(Files.readAllBytes(new File(first[3]).toPath()), StandardCharsets.UTF_8));
		// The expected names show the Message-ID with its angle brackets turned into underscores
		// as the file prefix. The message without a Message-ID gets the prefix attachment.
		assertTrue(first[3], new File(first[3]).getName().matches("_m1@mail.example_.*\\.csv"));
		assertTrue(second[3], new File(second[3]).getName().matches("attachment.*\\.txt"));
	}

	@Test
	public void pop3ReadsMessagesAndAttachments() throws Exception {
		assertMessages(run("read.grf"));
	}

	@Test
	public void pop3NewReadsWhatTheCacheLacks() throws Exception {
		// Trace: the first NEW run reads both messages and writes both to the cache, so the second
		// run finds nothing new. FETCH ALL ignores the cache, and MAX 1 limits that fetch to one
		// message.
		assertEquals(2, run("read.grf").size());
		assertEquals(2, Files.readAllLines(CACHE.toPath()).size());
		assertEquals(0, run("read.grf").size());
		assertEquals(2, run("read.grf", "FETCH", "ALL").size());
		assertEquals(1, run("read.grf", "FETCH", "ALL", "MAX", "1").size());
		// without marking, the cache is left as it is
		CACHE.delete();
		assertEquals(2, run("read.grf", "ACTION", "NO_ACTION").size());
		assertEquals(2, run("read.grf", "ACTION", "NO_ACTION").size());
	}

	@Test
	public void pop3DeleteRemovesTheMessages() throws Exception {
		// DELETE removes the messages on the server, so even FETCH ALL, which ignores the cache,
		// finds none afterwards.
		assertEquals(2, run("read.grf", "FETCH", "ALL", "ACTION", "DELETE").size());
		assertEquals(0, run("read.grf", "FETCH", "ALL").size());
	}

	@Test
	public void imapNewReadsUnseenMessages() throws Exception {
		assertMessages(run("read.grf", "TYPE", "imap"));
		// MARK_AS_READ with MAX 1 marks one message seen, and the next run marks the other. That
		// leaves nothing unseen for NEW, while FETCH ALL still returns both.
		assertEquals(1, run("read.grf", "TYPE", "imap", "ACTION", "MARK_AS_READ", "MAX", "1").size());
		assertEquals(1, run("read.grf", "TYPE", "imap", "ACTION", "MARK_AS_READ").size());
		assertEquals(0, run("read.grf", "TYPE", "imap").size());
		assertEquals(2, run("read.grf", "TYPE", "imap", "FETCH", "ALL").size());
	}

	@Test
	public void inputPortMessages() throws Exception {
		assertMessages(run("port.grf"));
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		// Builds the properties by hand because run asserts FINISHED_OK. Only the port, a wrong
		// password and the cache are set.
		Properties p = new Properties();
		p.setProperty("PORT", String.valueOf(server.getPop3().getPort()));
		p.setProperty("PASSWORD", "wrong");
		p.setProperty("CACHE", CACHE.getAbsolutePath());
		TransformationGraph g = GraphRunner.run(DIR + "read.grf", p);
		assertEquals(Result.ERROR, g.getResult());
		assertEquals("READ", g.getErrorNode().getId());
		assertTrue(g.getErrorMessage(), g.getErrorMessage().contains("Authentication failed"));
	}

	@Test
	public void mappingString() throws Exception {
		// The string holds two port mappings split at '|', each a list of $field:=Header pairs
		// split at ';'. Each map is keyed by header with the field name as its value. The trailing
		// '|' yields an empty second map, and null also yields two maps.
		List<Map<String, String>> maps = EmailReader.parseMappingString("$s:=Subject; $f:=From|");
		assertEquals("{Subject=s, From=f}", maps.get(0).toString());
		assertTrue(maps.get(1).isEmpty());
		assertEquals(2, EmailReader.parseMappingString(null).size());
		// Each string breaks that form: the first has no '|', the second has three parts and no
		// '$', and the third uses '=' in place of ':='.
		for (String wrong : new String[] { "$s:=Subject", "a:=b|c:=d|e:=f", "$s=Subject|" }) {
			try {
				EmailReader.parseMappingString(wrong);
				fail(wrong);
			} catch (ComponentNotReadyException e) {
				// expected
			}
		}
	}
}
