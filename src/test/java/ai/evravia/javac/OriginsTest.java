/*
 * Checks which processors Origins.processors yields for given javac options, against a file
 * manager whose processor path holds a service file naming Maker. It also checks how a system
 * property switches Origins.needed. Each case is reduced to a count, with -1 for a null Setup.
 */
package ai.evravia.javac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.annotation.processing.Processor;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** the rules that decide which processors {@link Origins} wraps, and whether it wraps any. */
public final class OriginsTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private final StandardJavaFileManager manager = ToolProvider.getSystemJavaCompiler().getStandardFileManager(null, null, null);

	/** a processor path on which discovery finds {@link Maker} through a service file. */
	@Before
	public void processorPath() throws IOException {
		// The service file lists Maker and target/test-classes holds its class, so discovery
		// without -processor finds exactly one.
		File services = folder.newFolder("META-INF", "services");
		Files.write(new File(services, Processor.class.getName()).toPath(), Maker.class.getName().getBytes("UTF-8"));
		manager.setLocation(StandardLocation.ANNOTATION_PROCESSOR_PATH, Arrays.asList(folder.getRoot(), new File("target/test-classes")));
	}

	@Test
	public void processorsFollowTheProcessorOption() throws IOException {
		assertEquals(1, processors());
		// Names are split on commas and trimmed, blank ones are dropped and duplicates are kept,
		// giving two.
		assertEquals(2, processors("-processor", " ai.evravia.javac.Maker, ,ai.evravia.javac.Maker"));
		// Only the last -processor counts, since no.Such would otherwise give null, as the unknown
		// name below does.
		assertEquals(1, processors("-processor", "no.Such", "-processor", "ai.evravia.javac.Maker"));
		// Only blank names gives an empty Setup, not null.
		assertEquals(0, processors("-processor", " , "));
	}

	@Test
	public void processorsAreLeftToJavacWhenProcessingIsOffOrCannotBeLoaded() throws IOException {
		// Processing turned off, a processor module path, or a class that cannot load each give
		// null, leaving the compile to javac.
		assertEquals(-1, processors("-proc:none"));
		assertEquals(-1, processors("--processor-module-path=mods"));
		assertEquals(-1, processors("-processor", "ai.evravia.javac.Makr"));
	}

	@Test
	public void propertyDecidesWhetherRecordingIsNeeded() {
		try {
			System.setProperty("evravia.javac.recordOrigins", "true");
			assertTrue(Origins.needed());
			System.setProperty("evravia.javac.recordOrigins", "false");
			assertFalse(Origins.needed());
		} finally {
			// Cleared so the property cannot reach later tests in the same JVM.
			System.clearProperty("evravia.javac.recordOrigins");
		}
	}

	/** how many processors {@link Origins#processors} gives for these options, or -1 where it gives null. */
	private int processors(String... options) throws IOException {
		Origins.Setup setup = Origins.processors(Arrays.asList(options), manager);
		if (setup == null) {
			return -1;
		}
		setup.close();
		return setup.processors.size();
	}

}
