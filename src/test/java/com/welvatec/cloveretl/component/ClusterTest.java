/*
 * Writes small graph XML files into a temporary folder from node strings and "A:0-B:0" edge specs,
 * and runs them either once through GraphRunner.run or as three workers through
 * GraphRunner.runCluster. The outputs are then compared with in.txt, which setUp reads. The
 * parameters DATA and OUT point at the test resource directory and the temporary folder, and the
 * graphs use ${WORKER_INDEX} so each worker reads or writes its own file. One test instead loads a
 * graph by hand and writes serialized records into ClusterPipes itself to check the gather's
 * dataPolicy.
 */
package com.welvatec.cloveretl.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetel.component.partition.PartitionFunction;
import org.jetel.data.DataRecord;
import org.jetel.data.RecordKey;
import org.jetel.data.formatter.ByteBufferFormatter;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.TransformationGraphXMLReaderWriter;
import org.jetel.graph.runtime.ClusterPipes;
import org.jetel.graph.runtime.GraphRunner;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.LocalAuthorityProxy;
import org.jetel.util.bytes.CloverBuffer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The cluster components in a plain run and with three workers in one process. */
public class ClusterTest {

	/**
	 * The folder is fresh for each test and deleted afterwards; every graph file and output file
	 * of a test lives in it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so these parameters start empty each time; setUp
	 * adds DATA and OUT, and gatherOrderOfEachMergingType also sets MT between runs.
	 */
	private Properties params = new Properties();
	private List<String> input;

	/** Partition class of the tests: the id modulo the number of partitions. */
	public static class IdModulo implements PartitionFunction {
		private int partitions;

		@Override
		public void init(int numPartitions, RecordKey partitionKey, Properties parameters) {
			// getOutputPort uses the count stored here, so init must run before any record; a
			// count of 0 would make the modulo throw ArithmeticException.
			partitions = numPartitions;
		}

		@Override
		public int getOutputPort(DataRecord record) {
			return (int) ((Long) record.getField("id").getValue() % partitions);
		}
	}

	@Before
	public void setUp() throws Exception {
		// in.txt is found through the classpath, and its parent directory becomes DATA, which is
		// where the part files are read from as well.
		File data = new File(getClass().getResource("/cluster/in.txt").toURI());
		params.setProperty("DATA", data.getParent());
		params.setProperty("OUT", tmp.getRoot().getPath());
		input = Files.readAllLines(data.toPath());
	}

	private static String node(String id, String type, String attributes) {
		// The attributes are inserted as they are, so a caller must escape XML characters itself,
		// as with &gt; in partitionRulesOnThreeWorkers.
		return "<Node id=\"" + id + "\" type=\"" + type + "\" " + attributes + "/>";
	}

