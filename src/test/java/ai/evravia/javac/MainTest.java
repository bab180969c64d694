/*
 * Runs Main as a separate java process in a temporary folder holding three sources, and checks its
 * exit status, its stdout report and its stderr. The processor runs pass tests as both processor
 * path and class path, so javac can load Maker and resolve its Make annotation.
 */
package ai.evravia.javac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** the program as a user runs it: {@link Main} in a JVM of its own, in a folder of sources, with {@link Maker}. */
public final class MainTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Absolute, because the child process runs with the temporary folder as its working directory,
	 * where this relative path would not resolve.
	 */
	private final String tests = new File("target/test-classes").getAbsolutePath();

	@Before
	public void sources() throws IOException {
		write("src/app/Alpha.java", "package app; @ai.evravia.javac.Maker.Make class Alpha {}");
		write("src/app/Beta.java", "package app; @ai.evravia.javac.Maker.Make class Beta {}");
		// Plain has no Make mark, so it must add no line to the report.
		write("src/app/Plain.java", "package app; class Plain {}");
	}

	@Test
	public void reportsEachGeneratedFileWithItsSource() throws Exception {
		// The status comes first. Each Made source names its one originating class, while all.txt,
		// created from both marked classes, is unattributed and lands under out, the class output
		// given by -d.
		assertEquals("0\ngen/app/AlphaMade.java <- src/app/Alpha.java\ngen/app/BetaMade.java <- src/app/Beta.java\nout/all.txt <- (unattributed)\n",
				run("-d", "out", "-s", "gen", "-processor", Maker.class.getName(), "-processorpath", tests, "-cp", tests, "src/app/Alpha.java", "src/app/Beta.java", "src/app/Plain.java"));
		assertTrue(new File(folder.getRoot(), "out/app/BetaMade.class").isFile());
	}

	@Test
	public void misspelledProcessorEndsInJavacsError() throws Exception {
		// With no -processorpath the misspelled name cannot load, so javac fails the compile
		// itself and stdout holds only the status.
		assertEquals("1\n", run("-d", "out", "-processor", "ai.evravia.javac.Makr", "-cp", tests, "src/app/Alpha.java"));
		assertTrue(read("err").contains("error: Annotation processor 'ai.evravia.javac.Makr' not found"));
	}

	/** the exit status and stdout of the program run with these arguments; its stderr goes to the file {@code err}. */
	private String run(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", new File("target/classes").getAbsolutePath(), Main.class.getName()));
		command.addAll(Arrays.asList(args));
		// Writing to files rather than pipes lets waitFor return without anything draining the
		// child's output.
		Process process = new ProcessBuilder(command).directory(folder.getRoot()).redirectOutput(new File(folder.getRoot(), "out.txt")).redirectError(new File(folder.getRoot(), "err")).start();
		return process.waitFor() + "\n" + read("out.txt");
	}

	private void write(String name, String text) throws IOException {
		File file = new File(folder.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), "UTF-8");
	}

}
