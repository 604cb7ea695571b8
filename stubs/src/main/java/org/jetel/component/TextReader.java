// Stand-in of the engine (the host): TEXT_READER reads records from a text file by the metadata's delimiters or sizes.
package org.jetel.component;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.exception.BadDataFormatException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPort;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.file.FileUtils;
import org.jetel.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

public class TextReader extends Node {

	public static final String COMPONENT_TYPE = "TEXT_READER";

	private final String fileURL;

	public TextReader(String id, String fileURL) {
		super(id);
		this.fileURL = fileURL;
	}

	public static Node fromXML(TransformationGraph graph, Element xmlElement) throws XMLConfigurationException {
		ComponentXMLAttributes xattribs = new ComponentXMLAttributes(xmlElement, graph);
		return new TextReader(xattribs.getString(XML_ID_ATTRIBUTE), xattribs.getString("fileURL"));
	}

	@Override
	public String getType() {
		return COMPONENT_TYPE;
	}

	@Override
	protected Result execute() throws Exception {
		OutputPort port = getOutputPort(0);
		DataRecordMetadata metadata = port.getMetadata();
		String text;
		try (InputStream in = FileUtils.getFileURL(getGraph().getContextURL(), fileURL).openStream()) {
			text = new String(readAll(in), StandardCharsets.UTF_8);
		}
		DataRecord record = DataRecordFactory.newRecord(metadata);
		record.init();
		String recordDelimiter = metadata.getRecordDelimiter();
		int pos = 0;
		while (pos < text.length() && runIt) {
			int end = metadata.getRecType() == DataRecordMetadata.FIXEDLEN_RECORD && recordDelimiter.isEmpty()
					? Math.min(text.length(), pos + metadata.getRecordSize()) : indexOf(text, recordDelimiter, pos);
			parse(text.substring(pos, end), record);
			port.writeRecord(record);
			pos = end + (end < text.length() ? recordDelimiter.length() : 0);
		}
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}

	private static int indexOf(String text, String delimiter, int from) {
		int i = delimiter.isEmpty() ? -1 : text.indexOf(delimiter, from);
		return i < 0 ? text.length() : i;
	}

	private void parse(String line, DataRecord record) {
		int pos = 0;
		for (int i = 0; i < record.getNumFields(); i++) {
			DataFieldMetadata field = record.getMetadata().getField(i);
			int end;
			if (field.isFixed()) {
				end = Math.min(line.length(), pos + field.getSize());
			} else {
				end = i == record.getNumFields() - 1 ? line.length() : indexOf(line, field.getDelimiter(), pos);
			}
			if (pos > line.length()) {
				throw new BadDataFormatException("Record \"" + line + "\" has too few fields for metadata " + record.getMetadata().getName());
			}
			record.getField(i).fromString(line.substring(pos, end));
			pos = end + (field.isFixed() ? 0 : field.getDelimiter().length());
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
