/*
 * Tests JSON reading. json.grf runs with SRC set to a file, to a field of input port 0, and to a
 * dictionary entry, and every run must write the same PEOPLE and ORDERS text. Malformed JSON must
 * end the graph in ERROR at node READ. JsonTreeStreamParser is also driven directly: its SAX
 * events are written out as XML to check element names, array layout, text escaping and content
 * after the document.
 */
package com.welvatec.cloveretl.component.tree;

import static com.welvatec.cloveretl.component.tree.BeanReaderTest.read;
import static com.welvatec.cloveretl.component.tree.BeanReaderTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvatec.cloveretl.component.tree.reader.json.DecodingXmlValueHandler;
import com.welvatec.cloveretl.component.tree.reader.json.JsonTreeStreamParser;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.jetel.exception.JetelException;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.GraphRunner;
import org.junit.Test;
import org.xml.sax.InputSource;

public class JsonReaderTest {

	/**
	 * Characters such as &, <, >, quotes, a tab and é, and entity-like text such as &amp; and
	 * &#65;, appear literally in the expected output. Lists print as [x, y z], and Bob has empty
	 * fields.
	 */
	private static final String PEOPLE = "1|Ann|O'Neil & <Co> &amp;|150.0|[x, y z]\n2|Bob||-3.0|\n";
	private static final String ORDERS = "1|10|tea \"green\"\t\u00e9\n1|11|&#65;\n";

	/**
	 * SRC picks the source, and OUT is an absolute path under target that the graph uses to name
	 * its output files.
	 */
	private static Properties parameters(String src, String out) {
		Properties parameters = new Properties();
		parameters.setProperty("SRC", src);
		parameters.setProperty("OUT", new File("target/" + out).getAbsolutePath());
		return parameters;
	}

	@Test
	public void jsonFromFileBecomesRecordsOnTwoPorts() throws Exception {
		TransformationGraph graph = GraphRunner.run("src/test/resources/tree/json.grf", parameters("people.json", "json-file"));

		assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
		assertEquals(PEOPLE, read("target/json-file.people"));
		assertEquals(ORDERS, read("target/json-file.orders"));
	}

	@Test
	public void jsonFromPortFieldAndDictionaryGiveTheSameRecords() throws Exception {
		TransformationGraph graph = GraphRunner.run("src/test/resources/tree/json.grf", parameters("port:$0.json", "json-port"));
		assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
		assertEquals(PEOPLE, read("target/json-port.people"));
		assertEquals(ORDERS, read("target/json-port.orders"));

		String json = read("src/test/resources/tree/people.json");
		// Here the whole people.json text is handed in as dictionary entry doc and read through
		// "dict:doc", and the output must match the file and port runs.
		graph = run("src/test/resources/tree/json.grf", parameters("dict:doc", "json-dict"), Collections.singletonMap("doc", json));
		assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
		assertEquals(PEOPLE, read("target/json-dict.people"));
		assertEquals(ORDERS, read("target/json-dict.orders"));
	}

	@Test
	public void malformedJsonEndsTheGraphInError() throws Exception {
		// The trailing comma after the last member makes the object malformed.
		Map<String, String> doc = Collections.singletonMap("doc", "[{\"id\": 1,}]");
		TransformationGraph graph = run("src/test/resources/tree/json.grf", parameters("dict:doc", "json-bad"), doc);

		assertEquals(Result.ERROR, graph.getResult());
		assertEquals("READ", graph.getErrorNode().getId());
		assertTrue(graph.getErrorMessage(), graph.getErrorMessage().contains("Malformed JSON"));
	}

	/**
	 * The parser's SAX events go to an identity TransformerHandler writing into a string, and the
	 * leading XML declaration is cut so expected strings start at root. A
	 * TransformerConfigurationException becomes an AssertionError, while the parser's
	 * JetelException reaches the caller, as contentAfterTheDocumentIsMalformed expects.
	 */
	private static String toXml(String json) throws JetelException {
		try {
			TransformerHandler handler = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
			StringWriter out = new StringWriter();
			handler.setResult(new StreamResult(out));
			JsonTreeStreamParser parser = new JsonTreeStreamParser();
			parser.setContentHandler(handler);
			parser.parse(new InputSource(new StringReader(json)));
			return out.toString().replaceFirst("^<\\?xml[^>]*>", "");
		} catch (javax.xml.transform.TransformerConfigurationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void jsonTreeNamesArraysAndText() throws Exception {
		// A space in a key becomes _x0020_ and a leading digit 1 becomes _x0031_, so every name is
		// a valid XML name. null gives an empty element. Each inner array of m becomes its own m
		// element holding item children.
		assertEquals("<root><a_x0020_b>1</a_x0020_b><_x0031_st>true</_x0031_st><n/>"
				+ "<m><item>1</item><item>2</item></m><m><item>3</item></m></root>",
				toXml("{\"a b\": 1, \"1st\": true, \"n\": null, \"m\": [[1, 2], [3]]}"));
		// A top-level array puts each value in an item element under root, and objects nest their
		// members inside it.
		assertEquals("<root><item><k>v</k></item><item>x</item></root>", toXml("[{\"k\": \"v\"}, \"x\"]"));
		// text is escaped once by the parser (and once more by the XML writer here)
		assertEquals("<root>a&amp;amp;b&amp;lt;</root>", toXml("\"a&b<\""));
		// decodeEntities undoes exactly one level, so "&amp;amp;" becomes "&amp;", not "&".
		assertEquals("a&b<&amp;", DecodingXmlValueHandler.decodeEntities("a&amp;b&lt;&amp;amp;"));
	}

	@Test(expected = JetelException.class)
	public void contentAfterTheDocumentIsMalformed() throws Exception {
		// A second value after the first complete document makes parse throw JetelException.
		toXml("{\"a\": 1} 2");
	}
}
