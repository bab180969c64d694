/*
 * Calls the originating-files methods of RecordingFileManager directly, with CLASS_OUTPUT in a
 * temporary folder, and checks the report line each call adds.
 */
package ai.evravia.javac;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** the JDK 18+ path: javac hands the originating files of each creation to the file manager. */
public final class RecordingFileManagerTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void originatingFilesAttributeOneSourceOnly() throws IOException {
		StandardJavaFileManager standard = ToolProvider.getSystemJavaCompiler().getStandardFileManager(null, null, null);
		standard.setLocation(StandardLocation.CLASS_OUTPUT, Collections.singleton(folder.getRoot()));
		RecordingFileManager manager = new RecordingFileManager(standard);
		// The two A.java objects are separate but share one URI, which is what recordOriginating
		// compares.
		Iterator<? extends JavaFileObject> sources = standard.getJavaFileObjects("A.java", "A.java", "B.java").iterator();
		JavaFileObject a = sources.next(), alsoA = sources.next(), b = sources.next();
		// Both origins collapse to the URI of A.java, so AMade.java is attributed to it.
		manager.getJavaFileForOutputForOriginatingFiles(StandardLocation.CLASS_OUTPUT, "app.AMade", JavaFileObject.Kind.SOURCE, a, alsoA);
		// Two distinct sources give an unattributed line.
		manager.getFileForOutputForOriginatingFiles(StandardLocation.CLASS_OUTPUT, "", "all.txt", a, b);
		// a value in CURRENT, where recording is forced on, counts instead, and only once
		Origins.CURRENT.set(new Origins.Creating(b));
		try {
			// getFileForOutput records b from CURRENT, then recordOriginating sees CURRENT set and
			// adds nothing, so the line names B.java rather than the originating a.
			manager.getFileForOutputForOriginatingFiles(StandardLocation.CLASS_OUTPUT, "", "b.txt", a);
		} finally {
			// Removed in finally so this thread's value cannot reach later tests.
			Origins.CURRENT.remove();
		}
		String root = folder.getRoot().getPath();
		assertEquals(Arrays.asList(new File(root, "app/AMade.java") + " <- A.java", new File(root, "all.txt") + " <- (unattributed)", new File(root, "b.txt") + " <- B.java"), manager.report);
	}

}
