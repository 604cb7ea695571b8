package com.welvatec.cloveretl.data.cobol;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jetel.util.bytes.PackedDecimal;
import org.jetel.util.string.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * SAX reader that turns fixed-length COBOL records into nested element events, one element per
 * record and per field, named after the fields, all records in one document element named records.
 * SAX features and properties are not supported.
 */
public class CobolXmlReader implements XMLReader {

	private final static int RECORD_BUFFER_SIZE = 32768;
	private final static int CHAR_BUFFER_SIZE = 1024;
	private final static String DOCUMENT_ELEMENT = "records";
	private final static Attributes NO_ATTRIBUTES = new AttributesImpl();
	
	ContentHandler contentHandler;
	ErrorHandler errorHandler;
	ReadableByteChannel channel;
	FieldDescriptor rootField;
	CobolData schema;
	Map<String, FieldDescriptor> countVariables = new HashMap<String, FieldDescriptor>();
	ByteBuffer recordBuffer;
	CharBuffer charBuffer;
	CharsetDecoder decoder;
	char[] charArray;
	byte[] byteArray;
	int recordLength;
	boolean trimStrings;

	public CobolXmlReader(CobolData schema) {
		this.schema = schema;
	}

	public void setChannel(ReadableByteChannel channel) {
		this.channel = channel;
	}
	
	/**
	 * Must run before reading: builds the field tree from the schema and allocates the buffers.
	 */
	public void prepare() {
		rootField = new FieldDescriptor();
		buildFieldTree(null, rootField, schema);
		recordLength = schema.getSize();
		recordBuffer = ByteBuffer.allocateDirect(RECORD_BUFFER_SIZE);
		// A text field may be as long as the record.
		charArray = new char[Math.max(CHAR_BUFFER_SIZE, recordLength)];
		charBuffer = CharBuffer.wrap(charArray);
		byteArray = new byte[CHAR_BUFFER_SIZE];
	}
	
	public void setCharset(String encoding) {
		decoder = Charset.forName(encoding).newDecoder();
	}
	
	private void buildFieldTree(FieldDescriptor parent, FieldDescriptor field, CobolData schema) {
		field.parent = parent;
		field.name = schema.getName();
		field.offset = schema.getStart();
		field.size = schema.getSize();
		field.redefines = schema.getRedefines() != null;
		field.block = schema.isBlock();
		field.type = schema.getCobolType();
		field.scale = schema.getDecimalPlaces();
		field.countVariable = schema.isCountVariable();
		// Count variables are registered while the tree is built in declaration order, so a
		// DEPENDING ON field must refer to one declared earlier.
		if (field.countVariable) {
			countVariables.put(field.name, field);
		}
		
		field.count = schema.getCount();
		field.maxCount = schema.getCountMax();
		// Members inherit their group's DEPENDING ON target, but only the group repeats by it.
		if (schema.getCountDepends() != null && schema.getCountDepends() != schema.parent.getCountDepends()) {
			// -1 marks a count taken at parse time from the count variable's last parsed value.
			field.count = -1;
			field.dependsOn = countVariables.get(schema.getCountDepends().getName());
			if (field.dependsOn == null)
				throw new IllegalStateException("Can't find referred variable/field \"" + schema.getCountDepends().getName() + "\".");
		}
		if (schema.members.size() > 0) {
			field.children = new FieldDescriptor[schema.members.size()];
			int	i = 0;
			for (CobolData data: schema.members) {
				field.children[i] = new FieldDescriptor();
				buildFieldTree(field, field.children[i], data);
				i++;
			}
		}
	}
	
	public boolean readRecord() throws SAXException, IOException {
		recordBuffer.clear();
		// Limit to one record so a single read never takes bytes of the next one. A record longer
		// than RECORD_BUFFER_SIZE makes this limit call throw. A read may return part of the record
		// though more follows, so reading goes on until the record is full or the data ends. A
		// first read of -1 means no more records; a record cut short by the end is an error.
		recordBuffer.limit(recordLength);
		long n = channel.read(recordBuffer);
		while (n > 0 && recordBuffer.hasRemaining() && channel.read(recordBuffer) >= 0)
			n = recordBuffer.position();
		if (n == -1)
			return false;
		else if (n < recordLength)
			throw new IOException(String.format("Unexpected EOF ! Can't read full record (read: %d; expected: %d).", n, recordLength));
		else {
			recordBuffer.flip();
			return parseRecord(rootField);
		}
	}
	
	private boolean parseRecord(FieldDescriptor record) throws SAXException, IOException {
		// Offsets are those of a group's first occurrence; a later one lies base bytes further on.
		int base = recordBuffer.position() - record.offset;
		contentHandler.startElement("", record.name, record.name, NO_ATTRIBUTES);
		for (FieldDescriptor field: record.children) {
			int end = recordBuffer.position();
			if (field.redefines)
				recordBuffer.position(base + field.offset);
			int n = field.count; 
			if (n < 0)
				n = field.dependsOn.countValue;
			if (field.block) {
				if (n == 1)
					parseRecord(field);
				else
					for (int i = 0; i < n; i++)
						parseRecord(field);
			} else {
				if (n == 1)
					emitField(field);
				else {
					for (int i = 0; i < n; i++)
						emitField(field);
				}
			}
			// Unused OCCURS slots up to maxCount are skipped, so later fields stay at their fixed
			// offsets.
			for (int i = n; i < field.maxCount; i++)
				skipField(field);
			if (field.redefines) {
				// The next field follows the redefined item, which may be longer than this one. The
				// limit is raised first because the buffer position may not exceed it.
				recordBuffer.limit(end);
				recordBuffer.position(end);
			}
		}
		contentHandler.endElement("", record.name, record.name);
		return true;
	}
	