	/** Writes a graph of the nodes joined by edges "A:0-B:0" of records id|name, and returns its path. */
	private String graph(String nodes, String... edges) throws Exception {
		// Every edge carries metadata M, records of a long id and a string name.
		StringBuilder xml = new StringBuilder("<Graph name=\"cluster\"><Metadata id=\"M\" name=\"rec\">"
				+ "<Field name=\"id\" type=\"long\"/><Field name=\"name\" type=\"string\"/></Metadata>" + nodes);
		for (String edge : edges) {
			// Splitting on '-' gives the two "node:port" ends, so a node id that contains '-'
			// would be split wrongly.
			String[] ends = edge.split("-");
			xml.append("<Edge fromNode=\"" + ends[0] + "\" toNode=\"" + ends[1] + "\" metadata=\"M\"/>");
		}
		// newFile creates a new uniquely named empty file, so each call writes its own graph file.
		File file = tmp.newFile();
		Files.write(file.toPath(), xml.append("</Graph>").toString().getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	private static final String READ = node("READ", "TEXT_READER", "fileURL=\"${DATA}/in.txt\"");

	private static String write(String file) {
		return node("WRITE", "TEXT_WRITER", "fileURL=\"${OUT}/" + file + "\"");
	}

	private List<String> out(String file) throws Exception {
		return Files.readAllLines(new File(tmp.getRoot(), file).toPath());
	}

	/**
	 * The copy is sorted so the caller's list keeps its order. The sort is on strings, so "10"
	 * comes before "2".
	 */
	private static List<String> sorted(List<String> lines) {
		List<String> copy = new ArrayList<String>(lines);
		Collections.sort(copy);
		return copy;
	}

	/**
	 * Only the first graph's result is asserted; the array holds one graph per worker, three here.
	 */
	private TransformationGraph[] cluster(String graphFile) throws Exception {
		TransformationGraph[] graphs = GraphRunner.runCluster(graphFile, params, 3);
		assertEquals(graphs[0].getErrorMessage(), Result.FINISHED_OK, graphs[0].getResult());
		return graphs;
	}

	@Test
	public void plainRunPassesRecordsThroughEachType() throws Exception {
		String[][] types = { { "CLUSTER_PARTITIONER", "partitionKey=\"id\"" },
				{ "CLUSTER_GATHER", "mergingType=\"simpleGather\"" }, { "CLUSTER_GATHER", "mergingType=\"roundRobin\"" },
				{ "CLUSTER_GATHER", "mergingType=\"mergeByKey\" mergeKey=\"id\"" },
				{ "CLUSTER_PARTITION", "partitionKey=\"id\"" }, { "CLUSTER_REPARTITION", "partitionKey=\"id\" ranges=\"5\"" },
				{ "CLUSTER_MERGE", "mergeKey=\"id\"" }, { "CLUSTER_SIMPLE_COPY", "" }, { "CLUSTER_SIMPLE_GATHER", "" },
				{ "CLUSTER_REGATHER", "" }, { "CLUSTER_LOAD_BALANCING_PARTITION", "" } };
		for (String[] type : types) {
			// a plain run is worker 0
			TransformationGraph graph = GraphRunner.run(graph(READ + node("C", type[0], type[1]) + write("out${WORKER_INDEX}.txt"),
					"READ:0-C:0", "C:0-WRITE:0"), params);
			assertEquals(type[0] + ": " + graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
			assertEquals(type[0] + " " + type[1], input, out("out0.txt"));
		}
	}

	@Test
	public void clusterSimpleGatherTakesManyInputsAndOneOutput() throws Exception {
		String nodes = READ + node("READ2", "TEXT_READER", "fileURL=\"${DATA}/part1.txt\"") + node("G", "CLUSTER_SIMPLE_GATHER", "");
		TransformationGraph graph = GraphRunner.run(graph(nodes + write("two.txt"), "READ:0-G:0", "READ2:0-G:1", "G:0-WRITE:0"), params);
		assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
		// part1.txt holds two records, so the gather must pass through both inputs in full.
		assertEquals(input.size() + 2, out("two.txt").size());

		nodes += node("W2", "TEXT_WRITER", "fileURL=\"${OUT}/w2.txt\"");
		// An edge from G:1 gives the gather a second output, which must fail with a message about
		// the output port limit.
		graph = GraphRunner.run(graph(nodes + write("two.txt"), "READ:0-G:0", "READ2:0-G:1", "G:0-WRITE:0", "G:1-W2:0"), params);
		assertEquals(Result.ERROR, graph.getResult());
		assertTrue(graph.getErrorMessage(), graph.getErrorMessage().contains("At most 1 output port"));
	}

	@Test
	public void loadBalancingPartitionSendsEachRecordToOneOutput() throws Exception {
		String nodes = READ + node("LB", "LOAD_BALANCING_PARTITION", "");
		for (int i = 0; i < 3; i++) {
			nodes += node("W" + i, "TEXT_WRITER", "fileURL=\"${OUT}/lb" + i + ".txt\"");
		}
		TransformationGraph graph = GraphRunner.run(graph(nodes, "READ:0-LB:0", "LB:0-W0:0", "LB:1-W1:0", "LB:2-W2:0"), params);
		assertEquals(Result.FINISHED_OK, graph.getResult());
		List<String> all = new ArrayList<String>(out("lb0.txt"));
		all.addAll(out("lb1.txt"));
		all.addAll(out("lb2.txt"));
		// Only the union of the three files is compared, as sorted lists, because which writer
		// gets which record is not fixed.
		assertEquals(sorted(input), sorted(all));
	}

	@Test
	public void clusterMergeWithoutMergeKeyIsAConfigurationError() throws Exception {
		// The missing key must fail while the graph is loaded, with an XMLConfigurationException
		// naming mergeKey; if the call returns normally, the test fails.
		try {
			GraphRunner.run(graph(READ + node("M", "CLUSTER_MERGE", "") + write("out.txt"), "READ:0-M:0", "M:0-WRITE:0"), params);
			fail("loaded without mergeKey");
		} catch (XMLConfigurationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("mergeKey"));
		}
	}

	@Test
	public void partitionThenGatherOnThreeWorkersKeepsTheKeyOrder() throws Exception {
		// Whatever worker the name partitioning sends a record to, the gather on the primary gets
		// all of them back in input order, and workers 1 and 2 write empty files.
		TransformationGraph[] graphs = cluster(graph(READ + node("P", "CLUSTER_PARTITIONER", "partitionKey=\"name\"")
				+ node("G", "CLUSTER_GATHER", "mergingType=\"mergeByKey\" mergeKey=\"id\"") + write("r${WORKER_INDEX}.txt"),
				"READ:0-P:0", "P:0-G:0", "G:0-WRITE:0"));
		assertEquals(3, graphs.length);
		assertEquals(input, out("r0.txt"));
		assertEquals(Collections.emptyList(), out("r1.txt"));
		assertEquals(Collections.emptyList(), out("r2.txt"));
	}

	/** The primary's gather output for each merging type, each worker reading its own part file. */
	@Test
	public void gatherOrderOfEachMergingType() throws Exception {
		// The same graph file serves every merging type, because MT is a parameter set before each
		// cluster run; each worker reads part file number WORKER_INDEX.
		String file = graph(node("READ", "TEXT_READER", "fileURL=\"${DATA}/part${WORKER_INDEX}.txt\"")
				+ node("G", "CLUSTER_GATHER", "mergingType=\"${MT}\" mergeKey=\"id\"") + write("g${WORKER_INDEX}.txt"),
				"READ:0-G:0", "G:0-WRITE:0");
		params.setProperty("MT", "roundRobin");
		cluster(file);
		assertEquals(Arrays.asList("1|a1", "2|b2", "3|c3", "4|a4", "4|b4", "5|c5", "6|a6", "7|c7", "8|c8"), out("g0.txt"));
		params.setProperty("MT", "mergeByKey");
		cluster(file);
		// of equal keys the local record comes first
		assertEquals(Arrays.asList("1|a1", "2|b2", "3|c3", "4|a4", "4|b4", "5|c5", "6|a6", "7|c7", "8|c8"), out("g0.txt"));
		// The order between sources is not fixed for simpleGather, so the test checks only that
		// all 9 records arrive and that each source's lines keep their sorted order.
		params.setProperty("MT", "simpleGather");
		cluster(file);
		List<String> gathered = out("g0.txt");
		assertEquals(9, gathered.size());
		for (String source : new String[] { "a", "b", "c" }) {
			List<String> fromSource = new ArrayList<String>();
			for (String line : gathered) {
				if (line.contains("|" + source)) {
					fromSource.add(line);
				}
			}
			assertEquals(sorted(fromSource), fromSource);
		}
		// Only the primary writes the gathered records; worker 1's file stays empty.
		assertEquals(Collections.emptyList(), out("g1.txt"));
	}

	private List<String> ids(String file) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (String line : out(file)) {
			ids.add(line.substring(0, line.indexOf('|')));
		}
		return ids;
	}

	/** Each worker writes the share the primary's partitioner gives it. */
	@Test
	public void partitionRulesOnThreeWorkers() throws Exception {
		// Every case uses the same edges, and each cluster run overwrites the s files of the run
		// before.
		String edges[] = { "READ:0-P:0", "P:0-WRITE:0" };
		String write = write("s${WORKER_INDEX}.txt");
		// With no key or class the records are dealt in turn: record 1 to worker 0, 2 to worker 1,
		// 3 to worker 2, 4 back to worker 0.
		cluster(graph(READ + node("P", "CLUSTER_PARTITIONER", "") + write, edges));
		assertEquals(Arrays.asList("1", "4", "7", "10"), ids("s0.txt"));
		assertEquals(Arrays.asList("3", "6", "9", "12"), ids("s2.txt"));

		// With ranges "4;8", ids up to 4 go to worker 0, ids 5 to 8 to worker 1, and the rest to
		// worker 2.
		cluster(graph(READ + node("P", "CLUSTER_PARTITIONER", "partitionKey=\"id\" ranges=\"4;8\"") + write, edges));
		assertEquals(Arrays.asList("1", "2", "3", "4"), ids("s0.txt"));
		assertEquals(Arrays.asList("5", "6", "7", "8"), ids("s1.txt"));
		assertEquals(Arrays.asList("9", "10", "11", "12"), ids("s2.txt"));

		// IdModulo sends id 3 to 3 % 3 = 0, worker 0, and id 2 to 2 % 3 = 2, worker 2.
		cluster(graph(READ + node("P", "CLUSTER_PARTITIONER", "partitionClass=\"" + IdModulo.class.getName() + "\"") + write, edges));
		assertEquals(Arrays.asList("3", "6", "9", "12"), ids("s0.txt"));
		assertEquals(Arrays.asList("2", "5", "8", "11"), ids("s2.txt"));

		// For key partitioning by name there is no fixed expected split. The test checks that each
		// name stays on one worker, that no record is lost, and that more than one worker gets
		// records.
		cluster(graph(READ + node("P", "CLUSTER_PARTITIONER", "partitionKey=\"name\"") + write, edges));
		Map<String, Integer> workerOfName = new HashMap<String, Integer>();
		List<String> all = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			for (String line : out("s" + i + ".txt")) {
				// put returns the worker that name was seen on before. Comparing with == works
				// here because Integer boxes of 0 to 2 are cached.
				Integer before = workerOfName.put(line.substring(line.indexOf('|') + 1), i);
				assertTrue(line, before == null || before == i);
				all.add(line);
			}
		}
		assertEquals(sorted(input), sorted(all));
		assertTrue(new HashSet<Integer>(workerOfName.values()).size() > 1);

		cluster(graph(READ + node("P", "CLUSTER_PARTITIONER",
				"partitionSource=\"function integer getOutputPort() { if ($in.0.id &gt; 8) return 2; return 0; }\"") + write, edges));
		assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8"), ids("s0.txt"));
		assertEquals(Arrays.asList("9", "10", "11", "12"), ids("s2.txt"));
	}

