/*
 * Tests bean reading. beans.grf runs with a list of Person beans under dictionary entry "people",
 * and the people and orders written to two outputs are checked. A source list holding a dictionary
 * stream and a plain file is rejected. BeanValueHandler is tested directly for storing arrays,
 * scalars and maps into list, map and single fields. BeanXPathEvaluator is tested for walking bean
 * properties, map entries and lists. Person and Order are the fixture beans, read through their
 * getters.
 */
package com.welvatec.cloveretl.component.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvatec.cloveretl.component.tree.reader.bean.BeanValueHandler;
import com.welvatec.cloveretl.component.tree.reader.bean.BeanXPathEvaluator;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetel.data.DataField;
import org.jetel.data.ListDataField;
import org.jetel.data.MapDataField;
import org.jetel.exception.BadDataFormatException;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.GraphRunner;
import org.jetel.metadata.DataFieldContainerType;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataFieldType;
import org.junit.Test;

public class BeanReaderTest {

	/**
	 * The enum value is written by its name, as GREEN and RED in the expected outputs show.
	 */
	public enum Color { RED, GREEN }

	/**
	 * Order is a read-only bean whose getters expose no and item, which the orders output and the
	 * orders/no paths read.
	 */
	public static class Order {
		private final long no;
		private final String item;

		public Order(long no, String item) {
			this.no = no;
			this.item = item;
		}

		public long getNo() { return no; }
		public String getItem() { return item; }
	}

	/**
	 * The defaults are an empty array, an empty map and an empty list, so a bean with only
	 * fullName set, like Bob, still writes "[]" and "{}" instead of failing on a null.
	 */
	public static class Person {
		public String fullName;
		public int score;
		public BigDecimal amount;
		public java.util.Date born;
		public Color color;
		public String[] tags = {};
		public Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		public List<Order> orders = Collections.emptyList();

		public String getFullName() { return fullName; }
		public int getScore() { return score; }
		public BigDecimal getAmount() { return amount; }
		public java.util.Date getBorn() { return born; }
		public Color getColor() { return color; }
		public String[] getTags() { return tags; }
		public Map<String, Integer> getCounts() { return counts; }
		public List<Order> getOrders() { return orders; }
	}

	/** Runs the graph with the given parameters and input dictionary values. */
	static TransformationGraph run(String graph, Properties parameters, Map<String, ?> dictionary) throws Exception {
		return GraphRunner.run(graph, parameters, dictionary);
	}

	static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void beansFromDictionaryBecomeRecordsOnTwoPorts() throws Exception {
		Person ann = new Person();
		ann.fullName = "Ann";
		ann.score = 3;
		ann.amount = new BigDecimal("1.50");
		ann.born = new SimpleDateFormat("yyyy-MM-dd").parse("2020-02-03");
		ann.color = Color.GREEN;
		ann.tags = new String[] { "a", "b" };
		ann.counts.put("x", 1);
		ann.counts.put("y", 2);
		ann.orders = Arrays.asList(new Order(10, "tea"), new Order(11, "cake"));
		Person bob = new Person();
		bob.fullName = "Bob";
		Properties parameters = new Properties();
		parameters.setProperty("OUT", new File("target/beans").getAbsolutePath());

		TransformationGraph graph = run("src/test/resources/tree/beans.grf", parameters,
				Collections.singletonMap("people", Arrays.asList(ann, bob)));

		assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
		// The int score 3 is written as 3.0, amount keeps its scale as 1.50, the date comes out as
		// yyyy-MM-dd and the enum by name. Bob's unset amount, born and color are empty, and his
		// score 0 is 0.0. The orders file holds one line per order, prefixed with the owner's
		// name, and Bob adds none.
		assertEquals("Ann|3.0|1.50|2020-02-03|GREEN|[a, b]|{x=1, y=2}\nBob|0.0||||[]|{}\n", read("target/beans.people"));
		assertEquals("Ann|10|tea\nAnn|11|cake\n", read("target/beans.orders"));
	}

