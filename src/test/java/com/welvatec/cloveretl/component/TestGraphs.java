package com.welvatec.cloveretl.component;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.GraphRunner;

/** Runs a graph written into target/AREA, with ${DATA} = src/test/resources/AREA and ${OUT} a file prefix beside it. */
final class TestGraphs {

	static TransformationGraph run(String area, String body) throws Exception {
		File dir = new File("target/" + area);
		dir.mkdirs();
		File graph = File.createTempFile(area, ".grf", dir);
		Files.write(graph.toPath(), ("<Graph name='" + area + "'>" + body + "</Graph>").getBytes(StandardCharsets.UTF_8));
		Properties parameters = new Properties();
		parameters.setProperty("DATA", new File("src/test/resources/" + area).getAbsolutePath());
		parameters.setProperty("OUT", graph.getAbsolutePath() + ".out");
		return GraphRunner.run(graph.getPath(), parameters);
	}

	/** The lines of output ${OUT}suffix of a graph that finished OK. */
	static List<String> lines(TransformationGraph graph, String suffix) throws Exception {
		assertEquals(graph.getErrorMessage(), Result.FINISHED_OK, graph.getResult());
		return Files.readAllLines(Paths.get(graph.getRuntimeContext().getAdditionalProperties().getProperty("OUT") + suffix));
	}

	/** A transform attribute holding code. */
	static String code(String code) {
		return "<attr name='transform'><![CDATA[//#CTL2\n" + code + "]]></attr>";
	}
}