	/** A remote stream of two good records around a bad one, gathered in turn with the local port. */
	@Test
	public void dataPolicyOnABadRemoteRecord() throws Exception {
		String file = graph(node("READ", "TEXT_READER", "fileURL=\"${DATA}/part0.txt\"")
				+ node("G", "CLUSTER_GATHER", "mergingType=\"roundRobin\" dataPolicy=\"${POLICY}\"") + write("bad.txt"),
				"READ:0-G:0", "G:0-WRITE:0");
		for (String policy : new String[] { "controlled", "strict" }) {
			// The graph is loaded directly rather than through GraphRunner.run, so the context is
			// filled by hand: every test parameter plus POLICY.
			GraphRuntimeContext context = new GraphRuntimeContext();
			for (String name : params.stringPropertyNames()) {
				context.addAdditionalProperty(name, params.getProperty(name));
			}
			context.addAdditionalProperty("POLICY", policy);
			TransformationGraph graph = TransformationGraphXMLReaderWriter.loadGraph(new File(file).toURI().toURL(), context);
			// Two pipes and a LocalAuthorityProxy at index 0 make this graph worker 0 of two. The
			// stream for gather G from worker 1 is filled completely before the graph runs.
			ClusterPipes pipes = new ClusterPipes(2);
			graph.setAuthorityProxy(new LocalAuthorityProxy(graph, pipes, 0));
			OutputStream stream = pipes.getOutputStream("G", 1);
			ByteBufferFormatter formatter = new ByteBufferFormatter();
			formatter.setDataTarget(stream);
			DataRecord record = new DataRecord(graph.getDataRecordMetadata("M"));
			record.init();
			for (long id : new long[] { 20, -1, 21 }) {
				// The negative id writes no record: the raw bytes below go into the stream between
				// the two serialized records, and the gather has to treat them according to its
				// dataPolicy.
				if (id < 0) {
					stream.write(new byte[] { 0, 0, 0, 3, 1, 0, 0 });
					continue;
				}
				record.getField(0).setValue(id);
				record.getField(1).setValue("x" + id);
				// Each record gets its own 64-byte buffer, flipped so the formatter reads from the
				// start of the buffer to the end of what was written.
				CloverBuffer buffer = CloverBuffer.allocate(64);
				record.serialize(buffer);
				formatter.write(buffer.flip());
			}
			// Closing the formatter ends the remote stream, so the gather sees the end of worker
			// 1's input.
			formatter.close();
			GraphRunner.executeGraph(graph);
			if (policy.equals("controlled")) {
				assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
				// Under controlled policy the bad bytes are dropped, and the good remote records
				// 20 and 21 alternate with the local 1, 4 and 6 in round robin.
				assertEquals(Arrays.asList("1|a1", "20|x20", "4|a4", "21|x21", "6|a6"), out("bad.txt"));
			} else {
				assertEquals(Result.ERROR, graph.getResult());
				assertEquals("G", graph.getErrorNode().getId());
				// Under strict policy the same bytes fail the run at node G with a message saying
				// the record does not fit.
				assertTrue(graph.getErrorMessage(), graph.getErrorMessage().contains("does not fit"));
			}
		}
	}
}
