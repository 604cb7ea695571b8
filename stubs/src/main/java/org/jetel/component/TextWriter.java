// Stand-in of the engine (the host): TEXT_WRITER writes one line per record, fields joined by the field delimiter.
package org.jetel.component;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.InputPort;
import org.jetel.graph.Node;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.util.file.FileUtils;
import org.jetel.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

public class TextWriter extends Node {

	public static final String COMPONENT_TYPE = "TEXT_WRITER";

	private final String fileURL;

	public TextWriter(String id, String fileURL) {
		super(id);
		this.fileURL = fileURL;
	}

	public static Node fromXML(TransformationGraph graph, Element xmlElement) throws XMLConfigurationException {
		ComponentXMLAttributes xattribs = new ComponentXMLAttributes(xmlElement, graph);
		return new TextWriter(xattribs.getString(XML_ID_ATTRIBUTE), xattribs.getString("fileURL", null));
	}

	@Override
	public String getType() {
		return COMPONENT_TYPE;
	}

	@Override
	protected Result execute() throws Exception {
		InputPort port = getInputPort(0);
		DataRecord record = DataRecordFactory.newRecord(port.getMetadata());
		record.init();
		OutputStream out = fileURL == null ? System.out
				: new FileOutputStream(FileUtils.getJavaFile(getGraph().getContextURL(), fileURL));
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		try {
			String delimiter = port.getMetadata().getFieldDelimiter();
			while (runIt && port.readRecord(record) != null) {
				for (int i = 0; i < record.getNumFields(); i++) {
					writer.write((i > 0 ? delimiter : "") + record.getField(i));
				}
				writer.write("\n");
			}
		} finally {
			writer.flush();
			if (fileURL != null) {
				writer.close();
			}
		}
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}
}
