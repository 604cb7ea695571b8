/*
 * Checks the DATA_SAMPLER component end to end. Each graph test builds a reader, sampler and
 * writer graph through TestGraphs.run and compares the ids of the written records with an expected
 * list. The Simple method is checked against a Random draw that uses the same seed, and the keyed
 * methods against fixed id lists over one grouped file. The PPS sampler class is also driven
 * directly through init, isValid and resetSampler. Failure cases assert either an ERROR result
 * with message fragments, or an XMLConfigurationException thrown while the graph loads.
 */
package com.welvatec.cloveretl.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvatec.cloveretl.component.sampling.RandomOffsetSampler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.junit.Test;

public class DataSamplerTest {

	/** Runs TEXT_READER -> DATA_SAMPLER with the given attributes -> TEXT_WRITER over a file of the sampler folder. */
	private static TransformationGraph run(String input, String samplerAttributes) throws Exception {
		// Metadata M delimits fields with '|' and holds a long id, then the string grp that the
		// keyed tests use as their key. Both edges carry M, so the writer prints each sampled
		// record in the same layout the reader parsed.
		return TestGraphs.run("sampler",
				"<Metadata id='M' name='row' fieldDelimiter='|'><Field name='id' type='long'/><Field name='grp' type='string'/></Metadata>"
				+ "<Node id='READ' type='TEXT_READER' fileURL='${DATA}/" + input + "'/>"
				+ "<Node id='SAMPLE' type='DATA_SAMPLER' " + samplerAttributes + "/>"
				+ "<Node id='WRITE' type='TEXT_WRITER' fileURL='${OUT}'/>"
				+ "<Edge fromNode='READ:0' toNode='SAMPLE:0' metadata='M'/><Edge fromNode='SAMPLE:0' toNode='WRITE:0' metadata='M'/>");
	}

	private static List<String> ids(TransformationGraph graph) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (String line : TestGraphs.lines(graph, "")) {
			// The text before the first '|' of each written line is the id field, because M puts
			// id first and delimits with '|'.
			ids.add(line.substring(0, line.indexOf('|')));
		}
		return ids;
	}

	@Test
	public void simpleSampleKeepsEachRecordByTheSeededDraw() throws Exception {
		List<String> expected = new ArrayList<String>();
		// Replays the draw the test expects of the Simple method: one nextDouble per record from a
		// Random seeded 7, keeping record i when its draw is below 0.3. The test assumes
		// numbers.txt holds ids 1 to 40 in order, so the expected list depends only on the seed.
		Random random = new Random(7);
		for (int i = 1; i <= 40; i++) {
			if (random.nextDouble() < 0.3) {
				expected.add(String.valueOf(i));
			}
		}
		String attributes = "samplingMethod='Simple' sampleSize='0.3' seed='7'";
		assertEquals(expected, ids(run("numbers.txt", attributes)));
	}

	@Test
	public void keyedMethodsHandleKeyGroups() throws Exception {
		// Systematic ignores the groups: every second record from the first.
		assertEquals(Arrays.asList("1", "3", "5"), ids(run("groups.txt", "samplingMethod='Systematic' sampleSize='0.5' key='grp'")));
		// PPS restarts its period at the start of every group.
		assertEquals(Arrays.asList("1", "3", "4", "6"), ids(run("groups.txt", "samplingMethod='PPS' sampleSize='0.5' key='grp'")));
		// Stratified keeps at least the last record of a group where the draw chose none.
		assertEquals(Arrays.asList("3", "5", "6"), ids(run("groups.txt", "samplingMethod='Stratified' sampleSize='0.000001' key='grp' seed='1'")));
	}

	@Test
	public void ppsSamplesAgainAfterAReset() throws Exception {
		RandomOffsetSampler sampler = new RandomOffsetSampler(0.5, 1);
		sampler.init();
		// Five isValid calls advance the sampler's position before the reset, so the reset has
		// state to clear. The test expects isValid to accept a null record.
		for (int i = 0; i < 5; i++) {
			sampler.isValid(null);
		}
		sampler.resetSampler();
		// a period of 2 has the offset 0: the first record after the reset is kept
		assertTrue(sampler.isValid(null));
	}

	@Test
	public void keyedMethodOverUnsortedInputFails() throws Exception {
		TransformationGraph graph = run("unsorted.txt", "samplingMethod='Systematic' sampleSize='0.5' key='grp'");
		// Sort order is checked on the grp key as records arrive, so the error is reported by the
		// SAMPLE node rather than by the reader or the writer.
		assertEquals(Result.ERROR, graph.getResult());
		assertEquals("SAMPLE", graph.getErrorNode().getId());
		assertTrue(graph.getErrorMessage(), graph.getErrorMessage().contains("Input is not sorted as specified by component attributes in record number 1"));
	}

	@Test
	public void configurationErrors() throws Exception {
		// PPS without a key is not refused at load time: the graph runs, ends with ERROR, and its
		// message names the attribute as [key]. A key naming a field absent from M is reported by
		// that field's name.
		TransformationGraph graph = run("groups.txt", "samplingMethod='PPS' sampleSize='0.5'");
		assertEquals(Result.ERROR, graph.getResult());
		assertTrue(graph.getErrorMessage(), graph.getErrorMessage().contains("configuration"));
		assertTrue(graph.getErrorMessage(), graph.getErrorMessage().contains("[key]"));
		graph = run("groups.txt", "samplingMethod='PPS' sampleSize='0.5' key='missing'");
		assertTrue(graph.getErrorMessage(), graph.getErrorMessage().contains("missing"));
		// A missing sampleSize fails while the graph is loaded, so run throws
		// XMLConfigurationException before any result exists.
		try {
			run("groups.txt", "samplingMethod='Simple'");
			fail("a sampler without sampleSize must not load");
		} catch (XMLConfigurationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("sampleSize"));
		}
	}
}
