/*
 * Builds two customers with nested orders and phone lists in memory, passes the list to
 * GraphRunner.run as the value of the dictionary entry "customers", and prints the graph's name,
 * its result and, when one is set, its error message once the run returns.
 */
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.GraphRunner;

/**
 * The caller's part of examples/beans.grf: puts a list of customers into the dictionary entry
 * "customers" and runs the graph, whose BEAN_READER writes one record per customer and one per order.
 * Run from the project root after mvn package:
 * java -cp 'target/classes:target/lib/*' examples/BeanReaderExample.java
 */
public class BeanReaderExample {

	public enum Level { BASIC, GOLD }

	public static class Order {
		private final String item;
		private final BigDecimal amount;

		public Order(String item, String amount) {
			this.item = item;
			// The amount is parsed from text so a value such as "24.90" keeps its exact decimal
			// scale; text that is not a number throws NumberFormatException here, while the
			// customer list is being built.
			this.amount = new BigDecimal(amount);
		}

		public String getItem() { return item; }
		public BigDecimal getAmount() { return amount; }
	}

	public static class Customer {
		private final String name;
		private final Level level;
		private final GregorianCalendar since;
		private final List<String> phones;
		private final List<Order> orders;

		public Customer(String name, Level level, GregorianCalendar since, List<String> phones, Order... orders) {
			this.name = name;
			this.level = level;
			this.since = since;
			this.phones = phones;
			// Arrays.asList wraps the varargs array in a fixed-size list, so a customer given no
			// orders gets an empty list rather than null.
			this.orders = Arrays.asList(orders);
		}

		public String getName() { return name; }
		public Level getLevel() { return level; }
		public GregorianCalendar getSince() { return since; }
		public List<String> getPhones() { return phones; }
		public List<Order> getOrders() { return orders; }
	}

	public static void main(String[] args) throws Exception {
		// GregorianCalendar counts months from 0, so the month arguments 4 and 0 mean the fifth
		// and the first month. By the graph's rule of one record per customer and one per order,
		// this list gives two customer records and three order records.
		List<Customer> customers = Arrays.asList(
				new Customer("Ada", Level.GOLD, new GregorianCalendar(2019, 4, 2), Arrays.asList("555-0101", "555-0102"),
						new Order("lamp", "24.90"), new Order("desk", "189.00")),
				new Customer("Ben", Level.BASIC, new GregorianCalendar(2023, 0, 15), Collections.<String> emptyList(),
						new Order("chair", "79.50")));

		// The empty Properties runs the graph with no parameters. The third argument maps the
		// dictionary entry name to the list.
		TransformationGraph graph = GraphRunner.run("examples/beans.grf", new Properties(),
				Collections.singletonMap("customers", customers));
		System.out.println("Graph " + graph.getName() + " finished: " + graph.getResult()
				+ (graph.getErrorMessage() != null ? " (" + graph.getErrorMessage() + ")" : ""));
	}
}
