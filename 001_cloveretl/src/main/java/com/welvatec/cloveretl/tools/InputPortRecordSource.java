/*
 * Turns each record read from an input port into a MIME message. init picks the field once, and
 * nextMessage reads records into one reused record until one holds a message. preExecute and
 * postExecute do nothing. Failures in nextMessage become runtime exceptions.
 */
package com.welvatec.cloveretl.tools;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.jetel.data.DataField;
import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.graph.InputPort;
import org.jetel.metadata.DataFieldType;

/**
 * Messages read from an input port: each record holds the raw RFC 822 source of one message in its
 * first string, byte or cbyte field. A string field is taken as UTF-8 text.
 */
public class InputPortRecordSource implements MessageSource {

	private final InputPort inputPort;
	private final Logger logger;
	/**
	 * The session only serves to parse message bytes; nothing here connects to a server.
	 */
	private final Session session = Session.getInstance(new Properties());
	/**
	 * Every readRecord overwrites this one record, so each message is built from its bytes before
	 * the next read.
	 */
	private DataRecord record;
	private int fieldIndex;

	public InputPortRecordSource(InputPort inputPort, Logger logger) {
		this.inputPort = inputPort;
		this.logger = logger;
	}

	@Override
	public void init() throws ComponentNotReadyException {
		record = DataRecordFactory.newRecord(inputPort.getMetadata());
		record.init();
		// -1 means no field found yet. The loop condition stops at the first match, so for fields
		// (integer, string, byte) index 1 is chosen.
		fieldIndex = -1;
		for (int i = 0; i < record.getNumFields() && fieldIndex < 0; i++) {
			DataFieldType type = record.getField(i).getMetadata().getDataType();
			if (type == DataFieldType.STRING || type == DataFieldType.BYTE || type == DataFieldType.CBYTE) {
				fieldIndex = i;
			}
		}
		if (fieldIndex < 0) {
			throw new ComponentNotReadyException("The input metadata " + inputPort.getMetadata().getName()
					+ " has no string or byte field to hold the messages");
		}
	}

	@Override
	public void preExecute() throws ComponentNotReadyException {
	}

	@Override
	public void postExecute() throws ComponentNotReadyException {
	}

	@Override
	public Message nextMessage() {
		try {
			// readRecord gives null at the end of the port; nextMessage then returns null, which
			// ends the reader's loop.
			while (inputPort.readRecord(record) != null) {
				DataField field = record.getField(fieldIndex);
				if (field.isNull()) {
					logger.warn("Input record " + inputPort.getInputRecordCounter() + " holds no message, skipped");
					continue;
				}
				byte[] source = field.getValue() instanceof byte[] ? (byte[]) field.getValue()
						: field.getValue().toString().getBytes(StandardCharsets.UTF_8);
				return new MimeMessage(session, new ByteArrayInputStream(source));
			}
			return null;
		} catch (MessagingException e) {
			throw new JetelRuntimeException("Input record " + inputPort.getInputRecordCounter() + " is not a valid message", e);
		} catch (Exception e) {
			throw new JetelRuntimeException("Cannot read the input port", e);
		}
	}
}
