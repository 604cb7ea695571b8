// Stand-in of the engine (the host): the sources of a reader's fileURL: files, dictionary entries, input port fields.
package org.jetel.util;

import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetel.data.DataField;
import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.data.Defaults;
import org.jetel.enums.ProcessingType;
import org.jetel.exception.JetelException;
import org.jetel.graph.InputPort;
import org.jetel.graph.dictionary.Dictionary;
import org.jetel.util.file.FileUtils;
import org.jetel.util.string.CloverString;

/**
 * fileURL holds sources separated by ';': a file path or URL (read as a byte channel),
 * <code>dict:NAME[:type]</code> (the value of a dictionary entry) or
 * <code>port:$0.FIELD[:type]</code> (the field's value in each record of input port 0). Only the
 * discrete processing type is read: the value is the data itself.
 */
public class SourceIterator {

	private static final Pattern PORT_SOURCE = Pattern.compile("port:\\$0\\.(\\w+)(?::(\\w+))?");
	private static final Pattern DICT_SOURCE = Pattern.compile("dict:([^:]+)(?::(\\w+))?");

	private final URL contextURL;
	private final Dictionary dictionary;
	private final InputPort inputPort;
	private final Deque<String> urls = new ArrayDeque<String>();
	private ProcessingType defaultProcessingType = ProcessingType.DISCRETE;
	private String portField;
	private DataRecord portRecord;
	private Object next;

	public SourceIterator(URL contextURL, Dictionary dictionary, InputPort inputPort, String fileURL) {
		this.contextURL = contextURL;
		this.dictionary = dictionary;
		this.inputPort = inputPort;
		for (String url : fileURL.split(Defaults.DEFAULT_PATH_SEPARATOR_REGEX)) {
			if (!url.trim().isEmpty()) {
				urls.add(url.trim());
			}
		}
	}

	public void setDefaultProcessingType(ProcessingType defaultProcessingType) {
		this.defaultProcessingType = defaultProcessingType;
	}

	public boolean hasNext() throws JetelException, InterruptedException {
		while (next == null && (portField != null || !urls.isEmpty())) {
			next = portField != null ? readPort() : open(urls.poll());
		}
		return next != null;
	}

	/** The next source: a ReadableByteChannel for a file, else the value itself. */
	public Object next() throws JetelException, InterruptedException {
		if (!hasNext()) {
			throw new JetelException("No more sources");
		}
		Object source = next;
		next = null;
		return source;
	}

	private Object readPort() throws JetelException, InterruptedException {
		try {
			if (inputPort.readRecord(portRecord) == null) {
				portField = null;
				return null;
			}
		} catch (IOException e) {
			throw new JetelException("Cannot read input port 0", e);
		}
		DataField field = portRecord.getField(portField);
		Object value = field.getValue();
		return value instanceof CloverString ? value.toString() : value;
	}

	/** Opens a source; null when it gives nothing to read now (a port, an empty dictionary entry). */
	private Object open(String url) throws JetelException {
		Matcher port = PORT_SOURCE.matcher(url);
		Matcher dict = DICT_SOURCE.matcher(url);
		if (port.matches()) {
			checkProcessingType(url, port.group(2));
			if (inputPort == null || inputPort.getMetadata().getFieldPosition(port.group(1)) < 0) {
				throw new JetelException("Source " + url + ": input port 0 or its field " + port.group(1) + " does not exist");
			}
			portField = port.group(1);
			portRecord = DataRecordFactory.newRecord(inputPort.getMetadata());
			portRecord.init();
			return null;
		} else if (dict.matches()) {
			checkProcessingType(url, dict.group(2));
			return getDictionaryValue(dict.group(1));
		}
		try {
			return Channels.newChannel(FileUtils.getFileURL(contextURL, url).openStream());
		} catch (IOException e) {
			throw new JetelException("Cannot open " + url + ": " + e.getMessage(), e);
		}
	}

	private void checkProcessingType(String url, String id) throws JetelException {
		ProcessingType type = id == null ? defaultProcessingType : ProcessingType.fromString(id);
		if (type != ProcessingType.DISCRETE) {
			throw new JetelException("Source " + url + ": processing type " + (type != null ? type : id) + " is not supported");
		}
	}

	private Object getDictionaryValue(String name) throws JetelException {
		if (dictionary == null || dictionary.getEntry(name) == null) {
			throw new JetelException("Dictionary entry " + name + " does not exist");
		}
		return dictionary.getValue(name);
	}
}
