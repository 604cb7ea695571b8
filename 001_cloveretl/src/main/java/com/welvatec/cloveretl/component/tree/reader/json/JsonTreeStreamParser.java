package com.welvatec.cloveretl.component.tree.reader.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.jetel.component.tree.reader.TreeStreamParser;
import org.jetel.exception.JetelException;
import org.jetel.util.string.TagName;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Reads one JSON document as a tree of elements, sent as SAX events.
 * <p>
 * The document is the element <code>root</code>. An object's members are child elements named by
 * their keys, made valid XML names by {@link TagName#encode(String)}. An array member gives one
 * element of the member's name per item; the items of an array that is no member (the document
 * itself or an item of an array) are elements named <code>item</code>. Strings, numbers and
 * booleans are the text of their element, null an empty element. Text is written with
 * <code>&amp;</code>, <code>&lt;</code> and <code>&gt;</code> escaped as entities, which
 * {@link DecodingXmlValueHandler} decodes back to the exact value.
 * <p>
 * For example <code>{"id":1,"tags":["a","b"]}</code> gives
 * <code>&lt;root&gt;&lt;id&gt;1&lt;/id&gt;&lt;tags&gt;a&lt;/tags&gt;&lt;tags&gt;b&lt;/tags&gt;&lt;/root&gt;</code>.
 */
public class JsonTreeStreamParser implements TreeStreamParser {

	public static final String ROOT_ELEMENT = "root";
	public static final String ITEM_ELEMENT = "item";

	private static final JsonFactory FACTORY = new JsonFactory();
	private static final AttributesImpl NO_ATTRIBUTES = new AttributesImpl();

	private ContentHandler handler;
	private String charset;

	/**
	 * The charset of byte input that does not name its own; without one, the encoding of byte input
	 * is detected (UTF-8, UTF-16 or UTF-32).
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	@Override
	public void setContentHandler(ContentHandler handler) {
		this.handler = handler;
	}

	/**
	 * @param input a SAX InputSource with a character or byte stream
	 */
	@Override
	public void parse(Object input) throws JetelException {
		InputSource source = (InputSource) input;
		try (JsonParser parser = createParser(source)) {
			JsonToken token = parser.nextToken();
			if (token == null) {
				throw new JetelException("The JSON input is empty");
			}
			handler.startDocument();
			element(parser, ROOT_ELEMENT, token);
			if (parser.nextToken() != null) {
				throw new JetelException("Unexpected content after the JSON value at line "
						+ parser.currentLocation().getLineNr() + ", column " + parser.currentLocation().getColumnNr());
			}
			handler.endDocument();
		} catch (JsonProcessingException e) {
			throw new JetelException("Malformed JSON at line " + e.getLocation().getLineNr() + ", column "
					+ e.getLocation().getColumnNr() + ": " + e.getOriginalMessage(), e);
		} catch (IOException | SAXException e) {
			throw new JetelException("Cannot read JSON: " + e.getMessage(), e);
		}
	}

	private JsonParser createParser(InputSource source) throws IOException {
		if (source.getCharacterStream() != null) {
			return FACTORY.createParser(source.getCharacterStream());
		}
		String encoding = source.getEncoding() != null ? source.getEncoding() : charset;
		if (encoding == null) {
			return FACTORY.createParser(source.getByteStream());
		}
		Reader reader = new InputStreamReader(source.getByteStream(), encoding);
		return FACTORY.createParser(reader);
	}

	/** The value starting at token, as an object member: an array gives one element per item. */
	private void member(JsonParser parser, String name, JsonToken token) throws IOException, SAXException {
		if (token == JsonToken.START_ARRAY) {
			while ((token = parser.nextToken()) != JsonToken.END_ARRAY) {
				element(parser, name, token);
			}
		} else {
			element(parser, name, token);
		}
	}

	/** The value starting at token as one element. */
	private void element(JsonParser parser, String name, JsonToken token) throws IOException, SAXException {
		handler.startElement("", name, name, NO_ATTRIBUTES);
		switch (token) {
		case START_OBJECT:
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String key = TagName.encode(parser.currentName());
				member(parser, key, parser.nextToken());
			}
			break;
		case START_ARRAY:
			while ((token = parser.nextToken()) != JsonToken.END_ARRAY) {
				element(parser, ITEM_ELEMENT, token);
			}
			break;
		case VALUE_NULL:
			break;
		default:
			char[] text = escape(parser.getText()).toCharArray();
			handler.characters(text, 0, text.length);
		}
		handler.endElement("", name, name);
	}

	private static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