	@Test
	public void onlyDiscreteDictionarySourcesAreValid() throws Exception {
		Properties parameters = new Properties();
		// SRC lists two sources separated by ";". The stream form of a dictionary source and a
		// plain file name are each rejected, and both messages end up in the graph's error.
		parameters.setProperty("SRC", "dict:people:stream;people.txt");
		parameters.setProperty("OUT", new File("target/beans-invalid").getAbsolutePath());

		TransformationGraph graph = run("src/test/resources/tree/beans.grf", parameters, Collections.<String, Object> emptyMap());

		assertEquals(Result.ERROR, graph.getResult());
		assertTrue(graph.getErrorMessage(), graph.getErrorMessage().contains("Source URL not suported: dict:people:stream"));
		assertTrue(graph.getErrorMessage(), graph.getErrorMessage().contains("Only reading from dictionary allowed. Source URL not suported: people.txt"));
	}

	/**
	 * This builds a field named f of the given type and container, so one helper covers list, map
	 * and single fields.
	 */
	private static DataFieldMetadata field(DataFieldType type, DataFieldContainerType container) {
		DataFieldMetadata metadata = new DataFieldMetadata("f", type, "|");
		metadata.setContainerType(container);
		return metadata;
	}

	@Test
	public void valueHandlerFillsListAndMapFields() {
		BeanValueHandler handler = new BeanValueHandler();
		ListDataField list = new ListDataField(field(DataFieldType.LONG, DataFieldContainerType.LIST));
		// An int array fills a LONG list with 1L and 2L. A lone string put into a list field
		// becomes a one-element list.
		handler.storeValueToField(new int[] { 1, 2 }, list);
		assertEquals(Arrays.asList(1L, 2L), list.getValue());
		list = new ListDataField(field(DataFieldType.STRING, DataFieldContainerType.LIST));
		handler.storeValueToField("x", list);
		assertEquals("[x]", list.toString());
		MapDataField map = new MapDataField(field(DataFieldType.STRING, DataFieldContainerType.MAP));
		// The Integer key 7 is stored as the string "7" and the enum value as its name. Storing a
		// plain string into a map field throws BadDataFormatException, and so does putting "abc"
		// into an INTEGER field.
		handler.storeValueToField(Collections.singletonMap(7, Color.RED), map);
		assertEquals("RED", String.valueOf(((Map<?, ?>) map.getValue()).get("7")));
		try {
			handler.storeValueToField("x", map);
			fail();
		} catch (BadDataFormatException e) {
			// expected
		}
		try {
			handler.storeValueToField("abc", new DataField(field(DataFieldType.INTEGER, DataFieldContainerType.SINGLE)));
			fail();
		} catch (BadDataFormatException e) {
			// expected
		}
	}

	@Test
	public void evaluatorWalksMapEntriesAndCollectsLists() throws Exception {
		Person ann = new Person();
		ann.counts.put("entry", 1);
		ann.counts.put("k", 2);
		ann.orders = Arrays.asList(new Order(10, "tea"), new Order(11, "cake"));
		BeanXPathEvaluator evaluator = new BeanXPathEvaluator();
		evaluator.setBeanSupport(true);
		// Bean support is switched on first. The node for the root bean returned by "." is then
		// used as the context of every later path, rather than the raw Person.
		Object person = evaluator.evaluateNodeset(".", ann).get(0);

		// Each map entry becomes an "entry" node with a key child, and LinkedHashMap keeps
		// insertion order, so the second entry's key is "k". A map key that is itself named
		// "entry" is reached as "_entry", which gives 1.
		List<Object> entries = evaluator.evaluateNodeset("counts/entry", person);
		assertEquals(2, entries.size());
		assertEquals("k", evaluator.evaluatePath("key", entries.get(1), false));
		assertEquals(1, evaluator.evaluatePath("counts/_entry", person, false));
		// Passing true through a list collects a value from every element, giving [10, 11]; false
		// gives only the first, 10. A property that does not exist gives null.
		assertEquals(Arrays.asList(10L, 11L), evaluator.evaluatePath("orders/no", person, true));
		assertEquals(10L, evaluator.evaluatePath("orders/no", person, false));
		assertEquals(null, evaluator.evaluatePath("missing", person, false));
	}
}