	private void emitField(FieldDescriptor field) throws SAXException, IOException {
		if (field.type == CobolDataType.STRING) {
			// The limit stops the decoder at the field's end, and decoding moves the position past
			// the field.
			recordBuffer.limit(recordBuffer.position() + field.size);
			charBuffer.clear();
			// Malformed bytes, or more characters than the buffer holds, would stop the decoder
			// inside the field.
			CoderResult result = decoder.decode(recordBuffer, charBuffer, true);
			if (!result.isUnderflow())
				result.throwException();
			charBuffer.flip();
			// charBuffer wraps charArray, so the decoded characters are passed from charArray
			contentHandler.startElement("", field.name, field.name, NO_ATTRIBUTES);
			if (trimStrings)
				StringUtils.trimTrailing(charBuffer);
			contentHandler.characters(charArray, 0, charBuffer.length());
			contentHandler.endElement("", field.name, field.name);
		} else {
			recordBuffer.limit(recordBuffer.position() + field.size);
			long number;
			if (field.type == CobolDataType.NUM_DISPLAY) {
				// Display digits are characters in the record's charset.
				charBuffer.clear();
				CoderResult result = decoder.decode(recordBuffer, charBuffer, true);
				if (!result.isUnderflow())
					result.throwException();
				charBuffer.flip();
				number = Long.parseLong(charBuffer.toString().trim());
			} else if (field.type == CobolDataType.NUM_BINARY) {
				// A big-endian two's-complement integer of the field's size.
				number = field.size == 2 ? recordBuffer.getShort()
						: field.size == 4 ? recordBuffer.getInt() : recordBuffer.getLong();
			} else {
				// Any other numeric field is read as packed decimal, from its own bytes only: the array
				// still holds those of longer fields read before.
				recordBuffer.get(byteArray, 0, field.size);
				number = PackedDecimal.parse(Arrays.copyOf(byteArray, field.size));
			}
			if (field.countVariable)
				field.countValue = (int) number;
			contentHandler.startElement("", field.name, field.name, NO_ATTRIBUTES);
			// The digits after an implied decimal point (V) are the scale.
			char[] chars = (field.scale > 0 ? BigDecimal.valueOf(number, field.scale).toPlainString()
					: Long.toString(number)).toCharArray();
			contentHandler.characters(chars, 0, chars.length);
			contentHandler.endElement("", field.name, field.name);
		}
	}
	
	private void skipField(FieldDescriptor field) {
		int offset = recordBuffer.position() + field.size;
		// The limit is raised first because the buffer position may not exceed it.
		recordBuffer.limit(offset);
		recordBuffer.position(offset);
	}

	public void setTrimStrings(boolean trim) {
		trimStrings = trim;
	}

	@Override
	public ContentHandler getContentHandler() {
		return contentHandler;
	}

	@Override
	public DTDHandler getDTDHandler() {
		return null;
	}

	@Override
	public EntityResolver getEntityResolver() {
		return null;
	}

	@Override
	public ErrorHandler getErrorHandler() {
		return errorHandler;
	}

	@Override
	public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
		throw new SAXNotSupportedException();
	}

	@Override
	public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
		throw new SAXNotSupportedException();
	}

	@Override
	public void parse(InputSource input) throws IOException, SAXException {
		if (input.getByteStream() == null)
			throw new IOException("No byte input stream specified for input data.");
		// An encoding on the InputSource replaces one set by setCharset; one of the two is
		// required.
		if (input.getEncoding() == null && decoder == null)
			throw new IOException("No character encoding specified for input data.");
		
		if (input.getEncoding() != null)
			setCharset(input.getEncoding());
		setChannel(Channels.newChannel(input.getByteStream()));
		contentHandler.startDocument();
		contentHandler.startElement("", DOCUMENT_ELEMENT, DOCUMENT_ELEMENT, NO_ATTRIBUTES);
		while (readRecord())
			;
		contentHandler.endElement("", DOCUMENT_ELEMENT, DOCUMENT_ELEMENT);
		contentHandler.endDocument();
	}

	@Override
	public void parse(String input) throws IOException, SAXException {
		// The string is a system identifier, a URL. Needs setCharset first.
		setChannel(Channels.newChannel(new URL(input).openStream()));
		contentHandler.startDocument();
		contentHandler.startElement("", DOCUMENT_ELEMENT, DOCUMENT_ELEMENT, NO_ATTRIBUTES);
		while (readRecord())
			;
		contentHandler.endElement("", DOCUMENT_ELEMENT, DOCUMENT_ELEMENT);
		contentHandler.endDocument();
		channel.close();
	}

	@Override
	public void setContentHandler(ContentHandler handler) {
		contentHandler = handler;
	}

	@Override
	public void setDTDHandler(DTDHandler handler) {
	}

	@Override
	public void setEntityResolver(EntityResolver resolver) {
	}

	@Override
	public void setErrorHandler(ErrorHandler handler) {
		errorHandler = handler;
	}

	@Override
	public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
		throw new SAXNotSupportedException();
	}

	@Override
	public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
		throw new SAXNotSupportedException();
	}
	
	protected static class FieldDescriptor {
		String name;
		int offset;
		int size;
		int	count;
		int maxCount;
		boolean block;
		boolean countVariable;
		boolean redefines;
		int countValue;
		FieldDescriptor[] children;
		FieldDescriptor dependsOn;
		FieldDescriptor parent;
		CobolDataType type;
		int scale;
		Object value;
		
		
		@Override
		public String toString() {
			return String.format("[%s] s:%d l:%d c:%d {%d}", name, offset, size, count, (children != null ? children.length : 0));
		}
	}
}
