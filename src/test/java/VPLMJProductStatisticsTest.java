/*
 * Tests that run the statistics program end to end through ProgramLauncher on small data files and
 * check the XML it writes. Each test writes its data, runs the launcher and reads the XML back
 * through run(). The tests then check counts through XPath using at() and counts(). The tests
 * share one data file, one system property and the XML path from the environment, so they cannot
 * run in parallel.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class VPLMJProductStatisticsTest {

	/** Runs the program as the launcher does on the given data, and returns the XML it wrote. */
	private static Document run(String data, String... args) throws Exception {
		// The target directory must already exist, because writeString does not create it; each
		// run overwrites the same file.
		Path file = Path.of("target", "test-data.txt");
		Files.writeString(file, data);
		// Context.connect reads its records from the file named by this property, so every run
		// sees only the data just written.
		System.setProperty("mql.data", file.toString());
		assertEquals(0, ProgramLauncher.run(args));
		// Reads the file named by the environment variable XMLFILEPATH, which must be set before
		// the tests start.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(System.getenv("XMLFILEPATH")));
	}

	private static String at(Document xml, String path) throws Exception {
		// An XPath that matches nothing evaluates to an empty string, so a missing attribute shows
		// up as a gap in counts().
		return XPathFactory.newInstance().newXPath().evaluate(path, xml);
	}

	/** Roots, leaves, intermediates, instances and 3D shapes of a tenant, or of GLOBAL for "". */
	private static String counts(Document xml, String tenant) throws Exception {
		String under = tenant.isEmpty() ? "/metrics/" : "/metrics/tenant[@name='" + tenant + "']/";
		return at(xml, under + "VPMReferencesRoots/@numberofroots") + " " + at(xml, under + "VPMReferencesLeaves/@numberofleaves")
				+ " " + at(xml, under + "VPMReferencesIntermediates/@numberofintermediates") + " "
				+ at(xml, under + "VPMInstances/@numberofinstances") + " " + at(xml, under + "VPMRepReferences3DShapes/@numberof3DShapes");
	}

	@Test
	void countsEachActiveTenantLeavingOutArchivesAndInactiveTenants() throws Exception {
		Document xml = run(String.join("\n", "tenant A TRUE", "tenant B TRUE", "tenant C FALSE",
				"vault a A", "vault a_archive A", "vault b B", "vault c C",
				"bus VPMReference top 1 a", "bus VPMReference mid 1 a", "bus VPMReference leaf 1 a",
				"bus VPMReference lone 1 a", "bus 3DShape shape 1 a", "bus Drawing sheet 1 a",
				"connection VPMInstance top mid", "connection VPMInstance mid leaf", "connection VPMInstance sheet leaf",
				"bus VPMReference old 1 a_archive", "bus VPMReference oldchild 1 a_archive", "bus 3DShape oldshape 1 a_archive",
				"connection VPMInstance old oldchild",
				"bus VPMReference b1 1 b", "bus 3DShape b2 1 b", "bus VPMReference c1 1 c"));
		// Archive vault a_archive is left out: roots top and lone, leaves leaf and lone,
		// intermediate mid, and instances top->mid and mid->leaf, but not sheet->leaf, whose from
		// object is a Drawing.
		assertEquals("2 2 1 2 1", counts(xml, "A"));
		assertEquals("1 1 0 0 1", counts(xml, "B"));
		assertEquals("2", at(xml, "count(/metrics/tenant)"));
		assertEquals("0", at(xml, "count(/metrics/tenant[@name='C'])"));
	}

	@Test
	void countsGlobalDirectlyUnderMetricsWhenNoTenantIsActive() throws Exception {
		Document xml = run(String.join("\n", "tenant A FALSE", "vault a A", "vault x",
				"bus VPMReference r 1 a", "bus VPMReference q 1 x", "bus 3DShape s 1 x", "connection VPMInstance r q"));
		// With no active tenant, inactive A's vault a is counted too: r is the root, q the leaf,
		// and r->q the instance.
		assertEquals("1 1 0 1 1", counts(xml, ""));
		assertEquals("0", at(xml, "count(/metrics/tenant)"));
	}

	@Test
	void tracesEachTenantUnlessTheFirstArgumentIsV() throws Exception {
		String data = "tenant A TRUE\nvault a A\nbus VPMReference r 1 a";
		PrintStream out = System.out;
		ByteArrayOutputStream traced = new ByteArrayOutputStream(), silent = new ByteArrayOutputStream();
		try {
			// Autoflush makes each println reach the buffer before it is read.
			System.setOut(new PrintStream(traced, true));
			run(data);
			System.setOut(new PrintStream(silent, true));
			run(data, "-v");
		} finally {
			// Restores the real stdout even when a run fails.
			System.setOut(out);
		}
		assertTrue(traced.toString().contains("tenant:A has: 1 number of reference roots"));
		assertFalse(silent.toString().contains("tenant:"));
		assertTrue(silent.toString().contains("Results have been saved in"));
	}
}
